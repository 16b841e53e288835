package com.evbelia.floatingbible.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.evbelia.floatingbible.R;
import com.evbelia.floatingbible.fullbible.FullBibleActivity;
import com.evbelia.floatingbible.model.Lang;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Utils {

    private static String bibleFileName = "bi12_%1.epub";

    private static String bibleFileNameNew = "nwt_%1.epub";

    // Matches references like "1 John 3:16, 18-20; 4:7"
    private final Pattern pattern = Pattern.compile("((?:\\d\\.?)?)\\s?([\\w\u00C0-\u00FA]\\p{L}{1,})\\.?\\s*(\\d{1,3})(?::\\s?(\\d{1,3}))((?:(?:,\\s?|-\\s?)\\d{1,3})*)(?:\\s?;\\s?(\\d{1,3})(?::\\s?(\\d{1,3}))((?:(?:,\\s?|-\\s?)\\d{1,3})*))*");

    private static List<String> availableLangs;

    private final Context context;

    private int currentLang;

    private Map<String, String> epubBooks;

    private HashMap<Integer, HashMap<Integer, String>> audioList;

    private Map<String, Integer> books = new LinkedHashMap<>();

    private static HashMap<Integer, Boolean> cachedIsEpub = new HashMap<>();

    public Utils(final Context context, final int currentLang) {
        super();
        this.context = context;
        this.currentLang = currentLang;
        this.initBooks(currentLang);
    }

    public static boolean checkInstallation(final Context context, final int currentLang,
                                            final int dataVersion) {
        return checkInstallation(context, currentLang, isEpubMode(currentLang, dataVersion),
                                 dataVersion);
    }

    public static boolean containAll(final String needle, final String haystack) {
        final String[] check = needle.split("(?<=.)");
        for (final String c : check) {
            if (!haystack.toLowerCase().contains(c)) {
                return false;
            }
        }
        return true;
    }

    // Case-insensitive Levenshtein edit distance
    public static int distance(String str1, String str2) {
        str1 = str1.toLowerCase();
        str2 = str2.toLowerCase();
        final int[] costs = new int[str2.length() + 1];
        for (int i = 0; i < costs.length; i++) {
            costs[i] = i;
        }

        for (int i = 1; i <= str1.length(); i++) {
            costs[0] = i;
            int nw = i - 1;
            for (int j = 1; j <= str2.length(); j++) {
                final int cj = Math.min(
                                    1 + Math.min(costs[j], costs[j - 1]),
                                    str1.charAt(i - 1) == str2.charAt(j - 1) ? nw : nw + 1);
                nw = costs[j];
                costs[j] = cj;
            }
        }

        return costs[str2.length()];
    }

    public static List<String> filterAvailableLanguages(Context context) {
        int currentDataVersion = context.getResources().getInteger(R.integer.data_version);
        final ArrayList<Lang> langs = Utils.getLangs(context);
        availableLangs = new ArrayList<>();
        for (final Lang cur : langs) {
            if (checkInstallation(context, cur.getId(),
                                  isEpubMode(cur.getId(), currentDataVersion), currentDataVersion)) {
                availableLangs.add(cur.getText());
            }
        }
        return availableLangs;
    }

    private static String getBibleFileName(final Lang lang) {
        if (lang.isNewNWT()) {
            return bibleFileNameNew.replace("%1", lang.getCode());
        } else {
            return bibleFileName.replace("%1", lang.getCode());
        }
    }

    public static int getCurrentSelectedPosition(Context context, int selectedValue) {
        availableLangs = Utils.filterAvailableLanguages(context);
        final ArrayList<Lang> langs = Utils.getLangs(context);
        String selectedLang = "";
        for (int i = 0; i < langs.size(); i++) {
            if (langs.get(i).getId() == selectedValue) {
                selectedLang = langs.get(i).getText();
                break;
            }
        }
        for (int i = 0; i < availableLangs.size(); i++) {
            if (availableLangs.get(i).equals(selectedLang)) {
                return i;
            }
        }
        return 0;
    }

    public static int getIdOfLangIndex(Context context, int selectedIndex) {
        return getLangIdFromString(context, getLangArray(context)[selectedIndex]);
    }

    public static int getIndexOfLangId(Context context, int langID) {
        final String[] langs = getLangArray(context);
        for (int i = 0; i < langs.length; i++) {
            if (getLangIdFromString(context, langs[i]) == langID) {
                return i;
            }
        }
        return -1;
    }

    public static String getJWLangFromInt(final Context context, final int langId) {
        for (final Lang lang : Utils.getLangs(context)) {
            if (lang.getId() == langId) {
                return lang.getCode();
            }
        }
        return "-1";
    }

    public static String[] getLangArray(final Context context) {
        final ArrayList<Lang> langs = Utils.getLangs(context);
        final String[] arr = new String[langs.size()];

        Collections.sort(langs, new Comparator<Lang>() {
            @Override
            public int compare(Lang lhs, Lang rhs) {
                return lhs.getText().compareTo(rhs.getText());
            }
        });

        for (int i = 0; i < langs.size(); i++) {
            arr[i] = langs.get(i).getText();
        }
        return arr;
    }

    public static Lang getLangFromId(final Context context, final int id) {
        final ArrayList<Lang> langs = Utils.getLangs(context);
        if (langs == null) {
            return null;
        }
        for (final Lang lang : langs) {
            if (lang.getId() == id) {
                return lang;
            }
        }
        return null;
    }

    public static int getLangIdFromString(final Context context, final String langText) {
        for (final Lang lang : Utils.getLangs(context)) {
            if (lang.getText().equals(langText)) {
                return lang.getId();
            }
        }
        return 1;
    }

    public static String getLangStringFromId(final Context context, final int id) {
        for (final Lang lang : Utils.getLangs(context)) {
            if (lang.getId() == id) {
                return lang.getText();
            }
        }
        return "";
    }

    public static ArrayList<Lang> getLangs(final Context context) {
        final SharedPreferences settings = context
                                             .getSharedPreferences(FullBibleActivity.PREFS_FLOATINGBIBLE, Context.MODE_PRIVATE);
        final Gson gson = new Gson();
        return gson.fromJson(settings.getString("LANGS", ""),
                             new TypeToken<ArrayList<Lang>>() {
                             }.getType());
    }

    public static String getStringForFile(final File file) {
        final Date start = new Date();
        Log.d("TIMERS", "getStringForFile : " + start);
        try {
            final BufferedReader br = new BufferedReader(new InputStreamReader(
                                          new FileInputStream(file)));
            String line = "";
            String content = "";
            while ((line = br.readLine()) != null) {
                content += line;
            }
            br.close();

            Log.d("TIMERS", "getStringForFile end :" + (new Date().getTime() - start.getTime()) + "ms");
            return content;
        } catch (final IOException e) {
            Log.d("getStringForFile", e.getMessage());
            return "Error " + e.getMessage();
        }
    }

    private void initBooks(final int langId) {
        books.clear();
        final Gson gson = new Gson();

        final String jsonString = FullBibleActivity.settings.getString("LANG_" + langId,
                                  "");
        if (jsonString.length() == 0) {
            return;
        }
        final LinkedHashMap<String, Integer> books2 = gson.fromJson(jsonString,
                new TypeToken<LinkedHashMap<String, Integer>>() {
                }.getType());
        books = new LinkedHashMap<>();
        epubBooks = new LinkedHashMap<>();
        System.out.println("lang :" + langId);
        for (final String book : books2.keySet()) {
            // Keys of the form "book|epubFile" carry the epub file name
            if (book.contains("|")) {
                final String[] bookEpub = book.split("\\|");
                books.put(bookEpub[0], books2.get(book));
                epubBooks.put(bookEpub[0], bookEpub[1]);
            } else {
                books.put(book, books2.get(book));
            }
        }
        currentLang = langId;
    }

    public static boolean isEpubMode(int langId, int dataVersion) {
        if (!cachedIsEpub.containsKey(langId) || cachedIsEpub.get(langId)) {
            boolean isNonEpub = new File(Environment.getExternalStorageDirectory()
                                         + "/FloatingBible/lang_" + langId + "_"
                                         + dataVersion + "/bible/b17c10.html").exists() || new File(
                                            Environment.getExternalStorageDirectory()
                                            + "/FloatingBible/lang_" + langId + "_" + dataVersion
                                            + "/bible/b27c22.html").exists();
            Log.d("Utils", "isEpubMode = " + !isNonEpub);
            cachedIsEpub.put(langId, !isNonEpub);
        }
        return cachedIsEpub.get(langId);
    }

    public static boolean isNewNwt(final Lang lang) {
        return lang.isNewNWT();
    }

    public static String normalize(final String input, boolean butNotSpace) {
        String normalized = input.toLowerCase();
        if (butNotSpace) {
            normalized = normalized.replace(" ", "-");
        }
        normalized = normalized.replace("\u00B7", "");
        normalized = normalized.replace("\u2032", "");
        normalized = normalized.replace("\u0301", "");

        normalized = normalized.replace("\u00E1", "a");
        normalized = normalized.replace("a\u0301", "a");
        normalized = normalized.replace("\u00E4", "a");
        normalized = normalized.replace("a\u0308", "a");
        normalized = normalized.replace("\u00E2", "a");
        normalized = normalized.replace("\u00E3", "a");
        normalized = normalized.replace("\u1EA1", "a");

        normalized = normalized.replace("\u00E9", "e");
        normalized = normalized.replace("e\u0301", "e");
        normalized = normalized.replace("e\u0301", "e");
        normalized = normalized.replace("\u00E8", "e");
        normalized = normalized.replace("\u00EB", "e");
        normalized = normalized.replace("\u00EA", "e");
        normalized = normalized.replace("\u1EB9", "e");

        normalized = normalized.replace("\u00ED", "i");
        normalized = normalized.replace("\u0131\u0301", "i");
        normalized = normalized.replace("\u0131\u0131 \u0301", "i");
        normalized = normalized.replace("\u00EF", "i");
        normalized = normalized.replace("\u00EE", "i");
        normalized = normalized.replace("\u1ECB", "i");

        normalized = normalized.replace("\u00F3", "o");
        normalized = normalized.replace("o\u0301", "o");
        normalized = normalized.replace("\u00F6", "o");
        normalized = normalized.replace("o\u0308", "o");
        normalized = normalized.replace("\u00F4", "o");
        normalized = normalized.replace("\u00F5", "o");
        normalized = normalized.replace("\u1ECD", "o");

        normalized = normalized.replace("\u00FA", "u");
        normalized = normalized.replace("u\u0301", "u");
        normalized = normalized.replace("\u00FC", "u");
        normalized = normalized.replace("\u00FC", "u");
        normalized = normalized.replace("u \u0308", "u");
        normalized = normalized.replace("\u00FB", "u");

        normalized = normalized.replace("\u00E7", "c");

        normalized = normalized.replace("\u1EF5", "y");
        normalized = normalized.replace("spru\u0308che", "spruche");
        return normalized;
    }

    public static String normalizeBook(final String name) {
        return normalize(name, true);
    }

    public String getAudioUrl(final Context context, final String bookName, final int row) {
        if (audioList == null || audioList.isEmpty()) {
            audioList = new HashMap<>();
            SharedPreferences settings = context.getSharedPreferences(
                                               FullBibleActivity.PREFS_FLOATINGBIBLE, Context.MODE_PRIVATE);
            String str = settings.getString("AUDIO_LIST_"
                                              + getJWLangFromInt(context, currentLang),
                                              null);
            if (str == null) {
                Log.d("AUDIO", "getAudioUrl str : null");
                return null;
            }
            // Each line: lang|book|chapter|url
            String[] lignes = str.split("\\n");
            if (lignes != null && lignes.length > 0) {
                for (int i = 0; i < lignes.length; i++) {
                    String[] champs = lignes[i].split("\\|");
                    if (champs[0].equals(getJWLangFromInt(context, currentLang))) {
                        if (audioList.get(Integer.parseInt(champs[1])) == null) {
                            audioList.put(Integer.parseInt(champs[1]), new HashMap<Integer, String>());
                        }
                        audioList.get(Integer.parseInt(champs[1])).put(Integer.parseInt(champs[2]), champs[3]);
                    }
                }
            }
        }
        if (audioList != null && audioList.get(getBookNum(bookName) + 1) != null) {
            Log.d("AUDIO", "getAudioUrl : " +  audioList.get(getBookNum(bookName) + 1).get(row + 1));
            return audioList.get(getBookNum(bookName) + 1).get(row + 1);
        }
        Log.d("AUDIO", "getAudioUrl : null");
        return null;
    }

    public String getBaseUrl() {
        final int dataVersion = context.getResources().getInteger(R.integer.data_version);
        if (isEpubMode(currentLang, dataVersion)) {
            return Environment.getExternalStorageDirectory()
                   + "/FloatingBible/"
                   + getBibleFileName(context, currentLang).replace(".epub", "")
                   + "/OEBPS/";
        } else {
            return Environment.getExternalStorageDirectory()
                   + "/FloatingBible/lang_" + currentLang + "_"
                   + dataVersion + "/bible/";
        }
    }

    public String getBibleUrl(final Context context, final Lang lang) {
        if (lang.isNewNWT()) {
            return context.getString(R.string.bibleUrlNew).replace("%1",
                    lang.getCode());
        } else {
            return context.getString(R.string.bibleUrl).replace("%1",
                    lang.getCode());
        }
    }

    public String getBook(final int bookIndex) {
        if (bookIndex < books.size() && bookIndex >= 0) {
            final String[] booksS = books.keySet().toArray(
                                        new String[books.keySet().size()]);
            return booksS[bookIndex];
        } else {
            if (books.size() > 0) {
                final String[] booksS = books.keySet().toArray(
                                            new String[books.keySet().size()]);
                return booksS[0];
            }
            return "";
        }
    }

    public int getBookChap(final String book) {
        return books.get(book) != null ? books.get(book) : 0;
    }

    public int getBookNum(String book) {
        book = book.replace("-", " ");
        int i = 0;
        for (final String books_str : books.keySet()) {
            if (books_str.replace("-", " ").equals(book)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    public Map<String, Integer> getBooks() {
        return this.books;
    }

    public String getDailyTextUrl(final Context context, final String langCode) {
        return context.getString(R.string.dailyTextUrl)
               .replace("%1", EpubUtils.getDailyTextFileName())
               .replace("%2", langCode);
    }

    public String getFileForReference(final Reference reference) {
        return getFileForReference(isEpubMode(currentLang, context.getResources().getInteger(R.integer.data_version)), reference);
    }

    public Reference getReference(final String ref) {
        if (ref == null) {
            return null;
        }

        String book = "";
        int chapter = 1;
        final List<Integer> verses = new ArrayList<>();

        int count = 0;
        final Matcher matcher = pattern.matcher(ref);
        if (matcher.find()) {
            count = matcher.groupCount();
            if (count > 0 && matcher.group(1) != null) {
                book = matcher.group(1) + " ";
            } else {
                book = "";
            }
            if (count > 1 && matcher.group(2) != null) {
                book += matcher.group(2).trim();
            }
            if (count > 2) {
                chapter = Integer
                          .parseInt(matcher.group(3) == null ? "1"
                                    : matcher.group(3));
            }
            if (count > 3) {
                verses.add(Integer
                           .parseInt(matcher.group(4) == null ? "1"
                                     : matcher.group(4)));
            }

            if (count > 4) {
                // Expand verse lists such as ",3-5,7"
                final String strAllVerses = matcher.group(5);
                final String[] allVerses = strAllVerses.replaceAll(" ", "").split(
                                               "((?<=[-,])|(?=[-,]))");
                for (int i = 0; i < allVerses.length; i++) {
                    if (allVerses[i].equals("-")) {
                        for (int j = verses.get(verses.size() - 1) + 1; j <= Integer
                                .parseInt(allVerses[i + 1]); j++) {
                            verses.add(j);
                        }
                        i++;
                    } else if (allVerses[i].equals(",")) {
                        i++;
                        verses.add(Integer.parseInt(allVerses[i]));
                    }
                }
            }
        }
        if (book.length() > 1) {
            book = getBook(book);
            if (book.length() > 0 && chapter > 0 && verses.size() > 0) {
                Log.d("GETBOOK", ref + " --> OK");
                return new Reference(currentLang, book, chapter, verses);
            } else {
                Log.d("GETBOOK", ref + " --> Not OK");
            }
        } else {
            Log.d("GETBOOK", ref + " --> Not found");
        }
        return null;
    }

    public List<Reference> getReferences(String ref) {
        final List<Reference> refs = new ArrayList<>();
        final Matcher matcher = pattern.matcher(ref);

        while (matcher.find()) {
            if (isBibleReference(matcher.group())) {
                Reference reference = getReference(matcher.group());
                if (reference != null) {
                    refs.add(reference);
                    if (matcher.group().contains(";")) {
                        String[] refMultiples = matcher.group().split(";");
                        for (int i = 1; i < refMultiples.length; i++) {
                            refMultiples[i] = reference.book + " " + refMultiples[i];
                            Reference ref2 = getReference(refMultiples[i]);
                            if (ref2 != null) {
                                refs.add(ref2);
                            }
                        }
                    }
                }
            }
        }
        return refs;
    }

    public String getStringForBookAndChap(final Reference reference, final int dataVersion) {
        final Date start = new Date();
        if (isEpubMode(currentLang, dataVersion)) {
            String path = Environment.getExternalStorageDirectory()
                          + "/FloatingBible/"
                          + getBibleFileName(context, currentLang).replace(".epub", "")
                          + "/OEBPS/" + getFileForReference(true, reference);
            File file = new File(path);
            String myString = Utils.getStringForFile(file);
            // Rewrite epub markup into verse spans with ids of the form v<book><chapter><verse>
            myString = myString
                       .replaceAll("<body>", "<body><div id=\"bibleText\">")
                       .replaceAll("</body>", "</div></body>")
                       .replaceAll("<span id=\"chapter\\d+\"></span>", "")
                       .replaceAll("<span id=\"pos\\d+\"></span>", "").replaceAll(
                           "<span id=\"(chapter\\d+_verse\\d+)\"></span>(.*?)(?=(<span id=\"chapter|<div|<aside|</body))",
                           "<span id=\"$1\">$2</span>").replaceAll(
                           "<a id=\"(chapter\\d+_verse\\d+)\"></a>",
                           "</span><span id=\"$1\">").
                       replaceAll(
                           "chapter(\\d{3})_",
                           "v" + (getBookNum(reference.book) + (isOnlyGreek() ? 40 : 1)) + "$1_")
                       .replaceAll(
                           "chapter(\\d{2})_",
                           "v" + (getBookNum(reference.book) + (isOnlyGreek() ? 40 : 1)) + "0$1_")
                       .replaceAll(
                           "chapter(\\d)_",
                           "v" + (getBookNum(reference.book) + (isOnlyGreek() ? 40 : 1)) + "00$1_")
                       .replaceAll("_verse(\\d{3})", "$1")
                       .replaceAll("_verse(\\d{2})", "0$1")
                       .replaceAll("_verse(\\d{1})", "00$1")
                       .replaceAll("<span id=\"v", "<span class=\"verse\" id=\"v");
            Log.d("TIMERS", "getStringForBookAndChap end :" + (new Date().getTime() - start.getTime()) + "ms");
            return myString;
        } else {
            String path = Environment.getExternalStorageDirectory()
                          + "/FloatingBible/lang_" + currentLang + "_"
                          + dataVersion + "/bible/" + getFileForReference(false, reference);
            File file = new File(path);
            return Utils.getStringForFile(file);
        }
    }

    public int getVerseNumber(final String htmlBibleContent) {
        final Document doc = Jsoup.parse(htmlBibleContent);
        final Elements texts = doc.getElementsByAttributeValue("class", "verse");
        if (texts != null) {
            return texts.size();
        } else {
            return -1;
        }
    }

    public int getVerseNumberFromReference(final Reference reference) {
        final String text = getStringForBookAndChap(reference, context.getResources().getInteger(R.integer.data_version));
        final Document doc = Jsoup.parse(text);
        final Elements texts = doc.getElementsByAttributeValue("class", "verse");
        if (texts != null) {
            return texts.size();
        } else {
            return -1;
        }
    }

    public String handleSendText(final String extraText, final int currentDataVersion) {
        boolean multiple = false;
        if (extraText.contains(";")) {
            multiple = true;
        }
        final Reference reference = getReference(extraText);
        if (reference != null) {
            String finalString = openFileAndFind(reference, currentDataVersion);
            if (multiple) {
                String[] refMultiples = extraText.split(";");
                for (int i = 1; i < refMultiples.length; i++) {
                    refMultiples[i] = reference.book + " " + refMultiples[i];
                    Reference ref2 = getReference(refMultiples[i]);
                    if (ref2 != null) {
                        finalString += "\n\n" + ref2.toString() + " " + openFileAndFind(ref2, currentDataVersion);
                    }
                }
            }
            return finalString;
        } else {
            return "";
        }
    }
    
    public List<String[]> handleSendTextMultiple(String extraText, int currentDataVersion) {
        List<String[]> results = new ArrayList<>();
        final List<Reference> refs = getReferences(extraText);
        for (Reference ref : refs) {
            String versets = openFileAndFind(ref, currentDataVersion);
            if (versets != null && !versets.startsWith("Error")) {
                results.add(new String[]{ref.verseId, versets});

            }
        }
        return results;
    }

    public boolean isAudioAvailable(final Context context) {
        SharedPreferences settings = context.getSharedPreferences(
                                           FullBibleActivity.PREFS_FLOATINGBIBLE, Context.MODE_PRIVATE);
        final String lang = getJWLangFromInt(context, currentLang);
        String str = settings.getString("AUDIO_LIST_" + lang, null);
        boolean isOnline = ((FullBibleActivity)context).isOnline();
        if (isOnline == false) {
            Toast.makeText(context, R.string.audio_need_internet_connection, Toast.LENGTH_SHORT).show();
            return false;
        }
        final long lastUpdate = settings.getLong("LAST_AUDIO_LIST_CHECK_" + lang, 0);
        // Refresh the audio list daily when missing, weekly otherwise
        long delay = 24 * 3600 * 1000;
        if (str != null) {
            delay = 7 * 24 * 3600 * 1000;
        }
        if ((new Date().getTime()) - lastUpdate > delay) {
            new AudioListDownloader() {
                @Override
                protected void onPostExecute(String result) {
                    if (result == null) {
                        Log.d("AUDIO", "second try download");
                        new AudioListDownloader() {
                            @Override
                            protected void onPostExecute(String result) {
                                settings.edit().putLong("LAST_AUDIO_LIST_CHECK_" + lang, new Date().getTime()).apply();
                                settings.edit().putString("AUDIO_LIST_" + lang, result).commit();
                                ((FullBibleActivity)context).createAudioPlayer();

                            }
                        }.execute(lang);
                    } else {
                        settings.edit().putLong("LAST_AUDIO_LIST_CHECK_" + lang, new Date().getTime()).apply();
                        settings.edit().putString("AUDIO_LIST_" + lang, result).commit();
                        ((FullBibleActivity)context).createAudioPlayer();
                    }
                }
            }.execute(lang);
        }

        if (str != null) {
            String[] lignes = str.split("\\n");
            if (lignes != null && lignes.length > 0) {
                for (int i = 0; i < lignes.length; i++) {
                    String[] champs = lignes[i].split("\\|");
                    if (champs[0].equals(getJWLangFromInt(context, currentLang))) {
                        Log.d("AUDIO", "isAudioAvailable : true");
                        return true;
                    }
                }
            }
        }
        Toast.makeText(context, R.string.no_audio_files, Toast.LENGTH_SHORT).show();
        Log.d("AUDIO", "isAudioAvailable : false");
        return false;
    }

    public boolean isBibleReference(final String query) {
        return getReference(query) != null;
    }

    public boolean isOnlyGreek() {
        return this.getBooks().size() < 66;
    }

    public String normalizeBookKorean(String in) {
        return in.replace("F\u00EB!", "\uCC3D\uC138\uAE30") .replace("fX\u0160", "\uCD9C\uC560\uAD7D\uAE30") .replace("\u00D4\u00B4!", "\uB808\uC704\uAE30") .replace("W!!", "\uBBFC\uC218\uAE30") .replace("!\u00E8", "\uC2E0\uBA85\uAE30") .replace("~B!K ", "\uC5EC\uD638\uC218\uC544") .replace("\u00CC\u00CC", "\uC0AC\uC0AC\uAE30") .replace("\u00F5!", "\uB8FB\uAE30") .replace("\u00CCBz\u00D5", "\uC0AC\uBB34\uC5D8\uC0C1") .replace("\u00CCBz!", "\uC0AC\uBB34\uC5D8\uD558") .replace("\u201A\u0153!\u00D5", "\uC5F4\uC655\uAE30\uC0C1") .replace("\u201A\u0153!!", "\uC5F4\uC655\uAE30\uD558") .replace("\"H!\u00D5", "\uC5ED\uB300\uAE30\uC0C1") .replace("\"H!!", "\uC5ED\uB300\uAE30\uD558") .replace("w# \u0301", "\uC5D0\uC2A4\uB77C") .replace("(5U^", "\uB290\uD5E4\uBBF8\uC57C") .replace("w#O", "\uC5D0\uC2A4\uB354") .replace("_!", "\uC6A5\uAE30") .replace("\u00FE", "\uC2DC\uD3B8") .replace("\u00D8j", "\uC7A0\uC5B8") .replace("a^\u00E1", "\uC804\uB3C4\uC11C") .replace("\u00F8a;\u00C5!\u00BE", "\uC194\uB85C\uBAAC\uC758 \uB178\uB798") .replace("\u00C6\u00CC^", "\uC774\uC0AC\uC57C") .replace("\u0160\u00D4U^", "\uC608\uB808\uBBF8\uC57C") .replace("\u0160\u00D4U^ X#", "\uC608\uB808\uBBF8\uC57C \uC560\uAC00") .replace("w##", "\uC5D0\uC2A4\uAC94") .replace("92z", "\uB2E4\uB2C8\uC5D8") .replace("B\u00EBK", "\uD638\uC138\uC544") .replace("\u00A0z", "\uC694\uC5D8") .replace("K8#", "\uC544\uBAA8\uC2A4") .replace("\u0152_!", "\uC624\uBC14\uB31C") .replace("\u00A0\u00DB", "\uC694\uB098") .replace("U#", "\uBBF8\uAC00") .replace("\u00DBX", "\uB098\uD6D4") .replace("!`p", "\uD558\uBC15\uAD6D") .replace("#_\u00F2", "\uC2A4\uBC14\uB0D0") .replace("\"$", "\uD559\uAC1C") .replace("##\u00C7", "\uC2A4\uAC00\uB7B4") .replace("!\u00B4!", "\uB9D0\uB77C\uAE30") .replace("\u00B7\u0160\u00C2", "\uB9C8\uD0DC\uBCF5\uC74C") .replace("#\u0160\u00C2", "\uB9C8\uAC00\uBCF5\uC74C") .replace("\u0002\u0002", "\uB9C8\uAC00\uBCF5\uC74C") .replace("!#\u0160\u00C2", "\uB204\uAC00\uBCF5\uC74C") .replace("\u00A0!\u0160\u00C2", "\uC694\uD55C\uBCF5\uC74C") .replace("\u00A0!", "\uC694\uD55C\uBCF5\uC74C") .replace("\u00CC^-a", "\uC0AC\uB3C4\uD589\uC804") .replace("a\"\u00E1", "\uB85C\uB9C8\uC11C") .replace("1\u02DD^ a\u00E1", "\uACE0\uB9B0\uB3C4 \uC804\uC11C") .replace("1\u02DD^ T\u00E1", "\uACE0\uB9B0\uB3C4 \uD6C4\uC11C") .replace("\u02D8\u00B4\u201AK\u00E1", "\uAC08\uB77C\uB514\uC544\uC11C") .replace("w}\u00F5\u00E1", "\uC5D0\uBCA0\uC18C\uC11C") .replace("\u00A6&\u2030\u00E1", "\uBE4C\uB9BD\uBCF4\uC11C") .replace("]ax\u00E1", "\uACE8\uB85C\uC0C8\uC11C") .replace("Y\u00CFa2# a\u00E1", "\uB370\uC0B4\uB85C\uB2C8\uAC00 \uC804\uC11C") .replace("Y\u00CFa2# T\u00E1", "\uB370\uC0B4\uB85C\uB2C8\uAC00 \uD6C4\uC11C") .replace("\u201A8Y a\u00E1", "\uB514\uBAA8\uB370 \uC804\uC11C") .replace("\u201A8Y T\u00E1", "\uB514\uBAA8\uB370 \uD6C4\uC11C") .replace("\u201A^\u00E1", "\uB514\uB3C4\uC11C") .replace("\u00A6\u00D4;\u00E1", "\uBE4C\uB808\uBAAC\uC11C") .replace("m\u00A0\u02DA\u00E1", "\uD788\uBE0C\uB9AC\uC11C") .replace("^1\u2030\u00E1", "\uC57C\uACE0\uBCF4\uC11C") .replace("}ya a\u00E1", "\uBCA0\uB4DC\uB85C \uC804\uC11C") .replace("}ya T\u00E1", "\uBCA0\uB4DC\uB85C \uD6C4\uC11C") .replace("\u00A0! 1\u00E1", "\uC694\uD55C 1\uC11C") .replace("\u00A0! 2\u00E1", "\uC694\uD55C 2\uC11C") .replace("\u00A0! 3\u00E1", "\uC694\uD55C 3\uC11C") .replace("\u00B99\u00E1", "\uC720\uB2E4\uC11C") .replace("0\u0005\u00E5", "\uC694\uD55C \uACC4\uC2DC\uB85D");
    }

    public String openFileAndFind(final Reference reference, final int dataVersionFloatingBible) {
        final String text = getStringForBookAndChap(reference, dataVersionFloatingBible);
        if (text.startsWith("Error")) {
            return text;
        }
        final Document doc = Jsoup.parse(text.replaceAll("<p.*?>", "").replaceAll("</p>", " "));
        String finalText = "";
        for (final Integer verseNumber : reference.verses) {
            int verseNum = 1 + getBookNum(reference.book);
            if (isOnlyGreek()) {
                verseNum += 39;
            }
            final Element verse = doc
                                  .getElementById("v" + verseNum + String.format("%03d", reference.chapter) + String.format("%03d",
                                          verseNumber));
            if (verse != null) {
                if (finalText.length() > 0) {
                    finalText += " ";
                }
                finalText += verse.text().replaceAll("\\+", "").replaceAll("\u00A0", " ");
                // Append following sibling paragraphs until the next verse or div
                Element nextVerse = verse.parent();
                while (nextVerse != null && nextVerse.nextElementSibling() != null && !nextVerse.nextElementSibling().tagName().equals("div") && !nextVerse.nextElementSibling().html().contains("class=\"verse")) {
                    nextVerse = nextVerse.nextElementSibling();
                    if (finalText.length() > 0) {
                        finalText += " ";
                    }
                    finalText += nextVerse.text().replaceAll("\\+", "").replaceAll("\u00A0", " ");
                }
            }
        }
        final String finalText2 = finalText.replaceAll("(.*?)(\\D)(\\d)(.*?)", "$1$2 $3$4");
        if (finalText2.length() > 0) {
            return finalText2;
        } else {
            return "Error can't extract verses from file.";
        }
    }

    public void processBibleEpub(final int currentDataVersion, final String epubFileName) {
        String zipFile = "";
        try {
            zipFile = new File(Environment.getExternalStorageDirectory(),
                               "FloatingBible/" + epubFileName).getCanonicalPath();

            final String location = new File(Environment
                                             .getExternalStorageDirectory(), "FloatingBible")
                                    .getAbsolutePath()
                                    + "/" + epubFileName.replace(".epub", "");

            final Decompress d = new Decompress(zipFile, location);
            d.unzip();
            final File file = new File(Environment.getExternalStorageDirectory(),
                                       "FloatingBible/" + epubFileName);
            file.delete();
        } catch (final IOException e2) {
        }
    }

    public static boolean checkInstallation(final Context context, int currentLang,
                                            boolean isNewVersion, int currentDataVersion) {
        File file = new File(Environment.getExternalStorageDirectory()
                             + "/FloatingBible/.nomedia");
        if (!file.isFile()) {
            try {
                file.getParentFile().mkdirs();
                file.createNewFile();
            } catch (IOException e) {
                Log.e("FloatingBible", e.getMessage());
            }
        }
        if (isNewVersion) {
            return new File(Environment.getExternalStorageDirectory()
                            + "/FloatingBible/" + Utils.getBibleFileName(context, currentLang).replace(".epub", "")).isDirectory();
        } else {
            return new File(Environment.getExternalStorageDirectory()
                            + "/FloatingBible/lang_" + currentLang + "_"
                            + currentDataVersion + "/bible/b17c10.html").exists() || new File(
                       Environment.getExternalStorageDirectory()
                       + "/FloatingBible/lang_" + currentLang + "_"
                       + currentDataVersion + "/bible/b27c22.html").exists();
        }
    }

    public static String getBibleFileName(Context context, int currentLang) {
        return (new Utils(context, currentLang)).isOnlyGreek() ? getBibleFileName(Utils.getLangFromId(context, currentLang)).replace("bi12", "bi7") : getBibleFileName(
                   Utils.getLangFromId(context, currentLang));
    }

    public String getFileForReference(final boolean isEpubMode, final Reference reference) {
        if (isEpubMode) {
            final String epubFile = epubBooks.get(reference.book);
            return (reference.chapter > 1 ? epubFile + "-split" + reference.chapter : epubFile) + ".xhtml";
        } else {
            return "b" + (getBookNum(reference.book) + 1) + "c" + reference.chapter + ".html";
        }
    }

    public String getBook(String query) {
        query = query.trim().replace("-", " ");
        query = normalizeBook(query);
        if (query.length() < 2) {
            return "";
        }

        String output = "";
        if (query.startsWith("apocal") || query.startsWith("offb")) {
            return books.keySet().toArray(new String[1])[(books.keySet().size() - 1)];
        }
        if (query.startsWith("salm")) {
            return getBook(18);
        }

        if (query.equals("jo")) {
            if (currentLang == 5 || currentLang == 26 || currentLang == 59) {
                return getBook(17);
            }
        }

        for (final String book : books.keySet()) {
            String normalizedBook = normalizeBook(book);
            if (normalizedBook.equals(query) || normalizedBook.startsWith(query)) {
                return book;
            }
        }
        
        // Fall back to the closest book name sharing the first letter
        int distanceMin = 1000;
        for (final String book : books.keySet()) {
            if (query.startsWith(book.substring(0, 1).toLowerCase())) {
                int distance = distance(book, query);
                if (distance <= distanceMin && Utils.containAll(query, book)) {
                    distanceMin = distance;
                    output = book;
                }
            }
        }
        return output;

    }
}
