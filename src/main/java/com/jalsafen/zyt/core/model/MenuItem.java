package com.jalsafen.zyt.core.model;

/**
 * One row of a menu list.
 */
public class MenuItem {
	public String title;
	public int iconResId;
	public int code;
}
