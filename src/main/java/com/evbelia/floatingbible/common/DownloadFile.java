/*
 * Downloads the URL given to execute into the FloatingBible folder on external storage, saved
 * under the given file name. It reports whole-number percent progress to the ProgressDialog.
 * Progress strings carry either a number or an "Error : " message, and onProgressUpdate tells them
 * apart by that prefix, showing a toast for errors. The dialog is dismissed when the task ends
 * either way, and the file is not removed after a failure.
 */
package com.evbelia.floatingbible.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.evbelia.floatingbible.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadFile  extends AsyncTask<String, String, String> {
    private ProgressDialog dialog;
    private File outputfile;
    private String url;
    private String filename;
    private Context context;
    private File mainDir = new File(Environment.getExternalStorageDirectory(), "FloatingBible");


    /**
     * The Activity is kept as a Context for the toast and string lookups in onProgressUpdate.
     */
    public DownloadFile(Activity context, String url, String filename, ProgressDialog dialog) {
        this.context = context;
        this.outputfile = new File(mainDir, filename);
        this.url = url;
        this.filename = filename;
        this.dialog = dialog;
    }
    @Override
    protected String doInBackground(String... fileUrl) {
        URL myFileUrl = null;
        HttpURLConnection conection = null;
        InputStream is = null;
        OutputStream os = null;
        try {
            myFileUrl = new URL(fileUrl[0]);
            conection = (HttpURLConnection) myFileUrl.openConnection();
            conection.connect();
            // getting file length
			int lengthOfFile = conection.getContentLength();
			Log.d("ANDRO_ASYNC", "Lenght of file: " + lengthOfFile);

			is = conection.getInputStream();
            // mkdirs also returns false when the folder already exists, so this error is logged on
            // later downloads too.
            boolean success = new File(Environment.getExternalStorageDirectory(), "FloatingBible").mkdirs();
            if (!success) {
            	Log.e("ANDRO_ASYNC", "Directory not created");
            }
            os = new FileOutputStream(this.outputfile);

			byte data[] = new byte[4096];
			long total = 0;
			int fetched = 0;
			while ((fetched = is.read(data)) != -1) {
				if (isCancelled()) {
					// The stream is closed here on cancel; the finally block closes it again and
					// ignores any IOException.
					is.close();
					break;
				}
				total += fetched;
				if (lengthOfFile > 0) {
					// For example, 300 of 1200 bytes gives 25. The update is skipped when the
					// length is unknown (-1).
					publishProgress("" + (int) ((total * 100) / lengthOfFile));
				}
				os.write(data, 0, fetched);
			}
			os.flush();
            os.close();
            is.close();
            return null;
        } catch (Exception e) {
            // The "Error" prefix makes onProgressUpdate show a toast instead of calling parseInt.
            publishProgress("Error : " + e.getMessage());
            // The returned text marks failure, but onPostExecute only dismisses the dialog.
            return e.toString();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (conection != null) {
                conection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String unused) {
        // dismiss the dialog after the file was downloaded
        if(dialog != null){
            dialog.dismiss();
        }
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        if(progress[0].startsWith("Error")){
            Toast.makeText(context, context.getText(R.string.downloading_failed).toString(), Toast.LENGTH_LONG).show();
        }else{
            Log.d("ANDRO_ASYNC", progress[0]);
            // A non-error string is always a whole-number percent. This call needs a non-null
            // dialog, unlike onPostExecute, which checks for one.
            dialog.setProgress(Integer.parseInt(progress[0]));
        }
    }

}
