/*
 * Serializable app entry; the transient icon is not serialized and reads back as null.
 */
package com.jalsafen.utils.model;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class AppItem implements Serializable {
	
	public String packageName;
	public String name;
	public int type;
	public transient Drawable icon;
	public int sort;
}
