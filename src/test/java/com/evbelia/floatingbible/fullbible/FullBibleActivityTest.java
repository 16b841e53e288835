/*
 * Exercises the main Bible screen through its views, menus, dialogs and the JavaScript bridge of
 * its pages. Most tests install English, or English and Español, with TestStorage.install before
 * start() builds the activity and runs its queued work. Page actions are simulated with callPage
 * and finishLoading. Results are read from the WebView's last HTML or URL, the shared preferences,
 * the ActiveAndroid Verse table and the intents started. The helpers find menu items and language
 * rows by their visible text.
 */
package com.evbelia.floatingbible.fullbible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.preference.CheckBoxPreference;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.evbelia.floatingbible.R;
import com.evbelia.floatingbible.TestStorage;
import com.evbelia.floatingbible.common.CBWatcherService;
import com.evbelia.floatingbible.common.LanguageDialog;
import com.evbelia.floatingbible.common.Utils;
import com.evbelia.floatingbible.model.Verse;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class FullBibleActivityTest {
	private File	appDir;
	private Context	context;

	@Before
	public void setUp() throws Exception {
		appDir = TestStorage.reset();
		context = RuntimeEnvironment.getApplication();
	}

	/**
	 * settle lets the first-run downloads and other queued work finish before a test looks at the
	 * screen.
	 */
	private FullBibleActivity start() {
		FullBibleActivity activity = Robolectric.buildActivity(FullBibleActivity.class).setup().get();
		TestStorage.settle();
		return activity;
	}

	private static String title(View page) {
		return ((TextView) page.findViewById(R.id.section_textview)).getText().toString();
	}

	/**
	 * Searches the toolbar menu and one level of submenus by title; a missing item fails the test.
	 */
	private static MenuItem menuItem(FullBibleActivity activity, String title) {
		android.view.Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.hasSubMenu()) {
				for (int j = 0; j < item.getSubMenu().size(); j++) {
					if (item.getSubMenu().getItem(j).getTitle().toString().equals(title)) {
						return item.getSubMenu().getItem(j);
					}
				}
			}
			if (item.getTitle().toString().equals(title)) {
				return item;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	private static void select(FullBibleActivity activity, String title) {
		activity.onOptionsItemSelected(menuItem(activity, title));
		TestStorage.settle();
	}

	/**
	 * Rows are built fresh from the adapter of the latest dialog's list, not taken from the
	 * screen. The row whose text matches supplies the view with viewId, and clicking that view
	 * runs its listener.
	 */
	private static View languageRow(String language, int viewId) {
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.text)).getText().toString().equals(language)) {
				return row.findViewById(viewId);
			}
		}
		throw new AssertionError("no language " + language);
	}

	@Test
	public void firstRunLoadsTheLanguageListAndOffersIt() {
		FullBibleActivity activity = start();

		// With no Bible installed, the first run still loads two languages and lists Genesis with
		// 50 chapters. It also shows the language dialog and starts CBWatcherService.
		assertEquals(2, Utils.getLangs(context).size());
		assertEquals(50, new Utils(context, 1).getBookChap("Genesis"));
		assertTrue(ShadowDialog.getLatestDialog() instanceof LanguageDialog);
		assertEquals(CBWatcherService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
		assertTrue(TestStorage.pageHtml(TestStorage.currentPage(activity)).contains("No Bible is installed"));
	}

	@Test
	public void addingALanguageShowsGenesis1AndRemovingItDeletesIt() {
		FullBibleActivity activity = start();
		// Clicking a language's name in the dialog installs it and shows Genesis 1.
		languageRow("English", R.id.text).performClick();
		TestStorage.settle();

		View page = TestStorage.currentPage(activity);
		assertEquals("Genesis 1:1-31", title(page));
		assertTrue(TestStorage.pageHtml(page).contains("In the beginning, God created the heavens and the earth."));
		assertEquals("Genesis", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());

		// The add-language menu item reopens the dialog, where an installed language shows its
		// delete button.
		select(activity, activity.getString(R.string.add_lang_dialog_title));
		View delete = languageRow("English", R.id.delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		TestStorage.settle();
		// Deleting removes the nwt_E folder, and the page falls back to the no-Bible message.
		assertFalse(new File(appDir, "nwt_E").exists());
		assertTrue(TestStorage.pageHtml(TestStorage.currentPage(activity)).contains("No Bible is installed"));
	}

	@Test
	public void olderLanguageGetsItsIntroAndAppendixPackages() {
		FullBibleActivity activity = start();
		languageRow("Español", R.id.text).performClick();
		TestStorage.settle();

		// Español also gets the igw_S and sgd_S packages, each unpacked with its toc.xhtml.
		assertTrue(new File(appDir, "igw_S/OEBPS/toc.xhtml").exists());
		assertTrue(new File(appDir, "sgd_S/OEBPS/toc.xhtml").exists());
		assertEquals("Génesis 1:1-31", title(TestStorage.currentPage(activity)));
	}

	@Test
	public void drawerOpensAnotherChapterAndAnIntroPage() throws Exception {
		TestStorage.install(1);
		FullBibleActivity activity = start();
		ExpandableListView drawer = activity.findViewById(R.id.drawer);
		ExpandableListAdapter adapter = drawer.getExpandableListAdapter();

		// Group 1, child 0, is the grid of Genesis chapters with one cell per chapter, so cell 1
		// opens chapter 2.
		ViewGroup chapters = (ViewGroup) adapter.getChildView(1, 0, true, null, drawer);
		assertEquals(50, chapters.getChildCount());
		chapters.getChildAt(1).performClick();
		TestStorage.settle();
		assertEquals("Genesis 2:1-25", title(TestStorage.currentPage(activity)));

		// Group 0 holds the intro pages. Opening one hides the pager and loads the page into the
		// epub_page WebView instead.
		ViewGroup intro = (ViewGroup) adapter.getChildView(0, 0, true, null, drawer);
		assertEquals(21, intro.getChildCount());
		intro.getChildAt(0).performClick();
		TestStorage.settle();
		assertEquals(View.GONE, activity.findViewById(R.id.pager).getVisibility());
		WebView introPage = activity.findViewById(R.id.epub_page).findViewById(R.id.section_webview);
		String html = ((ShadowWebView) shadowOf(introPage)).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("<p>"));
		assertFalse(html.startsWith("Error"));

		// A cross reference from the intro page opens the search result dialog with one verse.
		TestStorage.callPage(activity.findViewById(R.id.epub_page), "xref", "43003016");
		ListView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.search_result_list);
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void intentOpensTheGivenVerse() {
		TestStorage.install(1);
		// The three extras name the book, the chapter and the verse id to scroll to.
		Intent intent = new Intent(context, FullBibleActivity.class).putExtra("selectedBook", "John").putExtra("selectedChap", 3)
				.putExtra("selectedVerse", "v43003016");
		FullBibleActivity activity = Robolectric.buildActivity(FullBibleActivity.class, intent).setup().get();
		TestStorage.settle();

		View page = TestStorage.currentPage(activity);
		assertEquals("John 3:1-36", title(page));
		// The scroll script is read after finishLoading reports that the page has loaded.
		ShadowWebView webView = TestStorage.finishLoading(page);
		assertTrue(webView.getLastLoadedUrl().contains("getElementById('v43003016').scrollIntoView()"));
	}

	@Test
	public void bookmarksAreKeptListedAndOpened() throws Exception {
		TestStorage.install(1);
		FullBibleActivity activity = start();
		View page = TestStorage.currentPage(activity);
		// Tapping the off bookmark and then running the page's callback adds two entries to the
		// Bookmarks set and shows the on icon.
		page.findViewById(R.id.bookmark_off).performClick();
		TestStorage.callPage(page, "setBookmarkClipboard", "v1001001003");
		assertEquals(new HashSet<>(Arrays.asList("0:1", "0:1:3")), FullBibleActivity.settings.getStringSet("Bookmarks", null));
		assertEquals(View.VISIBLE, page.findViewById(R.id.bookmark_on).getVisibility());

		// After moving to John 2, the saved Genesis 1:3 bookmark is a menu item that leads back to
		// Genesis 1.
		activity.revealVerses("John", 2);
		TestStorage.settle();
		select(activity, "Genesis 1:3");
		assertEquals("Genesis 1:1-31", title(TestStorage.currentPage(activity)));

		// The same two steps on the on icon remove the bookmark, leaving an empty set rather than
		// null.
		TestStorage.currentPage(activity).findViewById(R.id.bookmark_on).performClick();
		TestStorage.callPage(TestStorage.currentPage(activity), "setBookmarkClipboard", "v1001001003");
		assertTrue(FullBibleActivity.settings.getStringSet("Bookmarks", null).isEmpty());
	}

	@Test
	public void highlightsAreRestoredAndCarryNotes() throws Exception {
		TestStorage.install(1);
		FullBibleActivity activity = start();
		View page = TestStorage.currentPage(activity);
		TestStorage.callPage(page, "selectVerse", "v1001001001");
		// The action mode that selectVerse starts is kept in MyWebView's private mode field,
		// reached here by reflection.
		Field mode = MyWebView.class.getDeclaredField("mode");
		mode.setAccessible(true);
		android.view.ActionMode actionMode = (android.view.ActionMode) mode.get(page.findViewById(R.id.section_webview));
		actionMode.getMenu().performIdentifierAction(R.id.high_yellow, 0);
		ShadowWebView webView = (ShadowWebView) shadowOf((WebView) page.findViewById(R.id.section_webview));
		assertEquals("javascript:highlightAndSave('yellow');", webView.getLastLoadedUrl());
		// The page answers highlightAndSave with saveHighlights. The trailing comma in the id list
		// yields no empty id in the restore call below.
		TestStorage.callPage(page, "saveHighlights", "v1001001001,v1001001002,", "yellow");
		TestStorage.finishLoading(page);
		assertEquals("javascript:restoreHighlight([\"v1001001001\",\"v1001001002\"],[\"yellow\",\"yellow\"]);", webView.getLastLoadedUrl());

		// A note opened on one verse of the highlight is saved on each of its two Verse rows.
		TestStorage.callPage(page, "openNote", "v1001001002");
		AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(note).getView()).setText("created");
		note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestStorage.settle();
		// Rows are ordered by verseid so the checks do not depend on table order.
		List<Verse> verses = new Select().from(Verse.class).orderBy("verseid").execute();
		assertEquals(2, verses.size());
		assertEquals("created", verses.get(0).text);
		assertEquals("created", verses.get(1).text);

		TestStorage.callPage(page, "openNote", "v1001001001");
		// The negative button leads to a second dialog. Its positive button deletes every Verse
		// row and tells the page to drop both highlights.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestStorage.settle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestStorage.settle();
		assertTrue(new Select().from(Verse.class).execute().isEmpty());
		assertEquals("javascript:deleteHighlight([\"v1001001001\",\"v1001001002\"],'yellow');", webView.getLastLoadedUrl());
	}

	@Test
	public void versesAreCopiedWithOrWithoutTheirReference() throws Exception {
		TestStorage.install(1);
		View page = TestStorage.currentPage(start());
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

		// With true, the copied text begins with the first verse's reference and a line break;
		// without it, only the verse text is copied.
		TestStorage.callPage(page, "setClipboard", "v1001001001,v1001001003", true);
		String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
		assertTrue(copied.startsWith("Genesis 1:1\n"));
		assertTrue(copied.contains("In the beginning") && copied.contains("Let there be light"));

		TestStorage.callPage(page, "setClipboard", "v1001001003");
		assertFalse(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("Genesis"));
	}

	@Test
	public void crossReferenceOpensItsVerse() throws Exception {
		TestStorage.install(1);
		FullBibleActivity activity = start();
		// Two ids, the second a range, give two rows, and the range row shows Romans 5:8.
		TestStorage.callPage(TestStorage.currentPage(activity), "xref", "43003016,45005008-45005009");

		ListView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.search_result_list);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Romans 5:8", ((TextView) row.findViewById(R.id.reference)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.text)).getText().toString().contains("while we were yet sinners"));

		// Clicking a row starts an activity whose intent carries the book, chapter and verse id
		// extras that intentOpensTheGivenVerse uses.
		list.performItemClick(row, 1, 1);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals("Romans", opened.getStringExtra("selectedBook"));
		assertEquals(5, opened.getIntExtra("selectedChap", 0));
		assertEquals("v45005008", opened.getStringExtra("selectedVerse"));
	}

	@Test
	public void secondPaneFollowsALanguageChange() {
		TestStorage.install(1, 2);
		FullBibleActivity activity = start();
		// The second pane opens on the same chapter and has its own language spinner.
		select(activity, activity.getString(R.string.second_language));

		View pane = activity.findViewById(R.id.second_pane);
		assertEquals(View.VISIBLE, pane.getVisibility());
		assertEquals("Genesis 1:1-31", title(pane));
		Spinner languages = pane.findViewById(R.id.lang_2_menu);
		assertEquals(View.VISIBLE, languages.getVisibility());
		// Choosing position 1, Español, changes only the second pane.
		languages.setSelection(1);
		TestStorage.settle();
		assertEquals("Génesis 1:1-31", title(activity.findViewById(R.id.second_pane)));
		assertEquals("Genesis 1:1-31", title(TestStorage.currentPage(activity)));
	}

	@Test
	public void audioPlaysTheListedChapter() throws Exception {
		TestStorage.install(1);
		String url = "https://www.downloads.example/FloatingBible/audio/E_01_001.mp3";
		// ShadowMediaPlayer needs media info registered for a data source before it can be
		// prepared; here it is 600000 ms long with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 0));
		FullBibleActivity activity = start();
		select(activity, activity.getString(R.string.play_audio));

		// The player lives in FullBibleActivity's private player field.
		Field field = FullBibleActivity.class.getDeclaredField("player");
		field.setAccessible(true);
		ShadowMediaPlayer player = shadowOf((MediaPlayer) field.get(activity));
		assertEquals(DataSource.toDataSource(url), player.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
	}

	@Test
	public void highlightsAreExportedAndImported() throws Exception {
		TestStorage.install(1);
		FullBibleActivity activity = start();
		TestStorage.callPage(TestStorage.currentPage(activity), "saveHighlights", "v1001001005", "green");
		select(activity, activity.getString(R.string.export_highlights));
		// All Verse rows are deleted between export and import, so the row found afterwards must
		// come from the exported file.
		new Delete().from(Verse.class).execute();

		select(activity, activity.getString(R.string.import_highlights));
		List<Verse> verses = new Select().from(Verse.class).execute();
		assertEquals(1, verses.size());
		assertEquals("v1001001005", verses.get(0).verseid);
		assertEquals("green", verses.get(0).color);
		// The imported row keeps its verse id, its colour and its chapter key.
		assertEquals("1_b1.xhtml", verses.get(0).keyChapter);
	}

	@Test
	public void settingsChangeWhatThePageIsGivenAndDoubleTapHidesTheBars() throws Exception {
		TestStorage.install(1);
		FullBibleActivity activity = start();
		select(activity, activity.getString(R.string.settings));
		Intent settingsIntent = shadowOf(activity).getNextStartedActivity();
		// The settings screen is built from the intent the menu started, and checking the two
		// boxes stores their values in the preferences.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
		((CheckBoxPreference) settings.findPreference("remove2cols")).setChecked(true);
		((CheckBoxPreference) settings.findPreference("night_mode")).setChecked(true);

		// A second activity built afterwards reads the new settings, so its page HTML carries both
		// CSS assets, while the first activity's already loaded page does not.
		FullBibleActivity changed = start();
		String html = TestStorage.pageHtml(TestStorage.currentPage(changed));
		assertTrue(html.contains(TestStorage.asset("remove_2_cols.css")));
		assertTrue(html.contains(TestStorage.asset("night_mode.css")));
		assertFalse(TestStorage.pageHtml(TestStorage.currentPage(activity)).contains(TestStorage.asset("remove_2_cols.css")));

		// Each toggleImmersive call flips the toolbar between hidden and shown.
		changed.toggleImmersive();
		assertEquals(View.GONE, changed.findViewById(R.id.toolbar).getVisibility());
		changed.toggleImmersive();
		assertEquals(View.VISIBLE, changed.findViewById(R.id.toolbar).getVisibility());
		assertNotNull(settingsIntent);
	}
}
