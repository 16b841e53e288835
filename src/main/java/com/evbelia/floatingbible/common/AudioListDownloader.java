/*
 * A background task that fetches a per-language text list over HTTP and returns the whole body as
 * one string. On any exception it logs the message and returns whatever was read so far, which may
 * be empty.
 */
package com.evbelia.floatingbible.common;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class AudioListDownloader extends AsyncTask<String, Integer, String>{
	public AudioListDownloader() {}
    @Override
    protected String doInBackground(String... langCode) {
        String s = "";
        try {
            // The first parameter is put into the file name, so "en" requests audiolist_en.txt.
            URL url = new URL("http://www.audio-list.example/FloatingBible/audiolist_"+langCode[0]+".txt");
            URLConnection conection = url.openConnection();
            conection.connect();
            Log.d("AUDIO_DOWN", "Lenght of file: " + conection.getContentLength());

            BufferedReader r = new BufferedReader(new InputStreamReader(conection.getInputStream(), "utf-8"));

            String line;
            while ((line = r.readLine()) != null) {
                // A newline is added after every line, so a non-empty result always ends with one.
                s+=line+"\n";
            }
            r.close();

        } catch (Exception e) {
            Log.e("AUDIO_DOWN", " " + e.getMessage());
        }
        return s;
    }




}
