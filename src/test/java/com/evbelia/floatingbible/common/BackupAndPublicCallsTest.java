/*
 * Checks public entry points of the common package one at a time: the backup agent's registration,
 * the JSON audio-URL parser, song book and daily text naming, and the plain and EPUB downloaders.
 * Each test starts from TestStorage.reset. Tests that need languages import the langs.xml found
 * through the stubs.data system property. Downloads are completed with settle before their results
 * are read.
 */
package com.evbelia.floatingbible.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.backup.BackupAgentHelper;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.evbelia.floatingbible.R;
import com.evbelia.floatingbible.TestStorage;
import com.evbelia.floatingbible.fullbible.FullBibleActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackupAndPublicCallsTest {
	private Context	context;

	@Before
	public void setUp() throws Exception {
		TestStorage.reset();
		context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void backupAgentBacksUpTheAppPreferences() throws Exception {
		// The manifest must name MyBackupAgent, otherwise the system would not create it.
		assertEquals(MyBackupAgent.class.getName(), context.getApplicationInfo().backupAgentName);
		MyBackupAgent agent = Robolectric.setupBackupAgent(MyBackupAgent.class);
		// BackupAgentHelper keeps its helpers in private fields, which are read here by
		// reflection. The test expects exactly one helper, under the key prefs, covering only the
		// app's preference file.
		Object dispatcher = BackupAgentHelper.class.getMethod("getDispatcher").invoke(agent);
		Map<?, ?> helpers = (Map<?, ?>) field(dispatcher, "mHelpers");
		assertEquals(Collections.singleton("prefs"), helpers.keySet());
		assertArrayEquals(new String[] { FullBibleActivity.PREFS_FLOATINGBIBLE }, (String[]) field(helpers.get("prefs"), "mPrefGroups"));
	}

	/**
	 * Reads a field declared on the object's own class; a field that is only inherited throws
	 * NoSuchFieldException.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	@Test
	public void jsonParserFindsTheUrlOfTheNameWithOrWithoutLp() throws Exception {
		// The JSON holds two MP3 entries under language key E. A fresh stream is made for each
		// parse because reading consumes it.
		String json = "{\"files\":{\"E\":{\"MP3\":[{\"file\":{\"url\":\"https://a.example/bi12_E_01.mp3\"}},"
				+ "{\"file\":{\"url\":\"https://a.example/nwt_E_19.mp3\"}}]}}}";
		// The lowercase e still finds the E entry. bi12lp_E_01 matches the bi12_E_01 file with lp
		// left out, and sjj_E matches nothing, so it gives null.
		assertEquals("https://a.example/nwt_E_19.mp3", new JWJsonParser().parse(new ByteArrayInputStream(json.getBytes()), "e", "mp3", "nwt_E_19"));
		assertEquals("https://a.example/bi12_E_01.mp3", new JWJsonParser().parse(new ByteArrayInputStream(json.getBytes()), "e", "mp3", "bi12lp_E_01"));
		assertNull(new JWJsonParser().parse(new ByteArrayInputStream(json.getBytes()), "e", "mp3", "sjj_E"));
	}

	@Test
	public void songBookFollowsThePartitionSetting() throws Exception {
		LanguageXml.importFile(new FileInputStream(System.getProperty("stubs.data") + "/langs.xml"), context);
		// Without the partition setting, the file name uses sjjyls; with it, sjjls.
		assertEquals("sjjyls_E.pdf", new SongBookUtils(context).getSongBookFileName("E"));
		assertEquals("https://www.downloads.example/FloatingBible/sjjyls_E.pdf", SongBookUtils.getSongBookUrl(context, 1));

		// commit writes the setting at once, before the SongBookUtils below is built.
		FullBibleActivity.settings.edit().putBoolean("WITH_PARTITION", true).commit();
		SongBookUtils songBook = new SongBookUtils(context);
		// With partitions, getPage maps index 2 to page 5 spanning 3 pages, and index 0 to page 0.
		assertEquals(5, songBook.getPage(2));
		assertEquals(3, songBook.getPagesCount(2));
		assertEquals(0, songBook.getPage(0));
		assertFalse(songBook.isSongBookAvailable(1));
		File pdf = new File(songBook.getPDFFile(1, 0));
		assertEquals("sjjls_E.pdf", pdf.getName());
		// Availability follows the file's presence: an empty file at getPDFFile's path is enough
		// to make it true.
		pdf.getParentFile().mkdirs();
		pdf.createNewFile();
		assertTrue(songBook.isSongBookAvailable(1));
	}

	@Test
	public void dailyTextNamesAndUrlCarryTheYearAndLanguage() throws Exception {
		LanguageXml.importFile(new FileInputStream(System.getProperty("stubs.data") + "/langs.xml"), context);
		// The year is taken modulo 100 and zero-padded, so a remainder of 7 formats as 07.
		String year = String.format("%02d", Calendar.getInstance().get(Calendar.YEAR) % 100);
		assertEquals("es" + year, EpubUtils.getDailyTextFileName());
		assertEquals("es" + year + "_E", EpubUtils.getDailyTextFileName("E"));
		assertEquals("https://www.downloads.example/FloatingBible/es" + year + "_E.epub", new Utils(context, 1).getDailyTextUrl(context, "E"));
		// Storage is empty after reset, so no daily text is available.
		assertFalse(new EpubUtils(context).isDailyTextAvailable(1));
	}

	@Test
	public void downloadFileSavesTheServedFileOrReportsAFailure() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String url = "https://www.downloads.example/FloatingBible/langs.xml";
		// DownloadFile stores the file in the FloatingBible folder of the test storage, and the
		// saved bytes must equal the served langs.xml.
		new DownloadFile(activity, url, "langs.xml", new ProgressDialog(activity)).execute(url);
		TestStorage.settle();
		assertArrayEquals(Files.readAllBytes(new File(System.getProperty("stubs.data"), "langs.xml").toPath()),
				Files.readAllBytes(new File(TestStorage.ROOT, "FloatingBible/langs.xml").toPath()));

		String missing = "https://www.downloads.example/FloatingBible/missing.xml";
		new DownloadFile(activity, missing, "missing.xml", new ProgressDialog(activity)).execute(missing);
		// A URL the server cannot serve ends in the downloading_failed toast instead of a file.
		TestStorage.settle();
		assertEquals(activity.getString(R.string.downloading_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedEpubDownloadIsReported() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String url = "https://www.downloads.example/FloatingBible/missing.epub";
		// The EPUB downloader reports a missing file with the same toast.
		new DownloadAndDecompressEpub(activity, url, "missing.epub", new ProgressDialog(activity)).execute(url);
		TestStorage.settle();
		assertEquals(activity.getString(R.string.downloading_failed), ShadowToast.getTextOfLatestToast());
	}
}
