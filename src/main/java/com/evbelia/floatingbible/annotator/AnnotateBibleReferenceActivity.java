/*
 * Lets the user pick a PDF file, a highlight colour, an opacity and a Bible language, then hands
 * the file path and language id to an AnnotateAsyncTask and reports its progress and result on
 * screen and in notifications. Colour and opacity are kept in the shared
 * FullBibleActivity.settings preferences as percentages. They are read in onPostCreate and written
 * back whenever a dialog confirms a new value. Choosing a language calls startDownload, which
 * downloads a zip with DownloadFileAsync and unzips it under the external storage FloatingBible
 * folder, but only when that language's data for the current data version is missing and a network
 * is available. onCreate applies the theme and the notification channel before onPostCreate wires
 * the views, so the listeners rely on res and on the fields set there.
 */
package com.evbelia.floatingbible.annotator;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;

import ar.com.daidalos.afiledialog.FileChooserDialog;

import com.evbelia.floatingbible.R;
import com.evbelia.floatingbible.common.Decompress;
import com.evbelia.floatingbible.common.Utils;
import com.evbelia.floatingbible.fullbible.FullBibleActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * The intent's data URI, when present, preselects the input file, and the OK button stays disabled
 * until a file that exists is chosen.
 */
public class AnnotateBibleReferenceActivity extends AppCompatActivity {

    /**
     * Preference keys for the red, green and blue parts of the highlight colour, each stored as a
     * percentage from 0 to 100 rather than as a byte value.
     */
    protected static final String COLOR_R = "COLOR_R";
    private static final String COLOR_G = "COLOR_G";
    private static final String COLOR_B = "COLOR_B";
    /**
     * Preference key for the highlight opacity, stored as a percentage; it becomes an alpha byte
     * only when a colour is drawn.
     */
    protected static final String OPACITY = "OPACITY";
    /**
     * Opaque RGB colour built from the stored percentages; opacity is kept apart and is combined
     * into alpha only for the preview.
     */
    private int currentColor;
    private int opacity;
    /**
     * The PDF to annotate, taken from the launching intent's data URI or from the file chooser;
     * validateInputFile checks it before OK can be pressed.
     */
    private File inputFile;
    private Button okBtn;
    private TextView pdfFileInputText;
    /**
     * Numeric language id, used both in the download file names and as the second argument of the
     * annotate task.
     */
    private int selectedLang;
    /**
     * Set in onPostCreate, so code that reads it, such as startDownload and the download task,
     * runs only after that.
     */
    private Resources res;
    /**
     * Created by onCreateDialog and updated by DownloadFileAsync while it downloads and unzips.
     */
    private ProgressDialog mProgressDialog;
    private NotificationManager notificationManager;
    /**
     * Assigned only on Android O and later, where notifications need a channel.
     */
    private String CHANNEL_ID;
    /**
     * Name of the chosen PDF, used in the processing, success and failure notification texts.
     */
    private String fileName;

    /**
     * Makes the layout's toolbar the action bar and shows the title and the up arrow; the null
     * check covers the case where no action bar is returned.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }


    /**
     * Remembers the language and asks to download its data only when Utils.checkInstallation
     * reports it missing for the current data version. With no network it shows an information
     * dialog with no buttons. When the data is present, nothing happens.
     */
    private void startDownload(int selectedLang) {
        this.selectedLang = selectedLang;
        if (!Utils.checkInstallation(this, selectedLang, res.getInteger(R.integer.data_version))) {

            if (!isOnline()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.download_dialog)
                        .setMessage(R.string.need_internet_connection);
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.download_dialog)
                        .setMessage(R.string.download_dialog_msg)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The archive name carries the language id and the data version,
                                // for example language 3 with version 5 gives lang_3.5.zip, and
                                // the task saves the file under that same name.
                                String url = "https://files.example/floatingbible/lang_"
                                        + AnnotateBibleReferenceActivity.this.selectedLang + "."
                                        + res.getInteger(R.integer.data_version) + ".zip";
                                // The download runs off the UI thread, and its pre and post steps
                                // show and dismiss the progress dialog.
                                new DownloadFileAsync().execute(url);
                                dialog.dismiss();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }
    /**
     * commit writes synchronously and returns once the value is stored, so the preference is in
     * place before any later read.
     */
    private void storePreference(String key, int value) {
        SharedPreferences.Editor editor = FullBibleActivity.settings.edit();
        editor.putInt(key, value);
        editor.commit();

    }

    private void storePreference(String key, String value) {
        SharedPreferences.Editor editor = FullBibleActivity.settings.edit();
        editor.putString(key, value);
        editor.commit();

    }
    /**
     * Enables OK only for a file that exists; in that case it also records the name for
     * notifications and shows the full path, while otherwise the path text already shown is left
     * as it was.
     */
    private void validateInputFile() {
        if (inputFile != null && inputFile.exists()){
            okBtn.setEnabled(true);
            fileName = inputFile.getName();
            pdfFileInputText.setText(inputFile.getAbsolutePath());

        }else {
            okBtn.setEnabled(false);
        }

    }
    /**
     * getActiveNetworkInfo returns null when there is no default network, which counts as offline,
     * as does a network that is present but not connected.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The settings are loaded here because the theme must be chosen from them before
        // super.onCreate and setContentView build the window.
        FullBibleActivity.settings = getSharedPreferences(FullBibleActivity.PREFS_FLOATINGBIBLE, Context.MODE_PRIVATE);

        boolean nightMode = FullBibleActivity.settings.getBoolean("night_mode", false);
        boolean alternateTheme = FullBibleActivity.settings.getBoolean("alternate_theme", false);

        // Night mode wins over the alternate theme; with neither set, the activity's default theme
        // stays.
        if(nightMode) {
            this.setTheme(R.style.AppThemeNight);
        } else {
            if(alternateTheme) {
                this.setTheme(R.style.AppThemeMen);
            }
        }
        super.onCreate(savedInstanceState);
        // The bar colours change only for the alternate theme and only from Lollipop, where
        // setStatusBarColor exists, and this check does not look at night mode.
        if(alternateTheme && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // clear FLAG_TRANSLUCENT_STATUS flag:
            // set our window to draw the System BG
            final Window win = getWindow();
            win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            win.setStatusBarColor(getResources().getColor(R.color.material_teal_700));
            win.setNavigationBarColor(getResources().getColor(R.color.material_teal_700));
        }
        setContentView(R.layout.activity_annotate_bible_reference_new);
        setupToolbar();

        // Channels exist only from Android O, so on older versions notifications are built without
        // creating one here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            CHANNEL_ID = "FloatingBible_PDF";
            @SuppressLint("WrongConstant") NotificationChannel notificationChannel = new NotificationChannel
                    (CHANNEL_ID, "FloatingBible", NotificationManager.IMPORTANCE_LOW);
            notificationManager =(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }

    }
    /**
     * Id passed to showDialog and dismissDialog for the managed download progress dialog.
     */
    private static final int DIALOG_DOWNLOAD_PROGRESS = 0;

    @Override
    protected Dialog onCreateDialog(int id) {
        // The activity calls this the first time showDialog uses an id and keeps the returned
        // dialog for later calls; any other id yields null.
        switch (id) {
            case DIALOG_DOWNLOAD_PROGRESS: //we set this to 0
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setMessage(getText(R.string.downloading).toString());
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // Not cancelable, so the dialog stays up until onPostExecute dismisses it after
                // the download and unzip.
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
                return mProgressDialog;
            default:
                return null;
        }
    }

    /**
     * Downloads one language archive to external storage, reports percent progress to the dialog,
     * then unzips it on the UI thread; zipfile is the only signal passed from the background step
     * to the UI step.
     */
    class DownloadFileAsync extends AsyncTask<String, String, String> {
        /**
         * Set once the output file is named and reset to null on any exception, so onPostExecute
         * can tell success from failure.
         */
        File zipfile;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(DIALOG_DOWNLOAD_PROGRESS);
        }

        @Override
        protected String doInBackground(String... aurl) {

            try {
                URL url = new URL(aurl[0]);

                // This connection is used to read the announced content length; the bytes are read
                // through url.openStream below, which opens a connection of its own.
                URLConnection conexion = url.openConnection();
                conexion.connect();

                int lenghtOfFile = conexion.getContentLength();
                Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);

                InputStream input = new BufferedInputStream(url.openStream());

                // Archives are written under the FloatingBible folder at the external storage
                // root; mkdirs also returns false when the folder already exists, so the log line
                // alone does not mean the write will fail.
                File dir = new File(Environment.getExternalStorageDirectory(), "FloatingBible");
                boolean okDir = dir.mkdirs();
                if (!okDir) {
                    Log.e("ANDRO_ASYNC", "Directory not created");
                }
                zipfile = new File(dir, "lang_" + selectedLang + "." + res.getInteger(R.integer.data_version) + ".zip");
                OutputStream output = new FileOutputStream(zipfile);

                byte data[] = new byte[1024];

                int count;
                long total = 0;
                int progress_temp = 0;

                // Each chunk of up to 1024 bytes adds to the total and the percentage, for example
                // 512000 of 1024000 bytes gives 512000 * 100 / 1024000 = 50; total is a long, so
                // total * 100 does not overflow on large files.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    progress_temp = (int) (total * 100 / lenghtOfFile);
                    publishProgress("" + progress_temp);

                    output.write(data, 0, count);
                }


                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
                Log.e("ANDRO_ASYNC", "Error : " + e.getMessage());
                e.printStackTrace();
                // A partial archive is not unzipped: it is deleted and onPostExecute finds no zipfile.
                if (zipfile != null) {
                    zipfile.delete();
                    zipfile = null;
                }
                // toasts must be shown from the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AnnotateBibleReferenceActivity.this, getText(R.string.downloading_failed).toString(), Toast.LENGTH_LONG).show();
                    }
                });
            }
            // The result is always null. onPostExecute decides between failure and success by
            // whether zipfile is set, not by this value.
            return null;

        }

        /**
         * Runs on the UI thread with the percentage string published by doInBackground and moves
         * the horizontal bar to it.
         */
        protected void onProgressUpdate(String... progress) {
            Log.d("ANDRO_ASYNC", progress[0]);
            mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String unused) {
            // zipfile is null when the download failed, for example on a bad URL, a failed connect
            // or a dropped connection. In that case there is nothing to unzip and only the dialog
            // is closed.
            if (zipfile == null) {
                dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
                return;
            }
            try {
                // The same dialog stays open, and only its message changes while the archive is
                // unzipped.
                mProgressDialog.setMessage(getText(R.string.unzip).toString());
                // Unzips into a folder whose name uses an underscore, for example lang_3_5/ for
                // language 3 and data version 5, beside the lang_3.5.zip archive.
                Decompress d = new Decompress(zipfile.getCanonicalPath(), Environment.getExternalStorageDirectory() + "/FloatingBible/lang_" + selectedLang + "_" + res.getInteger(R.integer.data_version) + "/");
                d.unzip();
				
				/* Eliminar el zip */
                zipfile.delete();

            } catch (IOException e) {
                // On an unzip error the archive is not deleted, and the dialog is still dismissed
                // below.
                Toast.makeText(AnnotateBibleReferenceActivity.this, getText(R.string.unzipping_failed).toString(), Toast.LENGTH_LONG).show();
            }
            dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
        }
    }



    /**
     * Runs after onCreate has set the content view, so every findViewById here finds the inflated
     * layout; it reads the saved settings, fills the views and installs the click listeners.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        FullBibleActivity.settings = getSharedPreferences(FullBibleActivity.PREFS_FLOATINGBIBLE, Context.MODE_PRIVATE);

        res = this.getResources();
        try {
            // The language is kept as a string preference with default "1". When an int is stored
            // under the key instead, getString throws ClassCastException. The catch then reads the
            // int, replaces it with its string form and uses it.
            selectedLang = Integer.parseInt(FullBibleActivity.settings.getString("selectedLanguage", "1"));
        } catch (ClassCastException ce) {
            int tempLang = FullBibleActivity.settings.getInt("selectedLanguage", 1);
            SharedPreferences.Editor editor = FullBibleActivity.settings.edit();
            editor.remove("selectedLanguage");
            editor.putString("selectedLanguage", Integer.toString(tempLang));
            editor.commit();
            selectedLang = tempLang;
        }

        // Defaults are percentages, so 78, 87 and 99 become 198, 221 and 252 after * 255 / 100
        // with integer division.
        int colorR = FullBibleActivity.settings.getInt(COLOR_R, 78);
        int colorG = FullBibleActivity.settings.getInt(COLOR_G, 87);
        int colorB = FullBibleActivity.settings.getInt(COLOR_B, 99);
        // An opacity of 80 becomes the alpha 80 * 255 / 100 = 204 wherever the preview is drawn.
        opacity = FullBibleActivity.settings.getInt(OPACITY, 80);
        currentColor = Color.rgb(colorR * 255 /100, colorG * 255/100, colorB * 255/100);



        final TextView errorText = findViewById(R.id.errorText);
        final TextView progressText = findViewById(R.id.progressText);
        final TextView colorShow = findViewById(R.id.color_show);
        colorShow.setBackgroundColor(Color.argb(opacity * 255/100, Color.red(currentColor), Color.green(currentColor), Color.blue(currentColor) ));
        pdfFileInputText = findViewById(R.id.pdf_file_input_text);
        final TextView opacityText = findViewById(R.id.opacity_show);
        opacityText.setText(opacity + "%");
        final TextView languageText = findViewById(R.id.language_text);
        languageText.setText(Utils.getLangStringFromId(this, selectedLang));
        final ProgressBar progressBar = findViewById(R.id.progressBar);
        okBtn = findViewById(R.id.okBtn);

        Intent receivedIntent = getIntent();
        Uri uri = receivedIntent.getData();
        // When the activity is opened with a file URI, that file is preselected, and only the path
        // part of the URI is used.
        if (uri != null){
            inputFile = new File(uri.getPath());
        }
        // Called even without a URI, so the OK button starts disabled when no existing file is
        // set.
        validateInputFile();

        findViewById(R.id.pdf_file_input).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileChooserDialog fileChooserDialog = new FileChooserDialog(AnnotateBibleReferenceActivity.this );
                fileChooserDialog.setFolderMode(false);
                // Limits the listed files to names matched by the pattern, with pdf in lower or
                // upper case.
                fileChooserDialog.setFilter(".*pdf|.*PDF");
                fileChooserDialog.show();

                // Only the two-argument callback takes the chosen file; the three-argument one,
                // which also carries a string, just hides the dialog.
                fileChooserDialog.addListener(new FileChooserDialog.OnFileSelectedListener() {
                    public void onFileSelected(Dialog source, File file, String string) {
                        source.hide();
                    }
                    @Override
                    public void onFileSelected(Dialog source, File file) {
                        source.hide();
                        inputFile = file;
                        validateInputFile();
                    }

                });

            }
        });
        findViewById(R.id.color_input).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker starts on the current opaque colour, and opacity is not part of the
                // picked value.
                AmbilWarnaDialog dialog = new AmbilWarnaDialog(AnnotateBibleReferenceActivity.this, currentColor, new AmbilWarnaDialog.OnAmbilWarnaListener() {

                    public void onOk(AmbilWarnaDialog dialog, int color) {
                        // The preview combines the picked RGB with the current opacity as alpha.
                        int temp_color = Color.argb(opacity * 255/100, Color.red(color), Color.green(color), Color.blue(color));

                        colorShow.setBackgroundColor(temp_color);
                        currentColor = color;
                        // Each channel is stored back as a percentage with integer division, for
                        // example 198 * 100 / 255 = 77, so a stored 78 that was read as 198 and
                        // confirmed unchanged is saved as 77.
                        storePreference(COLOR_R, Color.red(color) * 100/255);
                        storePreference(COLOR_G, Color.green(color) * 100/255);
                        storePreference(COLOR_B, Color.blue(color) * 100/255);
                    }
                    public void onCancel(AmbilWarnaDialog dialog) {
                    }
                });
                dialog.show();
            }
        });

        findViewById(R.id.language_input).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(AnnotateBibleReferenceActivity.this);
                builder.setTitle(R.string.language)
                        .setSingleChoiceItems(Utils.getLangArray(AnnotateBibleReferenceActivity.this), Utils.getIndexOfLangId(AnnotateBibleReferenceActivity.this, selectedLang), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int index) {
                                selectedLang = Utils.getIdOfLangIndex(AnnotateBibleReferenceActivity.this, index);

                                languageText.setText(Utils.getLangArray(AnnotateBibleReferenceActivity.this)[index]);
                                dialog.dismiss();
                                // Choosing a language may start the download of its data, since
                                // startDownload does nothing when that data is already installed.
                                // The choice lives in selectedLang and is not written to the
                                // settings here.
                                startDownload(selectedLang);
                            }
                        })
                ;
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        findViewById(R.id.opacity_input).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                LayoutInflater li = LayoutInflater.from(AnnotateBibleReferenceActivity.this);
                // The seek bar layout is inflated anew for each dialog, so its controls start from
                // the values set below.
                final View promptsView = li.inflate(R.layout.seekbardialogpreference_layout, null);



                AlertDialog.Builder builder = new AlertDialog.Builder(AnnotateBibleReferenceActivity.this);
                builder.setTitle(R.string.opacity )

                        .setView(promptsView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Only OK copies the seek bar value into opacity, stores it and
                                // redraws the preview; Cancel leaves everything unchanged.
                                opacity = ((SeekBar) promptsView.findViewById(R.id.seekbar)).getProgress();
                                opacityText.setText(opacity + "%");

                                storePreference(OPACITY, opacity);
                                int temp_color = Color.argb(opacity * 255/100 , Color.red(currentColor), Color.green(currentColor), Color.blue(currentColor) );
                                colorShow.setBackgroundColor(temp_color);
                            }
                        });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                SeekBar seekbar = promptsView.findViewById(R.id.seekbar);
                // The seek bar and its label both start at the current opacity.
                seekbar.setProgress(opacity);
                final TextView valueText = promptsView.findViewById(R.id.valueText);
                valueText.setText(opacity + "%");
                seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only the label follows the seek bar live. The OK button takes the value,
                        // stores it and redraws the colour preview.
                        valueText.setText(progress + "%");
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();

            }
        });

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The language is copied at click time and passed, with the file path, as the
                // task's two string arguments.
                final int langId = selectedLang;
                AnnotateAsyncTask task = new AnnotateAsyncTask(AnnotateBibleReferenceActivity.this) {

                    @Override
                    protected void onPreExecute() {
                        // Keeps the screen on while the task runs, and onPostExecute clears the
                        // flag again.
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        progressBar.setVisibility(View.INVISIBLE);
                        okBtn.setVisibility(View.VISIBLE);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        // A result that starts with OK counts as success; any other text is shown
                        // as the failure reason.
                        if (result.startsWith("OK")){
                            // The channel is created again before posting on Android O and later.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                                CHANNEL_ID = "FloatingBible_PDF";
                                @SuppressLint("WrongConstant") NotificationChannel notificationChannel = new NotificationChannel
                                        (CHANNEL_ID, "FloatingBible", NotificationManager.IMPORTANCE_LOW);
                                notificationManager.createNotificationChannel(notificationChannel);
                            }
                            NotificationCompat.Builder mBuilder =
                                    new NotificationCompat.Builder(AnnotateBibleReferenceActivity.this, CHANNEL_ID)
                                            .setSmallIcon(R.drawable.ic_launcher)
                                            .setContentTitle(res.getString(R.string.app_name))
                                            .setContentText(fileName + " " + res.getString(R.string.success))
                                            .setAutoCancel(true);
                            NotificationManager mNotificationManager =
                                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            // Id 2 is shared by the start, progress and result notifications, so
                            // each one replaces the one before; after posting, the activity
                            // finishes.
                            mNotificationManager.notify(2, mBuilder.build());
                            finish();

                        }
                        else {
                            NotificationCompat.Builder mBuilder =
                                    new NotificationCompat.Builder(AnnotateBibleReferenceActivity.this, CHANNEL_ID)
                                            .setSmallIcon(R.drawable.ic_launcher)
                                            .setContentTitle(res.getString(R.string.app_name))
                                            .setContentText(res.getString(R.string.failed) + " " + fileName + ".")
                                            .setSubText(result)
                                            .setAutoCancel(true);
                            NotificationManager mNotificationManager =
                                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            mNotificationManager.notify(2, mBuilder.build());
                            // On failure the activity stays open, with the result text shown and
                            // the OK button visible again.
                            errorText.setText(result);
                        }


                    }
                    @Override
                    protected void onProgressUpdate(String... values) {

                        // Progress texts that start with the error tag go to notification id 3, so
                        // an error stays visible while later progress keeps replacing id 2, and
                        // they are also shown in errorText.
                        String errorTag = res.getString(R.string.error_tag);
                        progressText.setText(values[0]);
                        NotificationCompat.Builder mBuilder =
                                new NotificationCompat.Builder(AnnotateBibleReferenceActivity.this, CHANNEL_ID)
                                        .setSmallIcon(R.drawable.ic_launcher)
                                        .setContentTitle(res.getString(R.string.app_name))
                                        .setContentText(fileName + " " + res.getString(R.string.processing))
                                        .setSubText(values[0])
                                        .setAutoCancel(true);
                        NotificationManager mNotificationManager =
                                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                        mNotificationManager.notify(values[0].startsWith(errorTag)? 3 :2, mBuilder.build());
                        if(values[0].startsWith(errorTag)){
                            errorText.setText(values[0]);
                        }

                    }
                };

                // OK is enabled only after validateInputFile has found an existing file, so
                // inputFile is set when this runs.
                task.execute(inputFile.getAbsolutePath(), "" + langId);
                // The progress bar takes the place of the OK button until onPostExecute swaps them
                // back.
                progressBar.setVisibility(View.VISIBLE);
                okBtn.setVisibility(View.INVISIBLE);

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(AnnotateBibleReferenceActivity.this, CHANNEL_ID)
                                .setSmallIcon(R.drawable.ic_launcher)
                                .setContentTitle(res.getString(R.string.app_name))
                                .setContentText(fileName + " " + res.getString(R.string.processing))
                                .setAutoCancel(true);
                NotificationManager mNotificationManager =
                        (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                // The first processing notice uses id 2, which the task's progress and result
                // notifications then replace.
                mNotificationManager.notify(2, mBuilder.build());
            }
        });
    }
}
