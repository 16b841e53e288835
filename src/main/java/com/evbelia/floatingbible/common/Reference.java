package com.evbelia.floatingbible.common;

import java.util.ArrayList;
import java.util.List;

/**
 * A Bible reference: book name, chapter and verse numbers in one language. verseId is the id of
 * its first verse in the chapter pages ("v" + book number + 3-digit chapter + 3-digit verse),
 * content the verse text once looked up.
 */
public class Reference {
	public String			book;
	public int				chapter;
	public List<Integer>	verses;
	public String			verseId;
	public String			content;

	public Reference(int lang, String book, int chapter, List<Integer> verses) {
		this.book = book;
		this.chapter = chapter;
		this.verses = verses;
		if (verses != null && !verses.isEmpty()) {
			Utils utils = new Utils(null, lang);
			verseId = "v" + (utils.getBookNum(book) + (utils.isOnlyGreek() ? 40 : 1))
					+ String.format("%03d%03d", chapter, verses.get(0));
		}
	}

	/**
	 * The inverse of verseId: the last six digits are chapter and verse, the rest the book number.
	 */
	public static Reference fromVerseId(int lang, String verseId) {
		String digits = verseId.replaceAll("\\D", "");
		int split = digits.length() - 6;
		Utils utils = new Utils(null, lang);
		String book = utils.getBook(Integer.parseInt(digits.substring(0, split)) - (utils.isOnlyGreek() ? 40 : 1));
		List<Integer> verses = new ArrayList<>();
		verses.add(Integer.parseInt(digits.substring(split + 3)));
		Reference reference = new Reference(lang, book, Integer.parseInt(digits.substring(split, split + 3)), verses);
		reference.verseId = verseId;
		return reference;
	}

	/**
	 * The readable reference, such as "John 3:16" or "Romans 5:1-3, 8".
	 */
	@Override
	public String toString() {
		String text = book + " " + chapter;
		if (verses == null || verses.isEmpty()) {
			return text;
		}
		text += ":";
		for (int i = 0; i < verses.size(); i++) {
			int end = i;
			while (end + 1 < verses.size() && verses.get(end + 1) == verses.get(end) + 1) {
				end++;
			}
			text += (i > 0 ? ", " : "") + verses.get(i) + (end > i ? "-" + verses.get(end) : "");
			i = end;
		}
		return text;
	}
}
