/*
 * Annotates a PDF in the background. doInBackground takes a file path and a language code, and
 * annotateFile parses the document, reads the highlight color and opacity from shared preferences,
 * and runs PDFTextAnnotator over the pages in chunks of MAX_PAGES_TO_PROCESS. Each pass uses one
 * regex: an optional number, a word, then chapter:verse groups. The result is saved beside the
 * file and then renamed over the original. The annotator gets this task so it can report progress
 * through publishProgressMessage.
 */
package com.evbelia.floatingbible.annotator;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import com.evbelia.floatingbible.R;
import com.evbelia.floatingbible.fullbible.FullBibleActivity;

import java.io.File;
import org.apache.pdfbox.io.RandomAccessBufferedFileInputStream;

import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.color.PDGamma;
import org.apache.pdfbox.util.PDFTextAnnotator;

public class AnnotateAsyncTask extends AsyncTask<String, String, String>{
	private Context context;
	private Resources res;
	// Number of pages annotated per pass
	public static final int MAX_PAGES_TO_PROCESS = 2;
	

	public AnnotateAsyncTask(Context context){
		this.context = context;
	}
	
	private void annotateFile(String fileParam, int lang) throws Exception
	{
		int i,cycles, maxLen;
		File file = new File( fileParam );
		// res must be set before anything here can throw, because doInBackground reads it to build
		// its error string.
		this.res = getContext().getResources();
		if(!file.isFile()){
			publishProgressMessage(res.getString(R.string.error_tag)+" : " + fileParam + res.getString(R.string.not_exists));
			throw new java.io.FileNotFoundException(fileParam + res.getString(R.string.not_exists));
		}

		PDFParser parser = new PDFParser(new RandomAccessBufferedFileInputStream(file));
		parser.parse();
		PDDocument document = new PDDocument(parser.getDocument());
		SharedPreferences myPrefs = this.getContext().getSharedPreferences(FullBibleActivity.PREFS_FLOATINGBIBLE, Context.MODE_PRIVATE);
		// The stored settings are integer percentages scaled to 0–1, so the default 80 becomes an
		// opacity of 0.8.
		float opacity = (float)myPrefs.getInt("OPACITY", 80)/ (float)100.0;
        float tmpR = (float)myPrefs.getInt("COLOR_R", 78)/ (float)100.0;
        float tmpG = (float)myPrefs.getInt("COLOR_G", 87)/ (float)100.0;
        float tmpB = (float)myPrefs.getInt("COLOR_B", 99)/ (float)100.0;
		PDGamma color = new PDGamma();
        color.setR(tmpR);color.setG(tmpG);color.setB(tmpB);
		int countpageiterator = 0;
		for (PDPage pagei : document.getPages()) {
		       countpageiterator++;
		   }
		maxLen = countpageiterator;
		// For 5 pages, 5/2+1 gives 3 passes covering pages 1–2, 3–4 and 5–5.
		cycles = (maxLen / MAX_PAGES_TO_PROCESS) + 1;
		for(i=0; i<cycles; i++)
		{
			try {
				Log.d("HIGHTLIGHT", "Page "+i);
				PDFTextAnnotator p = new PDFTextAnnotator("UTF-8");
		    	p.setDefaultColor(color);
				p.setDefualtOpacity(opacity);
			    // This lets the annotator send progress messages through this task.
			    p.setAsyncTask(this);
			    p.setLineSeparator(" ");
		        // Page numbers are 1-based and inclusive, and the end page is clipped to the page
		        // count.
		        p.setStartPage( (i*MAX_PAGES_TO_PROCESS) + 1 );
		        p.setEndPage( Math.min( (i+1) * MAX_PAGES_TO_PROCESS, maxLen ));
		        p.initialize( document );    
		        p.setLang(this.getContext(), lang);
				p.highlight(document,"((?:\\d\\.?)?)\\s?([\\w\u00c0-\u00fa]\\p{L}{1,})\\.?\\s*"
						+"(\\d{1,3})(?::\\s?(\\d{1,3}))((?:(?:,\\s?|-\\s?)\\d{1,3})*)(?:\\s?;\\s?"
						+"(\\d{1,3})(?::\\s?(\\d{1,3}))((?:(?:,\\s?|-\\s?)\\d{1,3})*))*");
		    } catch (Exception e) {
				// a page range that fails is skipped
		    }
		}
		
		publishProgressMessage(res.getString(R.string.save_file));
		// Saving to a separate path keeps the original intact until the save has succeeded.
		document.save(fileParam + ".inprocess.pdf");
		// and close the document.
		try{
			if( parser.getDocument() != null )
			{
				parser.getDocument().close();
			}
			document.close();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		// The original is deleted before the rename so the new file can take its path.
		file.delete();
		File inProcessFile = new File(fileParam + ".inprocess.pdf");
		inProcessFile.renameTo( new File( fileParam ) );
		
	}
	
	/**
	 * @return the context
	 */
	public Context getContext() {
		return context;
	}
	
	public void publishProgressMessage(String message){
		publishProgress(message);
	}

	@Override
	protected String doInBackground(String... params){
		
		String fileParam = params[0];
		// This parse runs outside the try, so a non-numeric language code throws instead of
		// becoming an error string.
		int lang = Integer.parseInt(params[1]);
		try {
			annotateFile(fileParam, lang);
			return "OK";
		} catch (Exception e) {
			return res.getString(R.string.error_tag) + " : " + e.getMessage();
		}
	}
	

}
