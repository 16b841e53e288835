package com.evbelia.floatingbible.fullbible;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.evbelia.floatingbible.R;

/**
 * The display settings the reader reads, kept in the app's preferences file.
 */
public class SettingsActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName(FullBibleActivity.PREFS_FLOATINGBIBLE);
		addPreferencesFromResource(R.xml.preferences);
	}
}
