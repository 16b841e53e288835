package com.evbelia.floatingbible.model;

/**
 * A language of the language list; Gson fills it from the "LANGS" preference.
 */
public class Lang {
	private int		id;
	private String	code;
	private String	text;
	private boolean	newNWT;
	private boolean	intro;
	private boolean	appendix;

	public int getId() {
		return id;
	}

	public String getCode() {
		return code;
	}

	public String getText() {
		return text;
	}

	public boolean isNewNWT() {
		return newNWT;
	}

	public boolean isIntro() {
		return intro;
	}

	public boolean isAppendix() {
		return appendix;
	}
}
