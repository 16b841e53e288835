/*
 * Checks how references turn into verse ids and display text, and how language lists are imported.
 * The checks run against the langs.xml test data or against small inline lists.
 */
package com.evbelia.floatingbible.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.evbelia.floatingbible.TestStorage;
import com.evbelia.floatingbible.fullbible.FullBibleActivity;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReferenceAndLanguagesTest {
	private Context	context;

	@Before
	public void setUp() throws Exception {
		TestStorage.reset();
		context = RuntimeEnvironment.getApplication();
	}

	private boolean importList(String xml) {
		return LanguageXml.importFile(new ByteArrayInputStream(xml.getBytes()), context);
	}

	@Test
	public void verseIdsRoundTripAndReferencesReadAsCited() throws Exception {
		LanguageXml.importFile(new FileInputStream(System.getProperty("stubs.data") + "/langs.xml"), context);
		Reference reference = new Reference(1, "John", 3, Arrays.asList(16, 17, 18, 20));
		// The id is built from the book, chapter and first verse. toString joins 16, 17, 18 into
		// 16-18 and then adds the separate 20.
		assertEquals("v43003016", reference.verseId);
		assertEquals("John 3:16-18, 20", reference.toString());

		Reference back = Reference.fromVerseId(1, "v45005008");
		assertEquals("Romans", back.book);
		assertEquals(5, back.chapter);
		assertEquals(Arrays.asList(8), back.verses);
		assertEquals("v45005008", back.verseId);
	}

	@Test
	public void greekOnlyBibleShiftsBookNumbers() {
		String books = "";
		for (String book : new String[] { "Matthew", "Mark", "Luke", "John" }) {
			books += "<book chapters=\"28\">" + book + "</book>";
		}
		importList("<languages><language id=\"7\" code=\"X\" text=\"Greek only\">" + books + "</language></languages>");

		// A language listing only the four Gospels still numbers John 43 and Mark 41, not by their
		// positions 4 and 2 in its list.
		assertEquals("v43003016", new Reference(7, "John", 3, Arrays.asList(16)).verseId);
		assertEquals("Mark", Reference.fromVerseId(7, "v41001001").book);
	}

	@Test
	public void languageListThatCannotBeReadIsRejected() {
		assertFalse(importList("<html><body>Not found</body></html>"));
		assertFalse(importList("<languages><language id=\"1\""));
		// A rejected list leaves the LANGS setting unset.
		assertNull(FullBibleActivity.settings.getString("LANGS", null));
	}
}
