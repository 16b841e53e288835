package org.apache.pdfbox.util;

import android.content.Context;

import com.evbelia.floatingbible.R;
import com.evbelia.floatingbible.annotator.AnnotateAsyncTask;
import com.evbelia.floatingbible.common.Reference;
import com.evbelia.floatingbible.common.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.color.PDGamma;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationTextMarkup;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

/**
 * Highlights the Bible references found in the text of a PDF's pages (from the start page to the
 * end page) and gives each highlight the reference and its verses' text as its note. Each page's
 * text is gathered with the position of every character; the matches of the pattern that the
 * language's Bible resolves get a highlight over their characters, line by line.
 */
public class PDFTextAnnotator extends PDFTextStripper {
	private PDGamma				defaultColor;
	private float				defaultOpacity;
	private AnnotateAsyncTask	asyncTask;
	private Context				context;
	private Utils				utils;
	private Pattern				pattern;
	private StringBuilder		pageText;
	// the character at each index of pageText, null for the separators the stripper adds
	private List<TextPosition>	positions;

	/**
	 * The encoding was that of the text output in PDFBox 1; the text is not written out here.
	 */
	public PDFTextAnnotator(String encoding) throws IOException {
		super();
	}

	public void setDefaultColor(PDGamma color) {
		defaultColor = color;
	}

	public void setDefualtOpacity(float opacity) {
		defaultOpacity = opacity;
	}

	public void setAsyncTask(AnnotateAsyncTask task) {
		asyncTask = task;
	}

	/**
	 * Reads the text in the order it is seen on the page, so the words of a reference come
	 * together whatever order the PDF draws them in.
	 */
	public void initialize(PDDocument document) {
		this.document = document;
		setSortByPosition(true);
	}

	public void setLang(Context context, int lang) {
		this.context = context;
		utils = new Utils(context, lang);
	}

	public void highlight(PDDocument document, String regex) throws IOException {
		pattern = Pattern.compile(regex);
		getText(document);
	}

	@Override
	protected void startPage(PDPage page) throws IOException {
		pageText = new StringBuilder();
		positions = new ArrayList<>();
	}

	@Override
	protected void writeString(String text, List<TextPosition> textPositions) throws IOException {
		for (TextPosition position : textPositions) {
			append(position.getUnicode(), position);
		}
	}

	@Override
	protected void writeWordSeparator() throws IOException {
		append(getWordSeparator(), null);
	}

	@Override
	protected void writeLineSeparator() throws IOException {
		append(getLineSeparator(), null);
	}

	private void append(String text, TextPosition position) {
		pageText.append(text);
		for (int i = 0; i < text.length(); i++) {
			positions.add(position);
		}
	}

	@Override
	protected void endPage(PDPage page) throws IOException {
		int dataVersion = context.getResources().getInteger(R.integer.data_version);
		Matcher matcher = pattern.matcher(pageText);
		while (matcher.find()) {
			String note = "";
			for (Reference reference : utils.getReferences(matcher.group())) {
				String verses = utils.openFileAndFind(reference, dataVersion);
				if (!verses.startsWith("Error")) {
					note += (note.length() > 0 ? "\n\n" : "") + reference + " " + verses;
				}
			}
			if (note.length() > 0) {
				asyncTask.publishProgressMessage(matcher.group().trim());
				addHighlight(page, matcher.start(), matcher.end(), note);
			}
		}
	}

	private void addHighlight(PDPage page, int start, int end, String note) throws IOException {
		PDRectangle box = page.getCropBox();
		// per line: left, bottom, right, top
		List<float[]> lines = new ArrayList<>();
		float[] line = null;
		for (int i = start; i < end; i++) {
			TextPosition position = positions.get(i);
			if (position == null || Character.isWhitespace(pageText.charAt(i))) {
				continue;
			}
			float left = box.getLowerLeftX() + position.getXDirAdj();
			float bottom = box.getUpperRightY() - position.getYDirAdj();
			if (line == null || line[1] != bottom) {
				line = new float[] { left, bottom, left, bottom };
				lines.add(line);
			}
			line[2] = left + position.getWidthDirAdj();
			line[3] = Math.max(line[3], bottom + position.getHeightDir());
		}
		float[] quadPoints = new float[lines.size() * 8];
		float[] rect = lines.get(0).clone();
		for (int i = 0; i < lines.size(); i++) {
			float[] l = lines.get(i);
			// upper left, upper right, lower left, lower right: the order viewers read
			float[] quad = { l[0], l[3], l[2], l[3], l[0], l[1], l[2], l[1] };
			System.arraycopy(quad, 0, quadPoints, i * 8, 8);
			rect[0] = Math.min(rect[0], l[0]);
			rect[1] = Math.min(rect[1], l[1]);
			rect[2] = Math.max(rect[2], l[2]);
			rect[3] = Math.max(rect[3], l[3]);
		}
		PDAnnotationTextMarkup highlight = new PDAnnotationTextMarkup(PDAnnotationTextMarkup.SUB_TYPE_HIGHLIGHT);
		highlight.setRectangle(new PDRectangle(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]));
		highlight.setQuadPoints(quadPoints);
		highlight.setColor(new PDColor(defaultColor.getCOSArray(), PDDeviceRGB.INSTANCE));
		highlight.setConstantOpacity(defaultOpacity);
		highlight.setContents(note);
		highlight.constructAppearances(document);
		List<PDAnnotation> annotations = page.getAnnotations();
		annotations.add(highlight);
		page.setAnnotations(annotations);
	}
}
