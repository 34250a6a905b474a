/*
 * Pairs a bitmap with its URL; the constructor leaves bitmap null.
 */
package com.jalsafen.utils.model;

import android.graphics.Bitmap;

public class ImageHolder {
	public Bitmap bitmap;
	public String url;
	
	public ImageHolder() {
		bitmap = null;
	}
}
