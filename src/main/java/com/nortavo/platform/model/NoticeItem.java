/*
 * Mutable bean for one in-app message, filled through setters; EmailPresenter keeps a list of
 * these for the message center.
 */
package com.nortavo.platform.model;

/**
 * 站内信
 */
public class NoticeItem {
	private int id;
	private String title;
	private String content;
	/**
	 * Integer read flag rather than a boolean; toString prints it alongside id and title.
	 */
	private int hasRead;
	/**
	 * Kept as a raw string, with no date parsing here.
	 */
	private String addTime;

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

	public int getHasRead() {
		return hasRead;
	}

	public void setHasRead(int hasRead) {
		this.hasRead = hasRead;
	}

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

	@Override
	public String toString() {
		return "NoticeItem{id=" + id + ", title=" + title + ", hasRead=" + hasRead + "}";
	}
}
