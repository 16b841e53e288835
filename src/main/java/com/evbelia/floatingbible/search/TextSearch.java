package com.evbelia.floatingbible.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.evbelia.floatingbible.R;
import com.evbelia.floatingbible.common.Reference;
import com.evbelia.floatingbible.common.ReferencesArrayAdapter;
import com.evbelia.floatingbible.fullbible.FullBibleActivity;

import java.util.ArrayList;

/**
 * Lists the verses the clipboard watcher found, each sent as "verseId|verse text"; a tap opens
 * the verse in the reader.
 */
public class TextSearch extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xref_list);
		FullBibleActivity.settings = getSharedPreferences(FullBibleActivity.PREFS_FLOATINGBIBLE, MODE_PRIVATE);
		int lang = Integer.parseInt(FullBibleActivity.settings.getString("selectedLanguage", "1"));

		final ArrayList<Reference> references = new ArrayList<>();
		for (String result : getIntent().getStringArrayExtra(Intent.EXTRA_TEXT)) {
			String[] idAndText = result.split("\\|", 2);
			Reference reference = Reference.fromVerseId(lang, idAndText[0]);
			reference.content = idAndText[1];
			references.add(reference);
		}
		ListView list = (ListView) findViewById(R.id.search_result_list);
		list.setAdapter(new ReferencesArrayAdapter(this, references));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(TextSearch.this, FullBibleActivity.class);
				intent.putExtra("selectedBook", references.get(position).book);
				intent.putExtra("selectedChap", references.get(position).chapter);
				intent.putExtra("selectedVerse", references.get(position).verseId);
				startActivity(intent);
			}
		});
	}
}
