/*
 * Holds one monograph subsection of a drug and derives a plain-text form of its HTML, computed on
 * first request and cached until setMonograph replaces the HTML.
 */
package com.torleno.druginfonative.db;

import java.io.Serializable;

public class DrugDetail implements Serializable {

	static final String LINE_SEPARATOR = ";  ";
	
	long id;
	long sectionId;
	long subsectionId;
	String sectionName;
	String subsectionName;
	String monograph;
	String monographText;
	
	public void setId(long id) {
		this.id = id;
	}
	public long getId() {
		return id;
	}
	public void setSectionId(long id) {
		this.sectionId = id;
	}
	public long getSectionId() {
		return sectionId;
	}
	public void setSubsectionId(long id) {
		this.subsectionId = id;
	}
	public long getSubsectionId() {
		return subsectionId;
	}
	public void setSectionName(String name) {
		this.sectionName = name;
	}
	public String getSectionName() {
		return sectionName;
	}
	public void setSubsectionName(String name) {
		this.subsectionName = name;
	}
	public String getSubsectionName() {
		return subsectionName;
	}
	public void setMonograph(String monograph) {
		// Clears the cached text so the next getMonographText recomputes it from the new HTML.
		monographText = null;
		this.monograph = monograph;
	}
	public String getMonograph() {
		return monograph;
	}
	public String getMonographText() {
		if (monographText == null) {
			monographText = stripHtml(monograph);
		}
		return monographText;
	}
	
	/**
	 * The '<' itself is stored in tag, so a tag reads like "<br" or "</b" when its '>' arrives.
	 * Markup is dropped, and a separator is added after matching tags, never twice in a row and
	 * never at the end. Example: "<b>Dose</b>Take 1<br>" gives "Dose;  Take 1". Text after an
	 * unclosed '<' is lost.
	 */
	String stripHtml(String html) {
		StringBuilder sb = new StringBuilder();
		StringBuilder tag = new StringBuilder();
		boolean inTag = false;
		int len = html.length();
		char curChar;
		for (int i=0; i<len; ++i) {
			curChar = html.charAt(i);
			if (curChar == '<') {
				tag = new StringBuilder();
				inTag = true;
			} else if (curChar == '>') {
				if (isLineTerminator(tag.toString().toLowerCase())) {
					if (!sb.toString().endsWith(LINE_SEPARATOR)) {
						sb.append(LINE_SEPARATOR);
					}
				}
				inTag = false;
				continue;
			}
			if (!inTag) {
				sb.append(curChar);
			} else {
				tag.append(curChar);
			}
		}
		String result = sb.toString();
		if (result.endsWith(LINE_SEPARATOR)) {
			sb.delete(sb.length() - LINE_SEPARATOR.length(), sb.length());
		}
		return sb.toString();
	}
	
	// select line terminators
	boolean isLineTerminator(String tag) {
		// Tags are compared after lower-casing, so "<BR>" matches but "<br />" does not.
		return (tag.equals("</b")
				|| tag.equals("<br")
				|| tag.equals("</li")
				|| tag.equals("<br/")
				);
	}
	
}
