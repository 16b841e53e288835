/*
 * Finds a download URL in a JSON catalogue read from a stream. parse stores the upper-cased
 * language and format plus the base name in fields, reads the whole stream as UTF-8, and readJson
 * walks files, then language, then format, and returns the first matching url. The fields carry
 * state from parse into readJson, so one instance is not meant to run two parses at once.
 */
package com.evbelia.floatingbible.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JWJsonParser {
	private String		format, lang, baseName;

	private String readJson(String jsonString) throws JSONException {
		JSONObject json = new JSONObject(jsonString);

		JSONObject filesJson = (JSONObject) json.get("files");
		JSONObject languageJson = (JSONObject) filesJson.get(lang);
		JSONArray jsonArrayFormat = (JSONArray) languageJson.get(format);
		for (int i = 0; i < jsonArrayFormat.length(); i++) {
			JSONObject obj = (JSONObject) jsonArrayFormat.getJSONObject(i).get("file");

			String url = (String) obj.get("url");
			// Matching is by substring, and replace removes every "lp", so a base name "xlpy" also
			// accepts urls containing "xy". If nothing matches, null is returned.
			if (url.contains(baseName) || url.contains(baseName.replace("lp", ""))) {
				return url;
			}
		}
		return null;
	}

	public String parse(InputStream stream, String lang, String format, String baseName) throws JSONException, IOException {
		this.lang = lang.toUpperCase();
		this.format = format.toUpperCase();
		this.baseName = baseName;
		BufferedReader reader = null;
		String json = "";
		String line;

		try {
			reader = new BufferedReader(new InputStreamReader(stream, "utf-8"));

			// collect the content in a string
			while ((line = reader.readLine()) != null) {
				// Lines are joined without separators, so line breaks from the stream are dropped.
				json += line;
			}
			stream.close();
			return readJson(json);
		} finally {
			if (stream != null) {
				stream.close();
			}
		}
	}
}
