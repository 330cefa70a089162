/*
 * Mutable bean describing one block of the float panel, filled through setters and read back
 * through getters. It does no validation, so unset ints stay 0 and unset strings stay null.
 */
package com.nortavo.platform.model;

/**
 * 浮窗面板功能块
 */
public class ActivityItem {
	private int id;
	private String name;
	private String icon;
	private String path;
	private String activityName;
	private int width;
	private int height;
	/**
	 * Integer flag rather than a boolean; FloatMainPresenter sets it to 0 on the block with id 1
	 * once the news-read request succeeds.
	 */
	private int hasNew;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getActivityName() {
		return activityName;
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getHasNew() {
		return hasNew;
	}

	public void setHasNew(int hasNew) {
		this.hasNew = hasNew;
	}
}
