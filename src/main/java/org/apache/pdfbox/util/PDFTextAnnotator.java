// SKELETON - to be replaced
package org.apache.pdfbox.util;

import android.content.Context;

import com.evbelia.floatingbible.annotator.AnnotateAsyncTask;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.color.PDGamma;
import org.apache.pdfbox.text.PDFTextStripper;

public class PDFTextAnnotator extends PDFTextStripper {
	public PDFTextAnnotator(String encoding) throws IOException { super(); }
	public void setDefaultColor(PDGamma color) {}
	public void setDefualtOpacity(float opacity) {}
	public void setAsyncTask(AnnotateAsyncTask task) {}
	public void initialize(PDDocument document) {}
	public void setLang(Context context, int lang) {}
	public void highlight(PDDocument document, String regex) throws IOException {}
}
