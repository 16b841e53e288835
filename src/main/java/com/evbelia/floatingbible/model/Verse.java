package com.evbelia.floatingbible.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A highlighted verse and its note. The first verse of a highlighted range has baseId -1, the
 * others hold the row id of that first verse.
 */
@Table(name = "Verses")
public class Verse extends Model {
	@Column(name = "keyChapter")
	public String	keyChapter;

	@Column(name = "verseid")
	public String	verseid;

	@Column(name = "color")
	public String	color;

	@Column(name = "text")
	public String	text;

	@Column(name = "baseId")
	public long		baseId;

	public Verse() {
		super();
	}

	public Verse(String keyChapter, String verseid, String color, String text, long baseId) {
		super();
		this.keyChapter = keyChapter;
		this.verseid = verseid;
		this.color = color;
		this.text = text;
		this.baseId = baseId;
	}
}
