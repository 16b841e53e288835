package com.evbelia.floatingbible.common;

import android.content.Context;
import android.util.Log;

import com.evbelia.floatingbible.fullbible.FullBibleActivity;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the language list the download host serves:
 * <pre>
 * &lt;languages&gt;
 *   &lt;language id="1" code="E" text="English" newNWT="true" intro="true" appendix="true"&gt;
 *     &lt;book chapters="50" epub="b1"&gt;Genesis&lt;/book&gt; ...
 * </pre>
 * and stores it as Utils reads it: "LANGS", the list of languages, and per language
 * "LANG_&lt;id&gt;", book name (with "|" and its epub file where there is one) to chapter count.
 */
public class LanguageXml {

	public static boolean importFile(InputStream inputStream, Context context) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream);
			NodeList languages = doc.getElementsByTagName("language");
			if (languages.getLength() == 0) {
				return false;
			}
			Gson gson = new Gson();
			JsonArray langs = new JsonArray();
			android.content.SharedPreferences.Editor editor = context.getSharedPreferences(FullBibleActivity.PREFS_FLOATINGBIBLE, Context.MODE_PRIVATE).edit();
			for (int i = 0; i < languages.getLength(); i++) {
				Element language = (Element) languages.item(i);
				JsonObject lang = new JsonObject();
				int id = Integer.parseInt(language.getAttribute("id"));
				lang.addProperty("id", id);
				lang.addProperty("code", language.getAttribute("code"));
				lang.addProperty("text", language.getAttribute("text"));
				lang.addProperty("newNWT", Boolean.parseBoolean(language.getAttribute("newNWT")));
				lang.addProperty("intro", Boolean.parseBoolean(language.getAttribute("intro")));
				lang.addProperty("appendix", Boolean.parseBoolean(language.getAttribute("appendix")));
				langs.add(lang);

				Map<String, Integer> books = new LinkedHashMap<>();
				NodeList bookNodes = language.getElementsByTagName("book");
				for (int j = 0; j < bookNodes.getLength(); j++) {
					Element book = (Element) bookNodes.item(j);
					String epub = book.getAttribute("epub");
					books.put(book.getTextContent() + (epub.length() > 0 ? "|" + epub : ""), Integer.parseInt(book.getAttribute("chapters")));
				}
				editor.putString("LANG_" + id, gson.toJson(books));
			}
			editor.putString("LANGS", langs.toString());
			return editor.commit();
		} catch (Exception e) {
			Log.e("LANGS_IMPORT", " " + e.getMessage());
			return false;
		}
	}
}
