/*
 * Downloads the URL given to execute into the FloatingBible folder on external storage, saved
 * under the given file name. Back on the UI thread, it unzips the file into a sibling folder named
 * after the file without ".epub" and then deletes the archive. doInBackground returns null on
 * success or the exception text on failure, and onPostExecute uses this to choose between
 * unzipping and deleting the file with a toast. The dialog passed in shows an unzip message and is
 * dismissed at the end.
 */
package com.evbelia.floatingbible.common;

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

public class DownloadAndDecompressEpub  extends AsyncTask<String, String, String> {
    private ProgressDialog dialog;
    private File epubfile;
    private String url;
    private Context context;
    private String filename;
    private File mainDir = new File(Environment.getExternalStorageDirectory(), "FloatingBible");

    public DownloadAndDecompressEpub(Context context, String url, String filename, ProgressDialog dialog) {
        this.context = context;
        this.epubfile = new File(mainDir, filename);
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
            // every download after the first.
            boolean success = new File(Environment.getExternalStorageDirectory(), "FloatingBible").mkdirs();
            if (!success) {
                Log.e("ANDRO_ASYNC", "Directory not created");
            }
            os = new FileOutputStream(this.epubfile);

            byte data[] = new byte[4096];
            long total = 0;
            int fetched = 0;
            while ((fetched = is.read(data)) != -1) {
                // After cancel(), AsyncTask calls onCancelled instead of onPostExecute, so the
                // file is neither unzipped nor deleted.
                if (isCancelled()) {
                    break;
                }
                total += fetched;
                if (lengthOfFile > 0) {
                    // total is a long, so total*100 does not overflow. For example, 1048576 of
                    // 4194304 bytes gives 25. No progress is published when the length is unknown
                    // (-1).
                    publishProgress("" + (int) ((total * 100) / lengthOfFile));
                }
                os.write(data, 0, fetched);
            }
            os.flush();
            os.close();
            is.close();
            return null;
        } catch (Exception e) {
            Log.e("ANDRO_ASYNC", "Error : " + e.getMessage());
            // This class does not override onProgressUpdate, so the published string is not shown.
            publishProgress("Error : " + e.getMessage());
            dialog.dismiss();
            // A non-null return marks failure for onPostExecute.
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
    protected void onPostExecute(String result) {
        if (result != null) {
            // The partial download is removed before the failure toast.
            epubfile.delete();
            Toast.makeText(context, context.getText(R.string.downloading_failed).toString(), Toast.LENGTH_LONG).show();
            return;
        }
        try{
            if(dialog != null){
                dialog.setMessage(context.getText(R.string.unzip).toString());
            }

            // For example, "Bible.epub" unzips into mainDir/Bible. replace removes every ".epub"
            // in the name, not only the ending.
            Decompress unzip = new Decompress(epubfile.getCanonicalPath(), mainDir.getAbsolutePath()+"/"+ epubfile.getName().replace(".epub", ""));
            // Decompress runs on the UI thread here, after the background work has finished.
            unzip.unzip();
            epubfile.delete();


        }catch ( IOException ioe){
            ioe.printStackTrace();
            Toast.makeText(context, context.getText(R.string.unzipping_failed).toString(), Toast.LENGTH_LONG).show();
            dialog.dismiss();
        }

        // The dialog is also dismissed when unzipping failed, because the catch block does not
        // return.
        if(dialog != null){
            dialog.dismiss();
        }
    }

}
