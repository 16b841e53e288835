package com.evbelia.floatingbible.fullbible;

/**
 * A bookmarked chapter or verse. The book is its index in the language's book list; toString()
 * is the form stored in the "Bookmarks" preference set, and fromString reads it back.
 */
public class Bookmark {
	public final int	bookNum;
	public final int	chapter;
	public final int	verse;

	public Bookmark(int bookNum, int chapter) {
		this(bookNum, chapter, 0);
	}

	public Bookmark(int bookNum, int chapter, int verse) {
		this.bookNum = bookNum;
		this.chapter = chapter;
		this.verse = verse;
	}

	public static Bookmark fromString(String stored) {
		String[] parts = stored.split(":");
		return new Bookmark(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
				parts.length > 2 ? Integer.parseInt(parts[2]) : 0);
	}

	@Override
	public String toString() {
		return bookNum + ":" + chapter + (verse > 0 ? ":" + verse : "");
	}
}
