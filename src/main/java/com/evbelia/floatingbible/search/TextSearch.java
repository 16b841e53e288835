// SKELETON - to be replaced
package com.evbelia.floatingbible.search;

import androidx.appcompat.app.AppCompatActivity;

public class TextSearch extends AppCompatActivity {
}
