package com.jalsafen.zyt.util;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Keeps sign pictures in memory by key for the life of the process. With noCache nothing is
 * kept or found.
 */
public class BitmapCache {

	private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};

	private final boolean noCache;

	public BitmapCache(boolean noCache) {
		this.noCache = noCache;
	}

	public Bitmap getBitmap(String key) {
		return noCache || key == null ? null : CACHE.get(key);
	}

	public Bitmap load(String key) {
		return getBitmap(key);
	}

	public void saveBitmap(Bitmap bitmap, String key) {
		if (!noCache && key != null && bitmap != null) {
			CACHE.put(key, bitmap);
		}
	}

	public void save(Bitmap bitmap, String key) {
		saveBitmap(bitmap, key);
	}
}
