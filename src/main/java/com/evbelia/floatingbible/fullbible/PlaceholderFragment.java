/*
 * Shows one chapter of the text in a WebView inside a pager whose host must implement
 * OnBookmarkListener, and may also implement OnLangChangListener and ViewPagerActivity.
 * newInstance packs language, book, chapter, text size, night mode, second-language mode and a
 * selected verse into the argument bundle. onCreateView reads that bundle, splices cached CSS and
 * script blocks into the chapter HTML and loads it, holding back chapters other than the visible
 * one by 500 ms. When the first page load finishes, the WebViewClient marks the selected verse and
 * calls restoreAnnots to replay stored highlights. The page script calls back into
 * WebAppInterface, registered as "Android", to save highlights, edit notes, list cross-references,
 * toggle verse bookmarks and copy verses; these calls hop to the UI thread before touching dialogs
 * or the WebView.
 */
package com.evbelia.floatingbible.fullbible;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;

import com.activeandroid.Model;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.evbelia.floatingbible.R;
import com.evbelia.floatingbible.common.Reference;
import com.evbelia.floatingbible.common.ReferencesArrayAdapter;
import com.evbelia.floatingbible.common.Utils;
import com.evbelia.floatingbible.model.Verse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PlaceholderFragment extends Fragment implements
        GestureDetector.OnDoubleTapListener {
    /**
     * Keys of the argument bundle; newInstance writes them and onCreateView, combineCss, the
     * WebViewClient and WebAppInterface read them back.
     */
    private static final String ARG_BOOK = "book";
    private static final String ARG_CHAP_NUMBER = "chap_number";
    private static final String ARG_LANG_NUMBER = "lang";
    private static final String ARG_TEXT_SIZE = "textSize";
    private static final String ARG_NIGHT_MODE = "night_mode";
    private static final String ARG_SELECTED_VERSE = "selectedverse";
    private static final String ARG_SECOND_LANG_MODE = "second_lang";
    /**
     * Static, so it is shared by every fragment instance in the process; combineCss fills it once
     * per combination of language and display flags, and later pages with the same settings reuse
     * the assembled style blocks.
     */
    private static final HashMap<String, String> cachedCss = new HashMap<>();
    private TextView bookTitle;
    private WebView webView;
    private Utils util;
    /**
     * Set in onAttach, which throws if the host does not implement the interface, so the bookmark
     * click handlers can call it without a check.
     */
    private OnBookmarkListener listener;
    /**
     * Set only when the host implements OnLangChangListener; the language spinner and
     * scrollChanged call it without a null check.
     */
    private OnLangChangListener listener_lang_chang;
    private Context mActivity;
    /**
     * Assigned in onCreateView from the bundle and read later by combineCss and onPageFinished, so
     * it must be set before the page is built.
     */
    private int selectedLang;
    private boolean remove2Cols;
    private Resources res;
    private boolean leftAligned;
    /**
     * Per-instance cache filled by the first call to combineScripts.
     */
    private String cachedScript;
    /**
     * Set at the start of onCreateView; restoreAnnots and onPageFinished log elapsed time from it,
     * so they rely on onCreateView having run first.
     */
    private Date logstart;
    /**
     * onCreateView calls getCurrentViewPagerIndex on this, so the host must implement
     * ViewPagerActivity even though onAttach does not enforce it.
     */
    private ViewPagerActivity viewPagerActivity;

    /**
     * @return true if the bookmark is stored in the preferences
     */
    public static boolean isBookmark(Context c, Bookmark bookmark) {
        // Bookmarks are kept as their toString form in the "Bookmarks" string set, so lookup is a
        // string comparison; a missing key gives an empty set and the method returns false.
        SharedPreferences sharedPreferences = c.getSharedPreferences(FullBibleActivity.PREFS_FLOATINGBIBLE, Context.MODE_PRIVATE);
        Set<String> stringSet = sharedPreferences.getStringSet("Bookmarks", new HashSet<String>());
        boolean exists = false;
        for (String string : stringSet) {
            if (bookmark.toString().equals(string)) {
                exists = true;
                break;
            }
        }
        return exists;

    }

    /**
     * Shorthand for a page in normal mode, with secondLang set to false.
     */
    public static PlaceholderFragment newInstance(int langId, String book, int chapter, int textSize, boolean nightmode, String selectedVerse) {
        return newInstance(langId, book, chapter, textSize, nightmode, false, selectedVerse);
    }

    /**
     * Everything the page needs goes into the arguments rather than fields, so a fragment
     * recreated by the framework gets back the same settings.
     */
    public static PlaceholderFragment newInstance(int langId, String book, int chapter, int textSize, boolean nightmode, boolean secondLang, String selectedVerse) {

        PlaceholderFragment fragment = new PlaceholderFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CHAP_NUMBER, chapter);
        args.putInt(ARG_LANG_NUMBER, langId);
        args.putString(ARG_BOOK, book);
        args.putInt(ARG_TEXT_SIZE, textSize);
        args.putBoolean(ARG_NIGHT_MODE, nightmode);
        args.putBoolean(ARG_SECOND_LANG_MODE, secondLang);
        args.putString(ARG_SELECTED_VERSE, selectedVerse);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Restores the stored highlights of the chapter identified by key.
     */
    private void restoreAnnots(WebView webView, String key) {

        // Rows are the Verse records written by saveHighlights, matched on their chapter key; when
        // there are none, nothing is sent to the page.
        List<Verse> verses = new Select().from(Verse.class).where("keyChapter = ?", key).execute();
        if (verses.size() > 0) {
            // Builds two parallel arrays for the page script, one of verse ids and one of colors
            // at the same positions; rows (x1, red) and (x2, blue) give ["x1","x2"] and
            // ["red","blue"].
            String arrayIds = "[";
            String arrayColors = "[";
            for (Verse verse : verses) {
                arrayIds += "\"" + verse.verseid + "\",";
                arrayColors += "\"" + verse.color + "\",";
            }
            // Drops the trailing comma left by the loop; this is only reached when there is at
            // least one row, so there is always a comma to remove.
            arrayIds = arrayIds.substring(0, arrayIds.length() - 1);
            arrayIds += "]";
            arrayColors = arrayColors.substring(0, arrayColors.length() - 1);
            arrayColors += "]";

            // restoreHighlight is a function of the page script, so this must run after the page
            // has loaded, which is why it is called from onPageFinished.
            webView.loadUrl("javascript:restoreHighlight(" + arrayIds + "," + arrayColors + ");");
        }

        Log.d("TIMERS", "full loaded :" + (new Date().getTime() - logstart.getTime()) + "ms");
    }

    /**
     * @return the content of the asset, or an empty string if it cannot be read
     */
    String getAssetString(String name) {
        InputStream is;
        String text = "";
        try {
            is = mActivity.getAssets().open(name);

            // available() is used as the full length of the asset and the whole asset is read in a
            // single call into a buffer of that size.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            // Bytes are decoded with the platform's default charset.
            text = new String(buffer);
        } catch (IOException ex) {
        }

        // On an IOException the method returns the empty string, so a missing asset produces an
        // empty style or script block rather than an error.
        return text;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is kept for asset reads, dialogs, adapters and the clipboard used later by
        // this fragment and by WebAppInterface.
        mActivity = context;
        if (context instanceof OnBookmarkListener) {
            listener = ((OnBookmarkListener) context);
        } else {
            // Fails fast when attached to a host that cannot receive bookmark changes.
            throw new ClassCastException(context.toString()
                    + " must implement PlaceholderFragment.OnBookmarkListener");
        }
        if (context instanceof OnLangChangListener) {
            listener_lang_chang = ((OnLangChangListener) context);
        }
        if (context instanceof ViewPagerActivity) {
            viewPagerActivity = ((ViewPagerActivity) context);
        }


    }

    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        logstart = new Date();
        Log.d("TIMERS", "onCreateView : " + logstart);

        View rootView = inflater.inflate(R.layout.fragment_full_bible,
                container, false);


        // The pager index is zero-based while chapters are numbered from 1, so the visible chapter
        // is current + 1.
        int current = viewPagerActivity.getCurrentViewPagerIndex();
        // Only chapters in the range current to current + 2 are built; with current 4 that is
        // chapters 4, 5 and 6, with chapter 5 visible, and any other page returns the bare
        // inflated layout.
        if (!(getArguments().getInt(ARG_CHAP_NUMBER) < current || getArguments().getInt(ARG_CHAP_NUMBER) > current + 2)) {

            Log.d("TIMERS", "onCreateView : CurrentPos :" + current + " ARG_CHAP :" + getArguments().getInt(ARG_CHAP_NUMBER));

            util = new Utils(getContext(), getArguments().getInt(ARG_LANG_NUMBER));

            //initializations
            webView = ((MyWebView) rootView.findViewById(R.id.section_webview));
            // Remote WebView debugging is turned on only for debuggable builds on API 19 and
            // above, where the call exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (0 != (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
            bookTitle = ((TextView) rootView.findViewById(R.id.section_textview));
            // In night mode the title turns white and the WebView background dark, matching the
            // night_mode.css added by combineCss.
            if (getArguments().getBoolean(ARG_NIGHT_MODE)) {
                bookTitle.setTextColor(Color.parseColor("#FFFFFF"));
                webView.setBackgroundColor(Color.parseColor("#212121"));
            }

            // Both flags come from the shared preferences and become part of the CSS cache key in
            // combineCss.
            remove2Cols = container.getContext().getSharedPreferences(FullBibleActivity.PREFS_FLOATINGBIBLE, Context.MODE_PRIVATE).getBoolean("remove2cols", false);
            leftAligned = container.getContext().getSharedPreferences(FullBibleActivity.PREFS_FLOATINGBIBLE, Context.MODE_PRIVATE).getBoolean("left_aligned", false);


            WebSettings webSetting = webView.getSettings();
            webSetting.setJavaScriptEnabled(true);
            webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
            bookTitle.setText(getArguments().getString(ARG_BOOK) + " " + getArguments().getInt(ARG_CHAP_NUMBER));

            final ImageView bookmarkoff = ((ImageView) rootView.findViewById(R.id.bookmark_off));
            final ImageView bookmarkon = ((ImageView) rootView.findViewById(R.id.bookmark_on));

            // Normal pages get a bookmark toggle; second-language pages hide both bookmark icons
            // and show a language spinner instead.
            if (!getArguments().getBoolean(ARG_SECOND_LANG_MODE)) {
                // The chapter bookmark is built from the book number and chapter, the same form
                // isBookmark compares against.
                final Bookmark bookmark = new Bookmark(util.getBookNum(getArguments().getString(ARG_BOOK)), getArguments().getInt(ARG_CHAP_NUMBER));
                // Each click swaps the two icons and tells the host, which stores the change; the
                // icons are not re-read from the preferences afterwards.
                bookmarkoff.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bookmarkoff.setVisibility(View.GONE);
                        bookmarkon.setVisibility(View.VISIBLE);
                        listener.onAddBookmark(bookmark);
                    }
                });
                bookmarkon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bookmarkon.setVisibility(View.GONE);
                        bookmarkoff.setVisibility(View.VISIBLE);
                        listener.onDeleteBookmark(bookmark);
                    }
                });
                // Initial icon state comes from the stored bookmarks.
                if (isBookmark(container.getContext(), bookmark)) {
                    bookmarkoff.setVisibility(View.GONE);
                    bookmarkon.setVisibility(View.VISIBLE);
                }
            } else {
                bookmarkoff.setVisibility(View.GONE);
                bookmarkon.setVisibility(View.GONE);
                //spinner for second lang
                final Spinner langMenu = ((Spinner) rootView.findViewById(R.id.lang_2_menu));

                langMenu.setVisibility(View.VISIBLE);

                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity,
                        android.R.layout.simple_spinner_item, Utils.filterAvailableLanguages(mActivity));
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                langMenu.setAdapter(adapter);
                // Preselects the entry of the current language before any listener exists.
                langMenu.setSelection(Utils.getCurrentSelectedPosition(mActivity, getArguments().getInt(ARG_LANG_NUMBER)));
                // Registering the listener from a posted runnable lets the initial setSelection
                // settle first, so only later choices reach onLangChange.
                langMenu.post(new Runnable() {
                    @Override
                    public void run() {
                        langMenu.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                // The spinner holds language names, so the chosen name is mapped
                                // back to a language id for the host.
                                listener_lang_chang.onLangChange(Utils.getLangIdFromString(mActivity, adapter.getItem(i)));
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {

                            }
                        });
                    }
                });
            }

            // Pages loaded from file URLs may not read other files or other origins; the setters
            // exist from API 16.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                webSetting.setAllowFileAccessFromFileURLs(false);
                webSetting.setAllowUniversalAccessFromFileURLs(false);
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
            // Handles the end of page loading and leaves link navigation to the WebView.
            webView.setWebViewClient(new WebViewClient() {

                // onPageFinished can be called more than once for a WebView; this flag limits the
                // verse marking and highlight restore to the first call.
                boolean alreadyfinised = false;

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    Log.d("TIMERS", "page loaded " + getArguments().getInt(ARG_CHAP_NUMBER) + " :" + (new Date().getTime() - logstart.getTime()) + "ms");
                    if (!alreadyfinised) {
                        alreadyfinised = true;

                        // For language ids 41 and 86 the page's addPinyin function runs, matching
                        // the pinyin script tag inserted for the same ids in onCreateView.
                        if (selectedLang == 41 || selectedLang == 86) {
                            view.loadUrl("javascript:(function() {addPinyin();})()");
                        }
                        // The selected verse id names an element in the page; it is colored blue
                        // and scrolled into view, the same script setVerseId uses.
                        if (getArguments().getString(ARG_SELECTED_VERSE) != null) {
                            view.loadUrl("javascript:(function() {document.getElementById('" + getArguments().getString(ARG_SELECTED_VERSE) + "').style.color = 'blue';document.getElementById('" + getArguments().getString(ARG_SELECTED_VERSE) + "').scrollIntoView();})()");
                        }


                        int langId = getArguments().getInt(ARG_LANG_NUMBER);
                        // Highlights are looked up under two keys, langId + "_" + the file name
                        // from getFileForReference with false and then with true, and
                        // restoreAnnots runs for each.
                        String key = langId + "_" + util.getFileForReference(false, new Reference(langId, getArguments().getString(ARG_BOOK), getArguments().getInt(ARG_CHAP_NUMBER), null));


                        restoreAnnots(view, key);


                        key = langId + "_" + util.getFileForReference(true, new Reference(langId, getArguments().getString(ARG_BOOK), getArguments().getInt(ARG_CHAP_NUMBER), null));
                        restoreAnnots(view, key);


                    }
                }

                // Returning false lets the WebView load the URL itself.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return false;
                }
            });

            // The page script reaches WebAppInterface as the JavaScript object "Android".
            webView.addJavascriptInterface(new WebAppInterface(mActivity,
                    getArguments()), "Android");

            webSetting.setDefaultTextEncodingName("utf-8");
            // The text size argument is applied as the WebView text zoom, a percentage where 100
            // is the default size.
            webSetting.setTextZoom(getArguments().getInt(ARG_TEXT_SIZE));
            webSetting.setBuiltInZoomControls(false);

            // Set before the page is built, since combineCss and onPageFinished read it.
            selectedLang = getArguments().getInt(ARG_LANG_NUMBER);

            res = getResources();

            // When the data for this language and data version is not installed, the title is
            // cleared and the help message resource is shown in place of the chapter.
            if (!Utils.checkInstallation(getContext(), selectedLang, res.getInteger(R.integer.data_version))) {
                bookTitle.setText("");
                final String mimeType = "text/html";

                webView.getSettings().setDefaultTextEncodingName("utf-8");
                webView.loadDataWithBaseURL("file:///android_asset/", res.getString(R.string.help_msg), mimeType, "utf-8", null);

            } else {

                // Loads the chapter HTML for the language, book and chapter from the installed
                // data files.
                String s = util.getStringForBookAndChap(new Reference(selectedLang, getArguments().getString(
                        PlaceholderFragment.ARG_BOOK), getArguments()
                        .getInt(PlaceholderFragment.ARG_CHAP_NUMBER), null), res.getInteger(R.integer.data_version));

                // Error text from the loader is kept on the page, with a hint to download the data
                // again appended.
                if (s.startsWith("Error")) {
                    s += "<br/><b>" + res.getString(R.string.please_redownload) + "</b>";
                }

                // A positive verse count extends the title, so "Book 3" becomes "Book 3:1-24" for
                // a chapter of 24 verses.
                int versesCount = util.getVerseNumber(s);
                if (versesCount > 0) {
                    bookTitle.setText(bookTitle.getText() + ":1-" + versesCount);
                }

                String css = combineCss(s);

                String scripts = combineScripts();

                // For every language except id 45, the head of the chapter is rebuilt with the
                // inline styles and scripts; id 45 keeps its head and only has its stylesheet link
                // replaced.
                if (selectedLang != 45) {

                    // The splice needs <head> after position 0; the text up to <head> is kept, the
                    // original head content is replaced by css and scripts, and the rest from
                    // </head> onwards is kept.
                    if (s.indexOf("<head>") > 0) {
                        // cut string and combine style and scripts
                        s = s.substring(0, s.indexOf("<head>")) + "<head>" + css
                                + scripts + "</head>"
                                + s.substring(s.indexOf("</head>"));

                        // Adds the pinyin script for ids 41 and 86 just before </head>, so
                        // addPinyin exists when onPageFinished calls it.
                        if (selectedLang == 41 || selectedLang == 86) {
                            s = s.replace("</head>", "<script src='file:///android_asset/js/script_pinyin.js'></script></head>");

                        }

                    }

                } else {
                    // replace the linked stylesheet with the inline styles
                    String cssLink1 = "<link rel=\"stylesheet\" type=\"text/css\" href=\"../css/style.css\" />";
                    // The linked stylesheet is swapped for the inline style blocks, so the page
                    // does not need the external CSS file.
                    s = s.replace(cssLink1, css);
                }
                // Copied into a final variable so the delayed runnable can use it.
                final String htmlFinal = s;

                // Neighbouring chapters load after 500 ms so the visible chapter (index + 1) loads
                // first; the base URL lets relative links in the page resolve against the data
                // files.
                if (current != getArguments().getInt(ARG_CHAP_NUMBER) - 1) {//not current chapter
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("TIMERS", "delayed CurrentPos: " + getArguments().getInt(ARG_CHAP_NUMBER));
                            webView.loadDataWithBaseURL(
                                    "file://" + util.getBaseUrl(),
                                    htmlFinal, "text/html", "utf-8", null);
                        }
                    }, 500);
                } else {
                    webView.loadDataWithBaseURL(
                            "file://" + util.getBaseUrl(),
                            htmlFinal, "text/html", "utf-8", null);
                }
            }
            // Detects double taps on the WebView; the fragment is set as the double-tap listener
            // below.
            final GestureDetectorCompat mDetector = new GestureDetectorCompat(container.getContext(), new MyGestureListener());



            // Returning false passes every touch on to the WebView, so scrolling and text
            // selection keep working alongside gesture detection.
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    mDetector.onTouchEvent(motionEvent);

                    mDetector.onTouchEvent(motionEvent);
                    return false;
                }

            });

            // Double taps are delivered to this fragment's onDoubleTap rather than to
            // MyGestureListener.
            mDetector.setOnDoubleTapListener(this);

            Log.d("TIMERS", "onCreateView :" + (new Date().getTime() - logstart.getTime()) + "ms");

            return rootView;
        } else {
            // Pages outside the built range only log and return their empty layout.
            Log.d("TIMERS", "onCreateView : CurrentPos :" + current + " ARG_CHAP :" + getArguments().getInt(ARG_CHAP_NUMBER));
        }
        return rootView;
    }


    @Override
    public boolean onDoubleTap(MotionEvent motionEvent) {
        // Toggles immersive mode on the host, which therefore has to be a FullBibleActivity for
        // double taps to work.
        Log.d("Gestures", "onDoubleTap: " + motionEvent.toString());
        ((FullBibleActivity) mActivity).toggleImmersive();
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent motionEvent) {
        Log.d("Gestures", "onDoubleTapEvent: " + motionEvent.toString());
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        // Returning false leaves single taps unconsumed.
        Log.d("Gestures", "onSingleTapConfirmed: " + motionEvent.toString());

        return false;
    }


    /**
     * @return the style blocks for the current language and display settings, cached per combination
     */
    private String combineCss(String s) {
        // The key joins language id and the three display flags, for example "12-true-false-true",
        // so each combination gets its own cached block.
        String key = selectedLang + "-" + remove2Cols + "-" + leftAligned + "-" + getArguments().getBoolean(ARG_NIGHT_MODE);
        if (!cachedCss.containsKey(key)) {

            String css;
            // Language id 24 uses style_arabic.css as its base stylesheet; every other language
            // uses style.css.
            if (selectedLang != 24) {
                css = "<style>\n" + getAssetString("style.css") + "</style>";
            } else {
                css = "<style>\n" + getAssetString("style_arabic.css") + "</style>";
            }

            // Highlight styles come after the base style, and the optional sheets below come later
            // still, so later blocks override earlier ones in the cascade.
            css += "<style>\n" + getAssetString("highlight.css") + "</style>";

            if (selectedLang == 45) {
                css += "<style>\n" + getAssetString("style_catalan.css") + "</style>";
            }


            if (remove2Cols) {
                css += "<style>\n" + getAssetString("remove_2_cols.css") + "</style>";
            }
            if (leftAligned) {
                css += "<style>\n" + getAssetString("left_aligned.css") + "</style>";
            }

            if (getArguments().getBoolean(ARG_NIGHT_MODE)) {
                css += "<style>\n" + getAssetString("night_mode.css") + "</style>";
            }

            // Stored in the static cache, so later fragments with the same key skip the asset
            // reads.
            cachedCss.put(key, css);
        }
        return cachedCss.get(key);
    }

    /**
     * @return the script blocks to inline in the page, cached after the first call
     */
    private String combineScripts() {
        // Assets are read once per fragment instance; later calls return the cached string.
        if (cachedScript == null) {
            String script = "<script>" + getAssetString("js/jquery.min.js") + "</script>\n";

            script += "<script>" + getAssetString("js/jquery-ui.min.js") + "</script>\n";

            // API 18 and above get script.js; older versions get script_sdk_15.js.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                script += "<script>" + getAssetString("js/script.js") + "</script>\n";
            } else {
                script += "<script>" + getAssetString("js/script_sdk_15.js") + "</script>\n";
            }
            cachedScript = script;

        }
        return cachedScript;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Marks and scrolls to a verse on a page that is already built; webView is set only for
     * chapters in the built range of onCreateView.
     */
    public void setVerseId(String verseID) {
        webView.loadUrl("javascript:(function() {document.getElementById('" + verseID + "').style.color = 'blue';document.getElementById('" + verseID + "').scrollIntoView();})()");
    }

    /**
     * Implemented by the host, which onAttach requires; the bookmark icons call it to store or
     * remove chapter bookmarks.
     */
    public interface OnBookmarkListener {
        void onAddBookmark(Bookmark bookmark);

        void onDeleteBookmark(Bookmark bookmark);
    }

    /**
     * Optional host callbacks for the second-language spinner and for scroll positions reported by
     * the page.
     */
    public interface OnLangChangListener {
        void onLangChange(int langId);

        void onScrollChange(boolean secondLangMode, double percentage);
    }

    /**
     * Gives the current pager index that onCreateView uses to decide which chapters to build and
     * which to load first.
     */
    public interface ViewPagerActivity {
        public int getCurrentViewPagerIndex();
    }

    /**
     * Logs gestures; it answers true to onDown and to the double-tap callbacks.
     */
    static class MyGestureListener extends GestureDetector.SimpleOnGestureListener {


        private static final String DEBUG_TAG = "Gestures";

        @Override
        public boolean onDown(MotionEvent event) {
            Log.d(DEBUG_TAG, "onDown: " + event.toString());
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.d(DEBUG_TAG, "onDoubleTap: " + e.toString());
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            Log.d(DEBUG_TAG, "onDoubleTapEvent: " + e.toString());
            return true;
        }
    }


    /**
     * Bridge exposed to the page script as "Android"; its methods are called on the WebView's
     * bridge thread, so UI work is posted to the main thread.
     */
    private class WebAppInterface {
        Context mContext;
        private final int selectedLang;
        private final String key;
        private Utils util;
        private boolean second_lang_mode;

        WebAppInterface(Context c, Bundle b) {
            mContext = c;
            selectedLang = b.getInt(ARG_LANG_NUMBER);
            util = new Utils(mContext, selectedLang);
            // The chapter key from the one-argument getFileForReference; saveHighlights stores it
            // on each Verse, and restoreAnnots looks rows up by chapter keys of this form.
            key = selectedLang + "_" + util.getFileForReference(new Reference(selectedLang, b.getString(ARG_BOOK), b.getInt(ARG_CHAP_NUMBER), null));

            // Passed with scroll positions so the host can tell which page scrolled.
            second_lang_mode = b.getBoolean(ARG_SECOND_LANG_MODE);

        }


        @JavascriptInterface
        public void deselectVerse() {
            Log.d("Deselect", "deselect verse ");
            // Closing the action mode touches the WebView, so it runs on the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MyWebView) webView).dissmissActionMode();
                }
            });
        }


        @JavascriptInterface
        public void openNote(final String verseID) {

            // Gathers every highlight row that shares a note with the tapped verse: the verse
            // itself, then the rows whose baseId is its id.
            final List<Verse> verses = new Select().from(Verse.class).where("verseid = ?", verseID).execute();
            if (verses.size() > 0) {
                verses.addAll(new Select().from(Verse.class).where("baseId = ?", verses.get(0).getId
                        ()).execute());

                // If the tapped row belongs to another row's group, the base row and the base's
                // other members are added, leaving out the tapped verse already in the list.
                if (verses.get(0).baseId != -1) {
                    verses.addAll(new Select().from(Verse.class).where("Id = ?", verses.get(0).baseId).execute());
                    verses.addAll(new Select().from(Verse.class).where("baseId = ? AND verseid <> ?", verses.get(0).baseId, verses.get(0).verseid).execute());
                }

                // Sorts by verse id as strings, so "v10" comes before "v2"; the note shown and the
                // color used on delete come from the first row after sorting.
                Collections.sort(verses, new Comparator<Verse>() {
                    public int compare(Verse v1, Verse v2) {
                        return v1.verseid.compareTo(v2.verseid);
                    }
                });

            }

            // The page script calls this on the WebView's bridge thread; dialogs need the main thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                    dialog.setTitle(R.string.notes);

                    // The dialog edits the note text of the first row.
                    final EditText editText = (EditText) LayoutInflater.from(mContext).inflate(R.layout.verse_note, null, false);
                    editText.setText(verses.get(0).text);
                    dialog.setView(editText);
                    // Delete first asks for confirmation in a second dialog.
                    dialog.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {

                            AlertDialog.Builder subDialog = new AlertDialog.Builder(getContext()).setTitle(R.string.delete_note_title).setMessage(R.string.delete_note_msg).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog2, int which2) {
                                    // Every row of the group is deleted, and its ids are collected
                                    // into an array for the page's deleteHighlight.
                                    String arrayIds = "[";
                                    for (Verse verse : verses) {
                                        arrayIds += "\"" + verse.verseid + "\",";
                                        verse.delete();
                                    }
                                    arrayIds = arrayIds.substring(0, arrayIds.length() - 1);
                                    final String finalArrayIds = arrayIds + "]";

                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // deleteHighlight receives the ids and the color of
                                            // the first row, so the page can remove that
                                            // highlight.
                                            webView.loadUrl("javascript:deleteHighlight(" + finalArrayIds + ",'" + verses.get(0).color + "');");
                                        }
                                    });
                                    // Closes both the confirmation and the note dialog.
                                    dialog.dismiss();
                                    dialog2.dismiss();
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog2, int i) {
                                    dialog.dismiss();
                                    dialog2.dismiss();
                                }
                            });

                            subDialog.create().show();

                        }
                    });
                    dialog.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The same note text is written to every row of the group, so all
                            // grouped verses share one note.
                            for (Verse verse : verses) {
                                verse.text = editText.getText().toString();
                                verse.save();
                            }
                            dialog.dismiss();

                        }
                    });

                    dialog.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel leaves the rows unchanged.
                            dialog.dismiss();

                        }
                    });


                    dialog.create().show();
                }
            });


        }

        @JavascriptInterface
        public void saveHighlights(String ids, String color) {
            // Ids arrive comma-separated; empty pieces such as the middle of "a,,b" are skipped.
            String[] verseIDS = ids.split(",");

            // The first saved row becomes the base of the group: for ids "x,y,z", x is saved with
            // baseId -1 and gets id N, then y and z are saved with baseId N, the link openNote
            // follows.
            long baseId = -1;
            for (int i = 0; i < verseIDS.length; i++) {


                if (!(verseIDS[i].length() == 0)) {
                    // Any earlier row for the same verse id is deleted first, so a verse carries
                    // at most the latest highlight written through this method.
                    new Delete().from(Verse.class).where("verseid = ?", verseIDS[i]).execute();
                    Model verse = new Verse(key, verseIDS[i], color, "", baseId);
                    verse.save();
                    if (baseId == -1) {
                        baseId = verse.getId();
                    }
                    Log.d("HIGHLIGHTS", verseIDS[i] + " : " + color);

                }
            }
        }

        @JavascriptInterface
        public void scrollChanged(double percentage) {
            // Forwards the page's scroll percentage to the host with this page's mode.
            listener_lang_chang.onScrollChange(second_lang_mode, percentage);
        }


        @JavascriptInterface
        public void setBookmarkClipboard(String verseIDList) {

            // Toggles a bookmark for each selected verse.
            String[] verseIDS = verseIDList.split(",");

            if (verseIDS.length > 0) {

                for (int i = 0; i < verseIDS.length; i++) {

                    // The '#' is stripped from the id before it is parsed into a reference.
                    Reference reference = Reference.fromVerseId(selectedLang, verseIDS[i].replace("#", ""));
                    // The bookmark uses this fragment's book and chapter plus the first verse of
                    // the parsed reference.
                    Bookmark bookmark = new Bookmark(util.getBookNum(getArguments().getString(ARG_BOOK)), getArguments().getInt(ARG_CHAP_NUMBER), reference.verses.get(0));
                    SharedPreferences sharedPreferences = getContext().getSharedPreferences(FullBibleActivity.PREFS_FLOATINGBIBLE, Context.MODE_PRIVATE);
                    // copy: the set returned by the preferences must not be modified
                    Set<String> stringSet = new HashSet<>(sharedPreferences.getStringSet("Bookmarks", new HashSet<String>()));
                    Set<String> stringSetNew = new HashSet<>();
                    boolean toDelete = false;
                    // Copies every other entry into a new set; finding an equal entry means the
                    // bookmark exists and will be removed.
                    for (String string : stringSet) {
                        if (!bookmark.toString().equals(string)) {
                            stringSetNew.add(string);
                        } else {
                            toDelete = true;
                        }
                    }

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // An existing bookmark is removed by writing the filtered set, otherwise the
                    // bookmark is added to the copy.
                    if (toDelete) {
                        editor.putStringSet("Bookmarks", stringSetNew);
                    } else {
                        stringSet.add(bookmark.toString());
                        editor.putStringSet("Bookmarks", stringSet);
                    }
                    // apply writes the preferences in the background.
                    editor.apply();
                    // Rebuilds the options menu so it reflects the changed bookmarks.
                    getActivity().supportInvalidateOptionsMenu();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((MyWebView) webView).dissmissActionMode();
                        }
                    });

                }

            }
        }

        @JavascriptInterface
        public void setClipboard(String verseIDList) {
            // Copies the verses without a citation header.
            setClipboard(verseIDList, false);
        }

        @JavascriptInterface
        public void selectVerse(String verseId) {

            Log.d("Selectverse", "select verse " + verseId);

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Starting the action mode touches the WebView, so it is posted to the UI
                    // thread.
                    webView.startActionMode(null);
                }
            });


        }

        @JavascriptInterface
        public void xref(String verseIDList) {
            Log.d("WebView", "Clicked " + verseIDList);
            ArrayList<Reference> referenceList = new ArrayList<>();

            String[] verseIDS = verseIDList.split(",");
            if (verseIDS.length > 0) {
                for (int i = 0; i < verseIDS.length; i++) {
                    // Anything from the first hyphen on is cut, so an id like a-b becomes a, and
                    // "v" is then prefixed to form the verse id.
                    if (verseIDS[i].contains("-")) {
                        verseIDS[i] = verseIDS[i].substring(0, verseIDS[i].indexOf("-"));
                    }
                    Reference reference = Reference.fromVerseId(selectedLang, "v" + verseIDS[i]);
                    // The verse text is read from the data files for the current data version and
                    // shown in the cross-reference list.
                    reference.content = util.openFileAndFind(reference, mContext.getResources().getInteger(R.integer.data_version));
                    reference.verseId = "v" + verseIDS[i];
                    referenceList.add(reference);
                }
            }


            // The page script calls this on the WebView's bridge thread; dialogs need the main thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The list dialog is shown first, because findViewById on the dialog only
                    // finds the list once its view has been created.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setView(getActivity().getLayoutInflater().inflate(R.layout.xref_list, null));
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    final ReferencesArrayAdapter adapter = new ReferencesArrayAdapter(mContext, referenceList);
                    ListView listView = (ListView) dialog.findViewById(R.id.search_result_list);
                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {


                            // Tapping a cross-reference opens FullBibleActivity at that book,
                            // chapter and verse through intent extras.
                            Intent intent = new Intent(mContext, FullBibleActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("selectedBook", adapter.getItem(i).book);
                            intent.putExtra("selectedChap", adapter.getItem(i).chapter);
                            intent.putExtra("selectedVerse", adapter.getItem(i).verseId);
                            mContext.startActivity(intent);

                        }
                    });
                }
            });

        }

        @JavascriptInterface
        public void setClipboard(String verseIDList, boolean citation) {
            String verses = "";
            String description = "";

            String[] verseIDS = verseIDList.split(",");
            if (verseIDS.length > 0) {
                // The first selected verse gives the citation header when citation is true;
                // otherwise the description stays empty.
                Reference reference = Reference.fromVerseId(selectedLang, verseIDS[0].replace("#", ""));
                if (citation) {
                    description = reference.toString();
                }
                // Each verse's text is appended after a space, so the result starts with a space,
                // for example " text1 text2".
                for (int i = 0; i < verseIDS.length; i++) {
                    reference = Reference.fromVerseId(selectedLang, verseIDS[i].replace("#", ""));
                    verses += " " + util.openFileAndFind(reference, mContext.getResources().getInteger(R.integer.data_version));
                }
            }

            // The combined text is also saved as LAST_RESULT, with '+' left as is, a newline after
            // an empty or filled description.
            mContext.getSharedPreferences(FullBibleActivity.PREFS_FLOATINGBIBLE, Context.MODE_PRIVATE).edit().putString("LAST_RESULT", description + "\n" + verses).apply();


            ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            // Clipboard and toast get the text with '+' replaced by spaces, and the citation line
            // only when one was built.
            ClipData clip = ClipData.newPlainText("copy", description.equals("") ? verses.replace("+", " ") : description + "\n" + verses.replace("+", " "));
            clipboard.setPrimaryClip(clip);

            Toast.makeText(mContext, description.equals("") ? verses.replace("+", " ") : description + "\n" + verses.replace("+", " "), Toast.LENGTH_SHORT).show();
        }
    }


}
