/*
 * Mutable bean for one gift entry, filled through setters and read through getters.
 */
package com.nortavo.platform.model;

/**
 * 礼包
 */
public class ArticleItem {
	private int id;
	private String title;
	private String content;
	private String descr;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

	@Override
	public String toString() {
		// Only id and title appear in the string form; content and descr are left out.
		return "ArticleItem{id=" + id + ", title=" + title + "}";
	}
}
