/*
 * A started service that listens for clipboard changes from onCreate until onDestroy. Each new
 * plain-text or HTML clip is cleaned and parsed by Utils.handleSendTextMultiple. If any references
 * are found, TextSearch opens with them. The last text that was acted on is kept in preferences
 * under LAST_RESULT, so the same clip is not handled twice.
 */
package com.evbelia.floatingbible.common;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.evbelia.floatingbible.R;
import com.evbelia.floatingbible.fullbible.FullBibleActivity;
import com.evbelia.floatingbible.search.TextSearch;

import java.util.List;

public class CBWatcherService extends Service {
	final private String tag = "[[ClipboardWatcherService]] ";

	private ClipboardManager.OnPrimaryClipChangedListener listener = new ClipboardManager.OnPrimaryClipChangedListener(){
		@Override
		public void onPrimaryClipChanged() {
			performClipboardCheck();
		}};

		private String cleanAndTransform(String s){
			// The first pass removes a space together with the character after it when that
			// character is not a word character, letter, parenthesis or period, so "John 3:16 !"
			// becomes "John 3:16". The second pass drops every character outside letters, digits,
			// ':', ',', '-', ' ', ';' and '.'. The third turns dotless ı into i.
			String cleaned = s.replaceAll(" [^\\w\u00c0-\u00fa\\p{L}\\(\\)\\.]","");
			cleaned = cleaned.replaceAll("[^\\w\u00c0-\u00fa\\p{L}0-9:,\\- ;\\.]", "");
			cleaned = cleaned.replaceAll("\u0131", "i");
			return cleaned;
		}

		private void performClipboardCheck() {

			ClipboardManager cb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			if(cb.hasPrimaryClip()){
				ClipData cData = cb.getPrimaryClip();
				if(cData!=null && (cData.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) || cData.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML)) && cData.getItemAt(0).getText()!=null){
					//Filter clipboard if already used
					if(!FullBibleActivity.settings.getString("LAST_RESULT", "").equals(cData.getItemAt(0).getText().toString())){
						// The language is stored as a string preference and defaults to "1".
						int lang = Integer.parseInt(FullBibleActivity.settings.getString("selectedLanguage", "1"));
						List<String[]> textReferences = new Utils(this,lang).handleSendTextMultiple(cleanAndTransform(cData.getItemAt(0).getText().toString()),getResources().getInteger(R.integer.data_version));
						if(textReferences!=null && textReferences.size()>0){
							String[] verses = new String[textReferences.size()];
							int i = 0;
							for(String[] ref : textReferences){
								// Each reference becomes its first two fields joined by "|", so
								// {"a","b"} gives "a|b".
								verses[i] = ref[0]+"|"+ref[1]; i++;}
							Intent bibleActivity = new Intent(this, TextSearch.class);
							bibleActivity.setAction("android.intent.action.SEND");
							bibleActivity.setType("application/octet-stream");
							bibleActivity.putExtra("android.intent.extra.TEXT", verses);
							// These flags start TextSearch in a new task and clear any task it
							// already had.
							bibleActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							// LAST_RESULT is saved only when references were found, so text
							// without references is parsed again the next time it is copied.
							FullBibleActivity.settings.edit().putString("LAST_RESULT", cData.getItemAt(0).getText().toString()).apply();
							startActivity(bibleActivity);
						}
					}
				}
			}
		}

		@Override
		public void onCreate(){
			ClipboardManager cb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			cb.addPrimaryClipChangedListener(listener);
			// performClipboardCheck reads this static field, so it is set when the service is
			// created.
			FullBibleActivity.settings = getSharedPreferences(FullBibleActivity.PREFS_FLOATINGBIBLE, Context.MODE_PRIVATE);
		}

		@Override
		public void onDestroy(){
			ClipboardManager cb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			cb.removePrimaryClipChangedListener(listener);
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			// START_STICKY asks the system to recreate the service after it is killed.
			return START_STICKY;
		}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
}
