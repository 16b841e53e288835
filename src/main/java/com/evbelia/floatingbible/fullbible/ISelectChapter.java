/*
 * Callbacks through which a navigation list reports chosen chapters, intro entries and appendix
 * entries.
 */
package com.evbelia.floatingbible.fullbible;

public interface ISelectChapter {
	void selectItem(String path, int position, boolean increment);

	void revealVerses(String book, int chapter);
	void selectIntroItem(int position);

	void selectAppendItem(int position);
}
