/*
 * Downloads the language list from a fixed URL on the AsyncTask background thread and hands the
 * response stream to LanguageXml.importFile, whose result becomes the task result. The params are
 * ignored.
 */
package com.evbelia.floatingbible.common;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.net.URL;
import java.net.URLConnection;

public class LangListDownloader extends AsyncTask<String, Integer, Boolean> {
	private final Context	context;

	public LangListDownloader(Context context) {
		this.context = context;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		try {

			URL url = new URL("https://www.downloads.example/FloatingBible/langs.xml");
			URLConnection ucon = url.openConnection();
			ucon.connect();

			Log.d("LANGS_DOWN", "Lenght of file: " + ucon.getContentLength());

			return LanguageXml.importFile(ucon.getInputStream(), context);

		} catch (Exception e) {
			// Any failure, whether in the network or the import, is only logged, and the task then
			// returns false.
			Log.e("LANGS_DOWN", " " + e.getMessage());
		}
		return false;
	}
}
