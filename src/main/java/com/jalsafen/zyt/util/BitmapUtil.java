package com.jalsafen.zyt.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Signature pictures scaled to the size sent with a trade, and photos decoded and saved within
 * given bounds.
 */
public class BitmapUtil {

	/** Size of the signature picture that is converted and uploaded. */
	private static final int SIGN_WIDTH = 200;
	private static final int SIGN_HEIGHT = 100;

	public static Bitmap normalize(Bitmap signBitmap) {
		return Bitmap.createScaledBitmap(signBitmap, SIGN_WIDTH, SIGN_HEIGHT, true);
	}

	public static Bitmap convert(Bitmap signBitmap) {
		return normalize(signBitmap);
	}

	public static Bitmap prepareBitmap(Bitmap signBitmap) {
		return normalize(signBitmap);
	}

	public static Bitmap processBitmap(Bitmap signBitmap) {
		return normalize(signBitmap);
	}

	public static Bitmap scale(Bitmap signBitmap) {
		return normalize(signBitmap);
	}

	public static Bitmap scaleBitmap(Bitmap signBitmap) {
		return normalize(signBitmap);
	}

	public static Bitmap toSignBitmap(Bitmap signBitmap) {
		return normalize(signBitmap);
	}

	public static Bitmap transform(Bitmap signBitmap) {
		return normalize(signBitmap);
	}

	/** Decodes encoded signature bytes (PNG) and scales them like normalize. */
	public static Bitmap toBitmap(byte[] data) {
		return normalize(BitmapFactory.decodeByteArray(data, 0, data.length));
	}

	/** Decodes a picture file, halving its size while it stays at least maxWidth x maxHeight. */
	public static Bitmap decodeFile(String path, int maxWidth, int maxHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (options.outWidth / (sample * 2) >= maxWidth && options.outHeight / (sample * 2) >= maxHeight) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Saves as JPEG at the given quality, lowered in steps of 10 (down to 10) while the file
	 * would exceed maxKb kilobytes. Returns false when it cannot be written.
	 */
	public static boolean saveBitmap(Bitmap bitmap, int quality, int maxKb, String path) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, data);
		while (data.size() > maxKb * 1024 && quality > 10) {
			quality -= 10;
			data.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, data);
		}
		try {
			FileOutputStream out = new FileOutputStream(path);
			try {
				data.writeTo(out);
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
