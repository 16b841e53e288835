/*
 * Drives the PDF annotator end to end. Each test writes a small PDF with PDFBox and runs the
 * annotator through its automatic entry, its screen or AnnotateAsyncTask directly.
 * TestStorage.settle drains the queued work, and the test reads back the highlight annotations and
 * posted notifications. setUp installs the English Bible by copying files into the storage folder,
 * so only the Spanish test downloads anything. Quad points are checked against the known layout of
 * makePdf's text.
 */
package com.evbelia.floatingbible.annotator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evbelia.floatingbible.R;
import com.evbelia.floatingbible.TestStorage;
import com.evbelia.floatingbible.common.LanguageXml;
import com.evbelia.floatingbible.fullbible.FullBibleActivity;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationTextMarkup;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ar.com.daidalos.afiledialog.FileChooserDialog;

@RunWith(RobolectricTestRunner.class)
public class AnnotatorTest {
	private static final String	JOHN	= "John 3:16 16 For God so loved the world, that he gave his one and only Son, that "
											+ "whoever believes in him should not perish, but have eternal life.";
	private static final String	PSALM	= "Psalms 23:1 1 Yahweh is my shepherd; I shall lack nothing.";
	private Context				context;
	private File				app;
	private File				pdf;

	/** The sample languages, English (1) installed, Español (2) not; a PDF at the storage root. */
	@Before
	public void setUp() throws Exception {
		app = TestStorage.reset();
		context = RuntimeEnvironment.getApplication();
		File data = new File(System.getProperty("stubs.data"));
		LanguageXml.importFile(new FileInputStream(new File(data, "langs.xml")), context);
		// English counts as installed because its Bible files are copied under lang_1_400 in the
		// app folder; Español gets no folder.
		File bible = new File(app, "lang_1_400/bible");
		bible.mkdirs();
		for (File file : new File(data, "lang_1.400/bible").listFiles()) {
			Files.copy(file.toPath(), new File(bible, file.getName()).toPath());
		}
		pdf = new File(TestStorage.ROOT, "sample.pdf");
	}

	@Test
	public void automaticStartAnnotatesThePdfAndNotifies() throws Exception {
		// Foo is no book name, so only two highlights are expected, in text order.
		makePdf("see John 3:16 and Psalm 23:1, not Foo 9:9");
		// the first screen of its process: nothing has set the settings yet
		FullBibleActivity.settings = null;
		Intent intent = new Intent(context, AutomaticBibleReferences.class).setData(Uri.fromFile(pdf)).putExtra("LANG", 1);
		// Only create() runs, yet the annotation still starts from the intent's file URI and LANG
		// 1.
		Robolectric.buildActivity(AutomaticBibleReferences.class, intent).create();
		TestStorage.settle();

		List<PDAnnotationTextMarkup> highlights = highlights(0);
		assertEquals(2, highlights.size());
		assertEquals(JOHN, highlights.get(0).getContents());
		assertEquals(PSALM, highlights.get(1).getContents());
		// over "John 3:16" on the line drawn at (72, 700) in 12 pt Helvetica, after "see "
		float[] quad = highlights.get(0).getQuadPoints();
		// Helvetica advance widths sum to 1.890 em for "see " and 6.282 em through the end of
		// "John 3:16". Times 12 pt from x = 72, this gives about 94.7 and 147.4.
		assertEquals(72 + 1.890f * 12, quad[0], 0.1);
		assertEquals(72 + 6.282f * 12, quad[2], 0.1);
		// quad[5] is the y of a lower corner, which lies on the 700 baseline.
		assertEquals(700, quad[5], 0.1);
		// Success is posted as notification id 2; the error test below reads id 3.
		assertEquals("sample.pdf has been annotated.", notificationText(2));
	}

	@Test
	public void screenAnnotatesTheChosenFileWithTheChosenColourOpacityAndLanguage() throws Exception {
		makePdf("see John 3:16");
		Activity activity = Robolectric.buildActivity(AnnotateBibleReferenceActivity.class).setup().get();
		// Clicking the file field opens a FileChooserDialog whose list is the first child of its
		// content view, and the row named sample.pdf is clicked.
		activity.findViewById(R.id.pdf_file_input).performClick();
		FileChooserDialog chooser = (FileChooserDialog) ShadowDialog.getLatestDialog();
		ListView files = (ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < files.getCount(); i++) {
			if (files.getItemAtPosition(i).equals("sample.pdf")) {
				files.performItemClick(null, i, i);
			}
		}
		assertEquals(pdf.getAbsolutePath(), ((TextView) activity.findViewById(R.id.pdf_file_input_text)).getText().toString());
		// The colour dialog is accepted with whatever colour it preselects, and the end of the
		// test reads that colour back from the preferences.
		activity.findViewById(R.id.color_input).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestStorage.settle();
		activity.findViewById(R.id.opacity_input).performClick();
		AlertDialog opacity = (AlertDialog) ShadowDialog.getLatestDialog();
		((SeekBar) opacity.findViewById(R.id.seekbar)).setProgress(40);
		opacity.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestStorage.settle();
		activity.findViewById(R.id.language_input).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);

		activity.findViewById(R.id.okBtn).performClick();
		TestStorage.settle();

		assertEquals("sample.pdf has been annotated.", notificationText(2));
		// A successful run finishes the screen; the missing-file test expects the opposite.
		assertTrue(activity.isFinishing());
		PDAnnotationTextMarkup highlight = highlights(0).get(0);
		assertEquals(JOHN, highlight.getContents());
		assertEquals(0.4f, highlight.getConstantOpacity(), 0.001);
		SharedPreferences prefs = FullBibleActivity.settings;
		float[] colour = highlight.getColor().getComponents();
		// Colour channels are stored as whole numbers out of 100, so a stored 50 would give a
		// component of 0.5.
		assertEquals(prefs.getInt("COLOR_R", 0) / 100f, colour[0], 0.001);
		assertEquals(prefs.getInt("COLOR_G", 0) / 100f, colour[1], 0.001);
		assertEquals(prefs.getInt("COLOR_B", 0) / 100f, colour[2], 0.001);
	}

	@Test
	public void screenDownloadsTheDataOfALanguageNotInstalledAndAnnotatesWithIt() throws Exception {
		makePdf("vea Juan 3:16");
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf));
		Activity activity = Robolectric.buildActivity(AnnotateBibleReferenceActivity.class, intent).setup().get();
		activity.findViewById(R.id.language_input).performClick();
		// Español, after English
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		// Choosing a language that is not installed brings up a dialog whose positive button
		// downloads its data, and the next settle completes that download.
		TestStorage.settle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestStorage.settle();
		// The label shows Español only after the download, and the Spanish Bible files land under
		// lang_2_400.
		assertEquals("Español", ((TextView) activity.findViewById(R.id.language_text)).getText().toString());
		assertTrue(new File(app, "lang_2_400/bible/b43c3.html").isFile());

		activity.findViewById(R.id.okBtn).performClick();
		TestStorage.settle();
		// The Spanish citation is looked up in the Spanish text, so the highlight begins with the
		// Spanish verse.
		assertTrue(highlights(0).get(0).getContents().startsWith("Juan 3:16 16 Porque de tal manera amó Dios al mundo"));
	}

	@Test
	public void screenShowsTheErrorForAFileGoneMissing() throws Exception {
		makePdf("see John 3:16");
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf));
		Activity activity = Robolectric.buildActivity(AnnotateBibleReferenceActivity.class, intent).setup().get();
		// Deleting the file after the screen is set up makes it vanish between being chosen and OK
		// being pressed.
		pdf.delete();
		activity.findViewById(R.id.okBtn).performClick();
		TestStorage.settle();

		// The same message goes to the screen's error text and to notification 3's sub text.
		String error = "Error : " + pdf.getAbsolutePath() + " does not exist.";
		assertEquals(error, ((TextView) activity.findViewById(R.id.errorText)).getText().toString());
		assertEquals(error, notification(3).extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
		// On error the screen stays open.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void referenceOnALaterPassAcrossTwoLinesIsHighlightedOnBothLines() throws Exception {
		// Two empty pages come first, so the reference sits on page index 2, and the line break
		// splits it across two lines.
		makePdf("", "", "read John\n3:16 today");
		new AnnotateAsyncTask(context).execute(pdf.getAbsolutePath(), "1");
		TestStorage.settle();

		List<PDAnnotationTextMarkup> highlights = highlights(2);
		assertEquals(1, highlights.size());
		float[] quads = highlights.get(0).getQuadPoints();
		// 16 quad values are two quadrilaterals of 8, one per line. Their lower y values are 700
		// and 700 - 14 leading = 686.
		assertEquals(16, quads.length);
		assertEquals(700, quads[5], 0.1);
		assertEquals(686, quads[13], 0.1);
	}

	@Test
	public void verseMissingFromTheBibleGetsNoHighlight() throws Exception {
		// The copied Bible has no John 3:99, so that citation is skipped while the valid one is
		// still highlighted.
		makePdf("John 3:99 and John 3:16");
		new AnnotateAsyncTask(context).execute(pdf.getAbsolutePath(), "1");
		TestStorage.settle();

		List<PDAnnotationTextMarkup> highlights = highlights(0);
		assertEquals(1, highlights.size());
		assertEquals(JOHN, highlights.get(0).getContents());
	}

	/** One page per text, its lines from (72, 700) down, 14 pt apart, in 12 pt Helvetica. */
	private void makePdf(String... pages) throws Exception {
		// Always writes to the same sample.pdf, replacing any earlier one; each string becomes one
		// page, split into lines on line breaks.
		PDDocument document = new PDDocument();
		for (String text : pages) {
			PDPage page = new PDPage();
			document.addPage(page);
			PDPageContentStream stream = new PDPageContentStream(document, page);
			stream.beginText();
			stream.setFont(PDType1Font.HELVETICA, 12);
			stream.setLeading(14);
			// newLine moves down by the 14 pt leading, so line n (from 0) has its baseline at 700
			// - 14n.
			stream.newLineAtOffset(72, 700);
			for (String line : text.split("\n")) {
				stream.showText(line);
				stream.newLine();
			}
			stream.endText();
			stream.close();
		}
		document.save(pdf);
		document.close();
	}

	private List<PDAnnotationTextMarkup> highlights(int page) throws Exception {
		List<PDAnnotationTextMarkup> highlights = new ArrayList<>();
		PDDocument document = PDDocument.load(pdf);
		for (PDAnnotation annotation : document.getPage(page).getAnnotations()) {
			// Every annotation on the page must be a highlight; anything else fails the test.
			assertEquals(PDAnnotationTextMarkup.SUB_TYPE_HIGHLIGHT, annotation.getSubtype());
			highlights.add((PDAnnotationTextMarkup) annotation);
		}
		document.close();
		return highlights;
	}

	/**
	 * Reads a posted notification by id from the shadow NotificationManager.
	 */
	private Notification notification(int id) {
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	private String notificationText(int id) {
		return notification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

}
