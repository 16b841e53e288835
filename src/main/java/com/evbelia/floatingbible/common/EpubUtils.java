/*
 * Resolves where each language's EPUB packages live on external storage and what they contain: the
 * intro and appendix directories, their toc.xhtml paths, download URLs taken from string
 * resources, and a yearly daily-text file name. Each instance method looks up the language for an
 * id through Utils, puts its code in place of the "%1" placeholder, and picks the new-NWT template
 * when the language reports isNewNWT. In that case the intro and the appendix share one package
 * directory. The availability checks combine the language's own flags with a file-existence test,
 * and the table-of-contents readers call them first, then parse the package's nav links with Jsoup
 * into ordered title-to-href maps.
 */
package com.evbelia.floatingbible.common;

import android.content.Context;
import android.os.Environment;

import com.evbelia.floatingbible.R;
import com.evbelia.floatingbible.model.Lang;

import java.io.File;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class EpubUtils {
	/**
	 * The "%1" in these name templates is replaced with the language code. Every path below is
	 * built once, at class load, from the external storage root, so later changes to that root are
	 * not picked up.
	 */
	private static String appendFileName = "sgd_%1";
	private static String introFileName = "igw_%1";
	private static String introFileNameNew = "nwt_%1";
	private static String introTocFile = Environment.getExternalStorageDirectory() + "/FloatingBible/" + introFileName + "/OEBPS/toc.xhtml";
	private static String introBaseUrl = Environment.getExternalStorageDirectory() + "/FloatingBible/" + introFileName + "/OEBPS/";
	private static String introTocFileNew = Environment.getExternalStorageDirectory() + "/FloatingBible/" + introFileNameNew + "/OEBPS/toc.xhtml";
	private static String introBaseUrlNew = Environment.getExternalStorageDirectory() + "/FloatingBible/" + introFileNameNew + "/OEBPS/";

	private static String appendTocFile = Environment.getExternalStorageDirectory() + "/FloatingBible/" + appendFileName + "/OEBPS/toc.xhtml";
	private static String appendBaseUrl = Environment.getExternalStorageDirectory() + "/FloatingBible/" + appendFileName + "/OEBPS/";

	private final Context	context;

	public EpubUtils(Context context) {
		this.context = context;
	}

	public static String getDailyTextFileName() {
		// Integer concatenation adds no zero padding: when the year minus 1900, modulo 100, is 7,
		// the name is "es7", not "es07".
		return "es" + (Calendar.getInstance().get(Calendar.YEAR) - 1900) % 100;
	}

	public static String getDailyTextFileName(String langCode) {
		return "es" + (Calendar.getInstance().get(Calendar.YEAR) - 1900) % 100 + "_" + langCode;
	}

	public String getAppendBaseUrl(int langId) {
		Lang lang = Utils.getLangFromId(context, langId);
		String langCode = lang.getCode();
		// For new-NWT languages the appendix resolves to the same directory as the intro, so both
		// readers parse the same toc.xhtml.
		String baseUrl = lang.isNewNWT() ? introBaseUrlNew : appendBaseUrl;
		return baseUrl.replace("%1", langCode);
	}

	public String getAppendFilename(int langId) {
		Lang lang = Utils.getLangFromId(context, langId);
		String langCode = lang.getCode();
		String appendFilename = lang.isNewNWT() ? introFileNameNew : appendFileName;
		return appendFilename.replace("%1", langCode);
	}

	public Map<String, String> getAppendToc(int langId) {
		new Utils(context, langId);

		// Returns null, not an empty map, when the language has no appendix, its package directory
		// is absent, or the read yields null or text starting with "Error", so callers must check
		// for null.
		if (isAppendAvailable(langId)) {
			Map<String, String> toc = new LinkedHashMap<String, String>();

			Lang l = Utils.getLangFromId(context, langId);
			String content = Utils.getStringForFile(new File(getAppendTocBase(langId)));
			if (content == null || content.startsWith("Error"))
				return null;

			Document doc = Jsoup.parse(content);
			Element nav = doc.getElementsByTag("nav").first();
			Elements links = nav.getElementsByTag("a");
			// i counts anchors from 1 in document order across the whole nav, so the kept range
			// refers to positions in the full list. With the new layout the 163rd through 196th
			// anchors (34 entries) are kept; otherwise every anchor is kept.
			int i = 0;
			boolean isNewNWT = l.isNewNWT();
			for (Element a : links) {
				i++;
				// the new NWT package holds the appendix entries in this range only
				if (isNewNWT && (i < 163 || i > 196)) {
					continue;
				}
				// Keys are the anchor's inner HTML, so any markup inside a link stays in the
				// title. The LinkedHashMap keeps nav order, and a repeated title replaces the
				// earlier href while keeping its first position.
				toc.put(a.html(), a.attr("href"));
			}
			return toc;
		} else {
			return null;
		}
	}

	public String getAppendTocBase(int langId) {
		Lang lang = Utils.getLangFromId(context, langId);
		String langCode = lang.getCode();
		String toc = lang.isNewNWT() ? introTocFileNew : appendTocFile;
		return toc.replace("%1", langCode);
	}

	public String getAppendUrl(int langId) {
		Lang lang = Utils.getLangFromId(context, langId);
		String langCode = lang.getCode();
		String appendUrl = lang.isNewNWT() ? context.getString(R.string.appendUrlNew) : context.getString(R.string.appendUrl);
		return appendUrl.replace("%1", langCode);
	}

	public String getIntroBaseUrl(int langId) {
		Lang lang = Utils.getLangFromId(context, langId);
		String langCode = lang.getCode();
		String baseUrl = lang.isNewNWT() ? introBaseUrlNew : introBaseUrl;
		return baseUrl.replace("%1", langCode);
	}

	public String getIntroFilename(int langId) {
		Lang lang = Utils.getLangFromId(context, langId);
		String langCode = lang.getCode();
		String introFilename = lang.isNewNWT() ? introFileNameNew : introFileName;
		return introFilename.replace("%1", langCode);
	}

	public Map<String, String> getIntroToc(int langId) {
		new Utils(context, langId);

		if (isIntroAvailable(langId)) {
			Map<String, String> toc = new LinkedHashMap<String, String>();

			Lang l = Utils.getLangFromId(context, langId);

			String content = Utils.getStringForFile(new File(getIntroTocBase(langId)));
			if (content == null || content.startsWith("Error"))
				return null;

			Document doc = Jsoup.parse(content);
			Element nav = doc.getElementsByTag("nav").first();
			Elements links = nav.getElementsByTag("a");
			// Counting works as in the appendix reader; here only anchors 136 through 156 (21
			// entries) survive for new-NWT languages.
			int i = 0;

			boolean isNewNWT = l.isNewNWT();

			for (Element a : links) {
				i++;
				// the new NWT package holds the intro entries in this range only
				if (isNewNWT && (i < 136 || i > 156)) {
					continue;
				}
				toc.put(a.html(), a.attr("href"));
			}

			return toc;
		} else {
			return null;
		}

	}

	public String getIntroTocBase(int langId) {
		Lang lang = Utils.getLangFromId(context, langId);
		String langCode = lang.getCode();
		String toc = lang.isNewNWT() ? introTocFileNew : introTocFile;
		return toc.replace("%1", langCode);
	}

	public String getIntroUrl(int langId) {
		Lang lang = Utils.getLangFromId(context, langId);
		String langCode = lang.getCode();
		String introUrl = lang.isNewNWT() ? context.getString(R.string.introUrlNew) : context.getString(R.string.introUrl);
		return introUrl.replace("%1", langCode);
	}

	public boolean isAppendAvailable(int langId) {
		if (!isAppendExists(langId)) {
			return false;
		} else {
			Lang lang = Utils.getLangFromId(context, langId);
			String langCode = lang.getCode();
			String appendZipFileStub = lang.isNewNWT() ? introFileNameNew : appendFileName;
			String appendZipFile = appendZipFileStub.replace("%1", langCode);
			// The existence of the package under FloatingBible is what separates "available" from
			// a language that merely offers an appendix according to isAppendExists.
			return new File(Environment.getExternalStorageDirectory() + "/FloatingBible/" + appendZipFile).exists();
		}
	}

	public boolean isAppendExists(int langId) {
		Lang lang = Utils.getLangFromId(context, langId);
		// A language id that resolves to no Lang counts as having no appendix instead of failing.
		return lang == null ? false : lang.isAppendix();
	}

	public boolean isDailyTextAvailable(int langId) {
		// Builds the same name as getDailyTextFileName(String) inline, so the two must change
		// together.
		String dailyTextFilename = "es" + (Calendar.getInstance().get(Calendar.YEAR) - 1900) % 100 + "_" + Utils.getLangFromId(context, langId).getCode();
		return new File(Environment.getExternalStorageDirectory() + "/FloatingBible/" + dailyTextFilename).exists();
	}

	public boolean isIntroAvailable(int langId) {
		if (!isIntroExists(langId)) {
			return false;
		} else {
			String introFilename = getIntroFilename(langId);
			// getIntroFilename already applies the new-NWT choice, so for those languages this
			// checks for the nwt package directory.
			return new File(Environment.getExternalStorageDirectory() + "/FloatingBible/" + introFilename).exists();
		}
	}

	public boolean isIntroExists(int langId) {
		Lang lang = Utils.getLangFromId(context, langId);
		return lang == null ? false : lang.isIntro();
	}
}
