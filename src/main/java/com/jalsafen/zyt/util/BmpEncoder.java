package com.jalsafen.zyt.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a bitmap as a monochrome (1 bit per pixel) BMP file: dark pixels black, the rest
 * white. This is the form the JBIG conversion reads.
 */
public class BmpEncoder {

	public boolean encode(Bitmap bitmap, String path) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int stride = ((width + 31) / 32) * 4;
		int[] argb = new int[width];
		try {
			FileOutputStream out = new FileOutputStream(path);
			try {
				out.write(header(width, height, 1, stride * height, 2));
				// palette: index 0 black, index 1 white
				out.write(new byte[] { 0, 0, 0, 0, (byte) 255, (byte) 255, (byte) 255, 0 });
				for (int y = height - 1; y >= 0; y--) {
					bitmap.getPixels(argb, 0, width, 0, y, width, 1);
					byte[] line = new byte[stride];
					for (int x = 0; x < width; x++) {
						int c = argb[x];
						int luma = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
						if (Color.alpha(c) < 128 || luma >= 128) {
							line[x >> 3] |= 0x80 >> (x & 7);
						}
					}
					out.write(line);
				}
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public boolean save(Bitmap bitmap, String path) {
		return encode(bitmap, path);
	}

	/** BITMAPFILEHEADER + BITMAPINFOHEADER for a bottom-up BMP with the given palette size. */
	static byte[] header(int width, int height, int bitCount, int imageSize, int colors) {
		int offset = 54 + colors * 4;
		byte[] h = new byte[54];
		h[0] = 'B';
		h[1] = 'M';
		putInt(h, 2, offset + imageSize);
		putInt(h, 10, offset);
		putInt(h, 14, 40);
		putInt(h, 18, width);
		putInt(h, 22, height);
		h[26] = 1;
		h[28] = (byte) bitCount;
		putInt(h, 34, imageSize);
		putInt(h, 38, 2835);
		putInt(h, 42, 2835);
		putInt(h, 46, colors);
		return h;
	}

	private static void putInt(byte[] b, int off, int v) {
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >> 8);
		b[off + 2] = (byte) (v >> 16);
		b[off + 3] = (byte) (v >> 24);
	}
}
