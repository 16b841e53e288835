/*
 * Shows one EPUB page in a WebView inside a fragment. The page HTML is read from a local file and
 * loaded with a file base URL. When loading finishes, CSS and JavaScript from the app assets are
 * injected into it. Page scripts call back through an object exposed to JavaScript as "Android",
 * whose xref method looks up cross-referenced verses and lists them in a dialog that opens the
 * full Bible screen at the chosen verse. From KitKat on, a double tap toggles immersive mode in
 * the host activity, and every setting arrives in the argument bundle built by newInstance.
 */
package com.evbelia.floatingbible.fullbible;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;

import com.evbelia.floatingbible.R;
import com.evbelia.floatingbible.common.Reference;
import com.evbelia.floatingbible.common.ReferencesArrayAdapter;
import com.evbelia.floatingbible.common.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GenericEpubPageFragment extends Fragment implements
		GestureDetector.OnDoubleTapListener {
	private static final String ARG_PAGE_TITLE = "PAGE_TITLE";
	private static final String ARG_URL = "URL";
	private static final String ARG_BASE_URL = "BASEURL";
	private static final String ARG_NIGHT_MODE = "NIGHT_MODE";
	private static final String ARG_TEXT_SIZE = "textSize";
	private static final String ARG_LANG_NUMBER = "LANG_NUMBER";

	private OnBookmarkListener listener;
	private OnLangChangListener listener_lang_chang;
	/**
	 * Host activity captured in onAttach; the web interface, the asset reads and the double-tap
	 * handler all rely on it, so it must be set before onCreateView runs.
	 */
	private Activity mActivity;

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		Log.d(MyGestureListener.DEBUG_TAG, "onSingleTapConfirmed: " + event.toString());
		// Returning false leaves single taps unconsumed.
		return false;
	}

	/**
	 * Delivered by the detector attached in onCreateView; the cast means this fragment only works
	 * inside a FullBibleActivity.
	 */
	@Override
	public boolean onDoubleTap(MotionEvent event) {
		Log.d(MyGestureListener.DEBUG_TAG, "onDoubleTap: " + event.toString());
		((FullBibleActivity) mActivity).toggleImmersive();
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent event) {
		Log.d(MyGestureListener.DEBUG_TAG, "onDoubleTapEvent: " + event.toString());
		return true;

	}

	/**
	 * Main listener handed to the gesture detector; it only logs, because onCreateView makes the
	 * fragment itself the detector's double-tap listener, which replaces this class's double-tap
	 * callbacks.
	 */
	static class MyGestureListener extends
			GestureDetector.SimpleOnGestureListener {
		private static final String DEBUG_TAG = "Gestures";

		@Override
		public boolean onDoubleTap(MotionEvent event) {
			Log.d(DEBUG_TAG, "onDoubleTap: " + event.toString());
			return true;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent event) {
			Log.d(DEBUG_TAG, "onDoubleTapEvent: " + event.toString());
			return true;
		}

		@Override
		public boolean onDown(MotionEvent event) {
			Log.d(DEBUG_TAG, "onDown: " + event.toString());
			return true;
		}

	}

	/**
	 * Object the page's JavaScript calls; it keeps the language number from the arguments so verse
	 * lookups use the page's language.
	 */
	private class WebAppInterface {
		SharedPreferences settings;
		Context mContext;
		private Utils util;
		private final int selectedLang;

		/** Instantiate the interface and set the context */
		WebAppInterface(Context c, Bundle arguments) {
			mContext = c;
			selectedLang = arguments.getInt(ARG_LANG_NUMBER);
			util = new Utils(mContext, selectedLang);
		}

		/** Show the cross references clicked in the web page */
		@JavascriptInterface
		public void xref(String verseIds) {
			Log.d("WebView", "Clicked " + verseIds);

			ArrayList<Reference> references_list = new ArrayList<>();
			// The ids arrive comma separated and a range keeps only its first verse, e.g.
			// "1001-1003,2005" yields the ids 1001 and 2005.
			String strIds[] = verseIds.split(",");
			for (int i = 0; i < strIds.length; i++) {
				if (strIds[i].contains("-")) {
					// this is a multiple verse
					strIds[i] = strIds[i].substring(0, strIds[i].indexOf("-"));
				}
				// The "v" prefix puts the bare number into verse-id form; the same form is stored
				// in verseId and later sent to the activity as selectedVerse.
				Reference r = Reference.fromVerseId(selectedLang, "v"
						+ strIds[i]);
				// Verse text is looked up using the data_version integer resource, so each list
				// entry carries its own content.
				r.content = util.openFileAndFind(r, mContext.getResources()
						.getInteger(R.integer.data_version));
				r.verseId = "v" + strIds[i];
				references_list.add(r);

			}

			// The page script calls this on the WebView's bridge thread; dialogs need the main thread.
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					final AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
					// The layout is inflated with no parent because the dialog's view becomes its
					// container.
					dialog.setView(getActivity().getLayoutInflater().inflate(
							R.layout.xref_list, null));
					final AlertDialog xrefAlert = dialog.create();
					xrefAlert.show();
					final ReferencesArrayAdapter references_adapter = new ReferencesArrayAdapter(
							mContext, references_list);
					// The list is found only after show(), since the dialog installs its content
					// view when it is first shown.
					ListView refListView = (ListView) xrefAlert
							.findViewById(R.id.search_result_list);
					refListView.setAdapter(references_adapter);
					refListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							// Clicking an entry opens FullBibleActivity with the entry's book,
							// chapter and verse id as extras.
							Intent i = new Intent(mContext, FullBibleActivity.class);
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.putExtra("selectedBook",
									references_adapter.getItem(position).book);
							i.putExtra("selectedChap",
									references_adapter.getItem(position).chapter);
							i.putExtra("selectedVerse",
									references_adapter.getItem(position).verseId);
							mContext.startActivity(i);
						}
					});
				}
			});

		}
	}

	/**
	 * The page path is stored as baseUrl + url, e.g. "/books/x/" and "ch1.html" give
	 * "/books/x/ch1.html", while the base alone is kept for resolving relative links.
	 */
	public static GenericEpubPageFragment newInstance(int langNumber,
			String pageTitle, String baseUrl, String url, boolean nightMode,
			int textSize) {
		GenericEpubPageFragment fragment = new GenericEpubPageFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PAGE_TITLE, pageTitle);
		args.putString(ARG_URL, baseUrl + url);
		args.putString(ARG_BASE_URL, baseUrl);
		args.putBoolean(ARG_NIGHT_MODE, nightMode);
		args.putInt(ARG_TEXT_SIZE, textSize);
		args.putInt(ARG_LANG_NUMBER, langNumber);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mActivity = activity;
	}

	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// We inflate the layout holding the webview
		View rootView = inflater.inflate(R.layout.fragment_full_bible,
				container, false);
		// The cast requires the layout's web view to be a MyWebView, which supplies the highlight
		// and copy menu for text selection.
		final WebView webView = (MyWebView) rootView
				.findViewById(R.id.section_webview);
		rootView.findViewById(R.id.topRow).setVisibility(View.GONE);

		// Setting custom background
		if (getArguments().getBoolean(ARG_NIGHT_MODE))
			webView.setBackgroundColor(Color.parseColor("#212121"));
		final WebSettings settings = webView.getSettings();
		// We enable javascript
		settings.setJavaScriptEnabled(true);

		final int osVer = Build.VERSION.SDK_INT;
		// The file-URL access settings only exist from Jelly Bean, so older versions skip them.
		if (osVer >= Build.VERSION_CODES.JELLY_BEAN) {
			// We must set this property to load external local files in
			// javascript
			settings.setAllowFileAccessFromFileURLs(true);
			// Must set this property to load external local files in
			// javascript
			settings.setAllowUniversalAccessFromFileURLs(true);
		}
		// We wait for the page to load completely then we apply the css and js
		// injection
		webView.setWebViewClient(new WebViewClient() {
			// onPageFinished can fire more than once for a page, so this flag makes the injection
			// run only the first time for this view.
			boolean alreadyfinised = false;

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load every link itself instead of handing it to
				// another app.
				return false;
			}

			@Override
			public void onPageFinished(WebView webView, String url) {
				super.onPageFinished(webView, url);
				if (!alreadyfinised) {
					alreadyfinised = true;
					injectCssFile(webView, "epub.css");
					if (getArguments().getBoolean(ARG_NIGHT_MODE))
						injectCssFile(webView, "night_mode.css");
					// jQuery UI needs jQuery and Touch Punch needs jQuery UI, so this order must
					// hold, with epub.js added after the libraries.
					injectScriptFile(webView, "js/jquery-1.10.2.js");
					injectScriptFile(webView, "js/jquery-ui-1.10.4.custom.min.js");
					injectScriptFile(webView, "js/jquery.ui.touch-punch.min.js");
					injectScriptFile(webView, "js/epub.js");
				}
			}

			private void injectCssFile(WebView webView, String cssFileName) {
				try {
					InputStream inputStream = mActivity.getAssets().open(
							cssFileName);
					// The whole asset is read into a buffer sized by available(), then
					// Base64-encoded.
					byte[] buffer = new byte[inputStream.available()];
					inputStream.read(buffer);
					inputStream.close();
					// Base64 without line wrapping keeps the content free of quotes and line
					// breaks, so it can sit inside a single-quoted string of a one-line
					// javascript: URL.
					String encoded = Base64.encodeToString(buffer,
							Base64.NO_WRAP);
					// The script decodes the text with atob and appends it as a style element to
					// the page head.
					webView.loadUrl("javascript:(function() {"
							+ "var parent = document.getElementsByTagName('head').item(0);"
							+ "var style = document.createElement('style');"
							+ "style.innerHTML = window.atob('" + encoded
							+ "');" + "parent.appendChild(style)" + "})()");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			private void injectScriptFile(WebView view, String scriptFile) {
				try {
					InputStream input;
					input = mActivity.getAssets().open(scriptFile);
					byte[] buffer = new byte[input.available()];
					input.read(buffer);
					input.close();
					String encoded = Base64.encodeToString(buffer,
							Base64.NO_WRAP);
					// The same inlining trick adds a script element whose body is the decoded
					// asset, so it runs when appended.
					view.loadUrl("javascript:(function() {"
							+ "var parent = document.getElementsByTagName('head').item(0);"
							+ "var script = document.createElement('script');"
							+ "script.type = 'text/javascript';"
							+
							// Tell the browser to BASE64-decode the string
							// into script body.
							"script.innerHTML = window.atob('" + encoded + "');"
							+ "parent.appendChild(script)" + "})()");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		});
		// we create the javascript interface which will read data from our
		// android app
		webView.addJavascriptInterface(new WebAppInterface(mActivity,
				getArguments()), "Android");
		settings.setDefaultTextEncodingName("utf-8");
		// Text zoom is a percentage, so a textSize of 100 shows the page at normal size.
		settings.setTextZoom(getArguments().getInt(ARG_TEXT_SIZE));
		settings.setBuiltInZoomControls(false);

		Map<String, String> noCacheHeaders = new HashMap<String, String>(2);
		noCacheHeaders.put("Pragma", "no-cache");
		noCacheHeaders.put("Cache-Control", "no-cache");

		// The HTML is read directly from the file path stored in the arguments.
		String html = Utils.getStringForFile((new File(getArguments()
				.getString(ARG_URL))));
		webView.loadDataWithBaseURL("file://" + getArguments().getString(ARG_BASE_URL), html,"text/html", "utf-8", null);

		if (osVer >= Build.VERSION_CODES.KITKAT) { // attach gesture detector
			GestureDetectorCompat mDetector = new GestureDetectorCompat(
					container.getContext(), new MyGestureListener());
			webView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					mDetector.onTouchEvent(event);
					// Returning false lets the WebView still scroll and select text while the
					// detector only watches the events.
					return false;
				}
			});

			// Here this is the fragment, so double taps reach its onDoubleTap and toggle immersive
			// mode.
			mDetector.setOnDoubleTapListener(this);
		}
		return rootView;
	}

	public interface OnBookmarkListener {
		public void onAddBookmark(Bookmark bookmark);

		public void onDeleteBookmark(Bookmark bookmark);
	}

	public interface OnLangChangListener {
		public void onLangChange(int position);

		public void onScrollChange(int scrollPosition);
	}
}
