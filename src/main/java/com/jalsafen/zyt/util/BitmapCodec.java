/*
 * Converts an Android Bitmap into rows of blue, green and red bytes, dropping alpha, and writes
 * such rows as an uncompressed 24-bit BMP. toPixels fills rows top row first. writeBmp takes the
 * width from the first row, pads every row to a four-byte multiple, and writes bottom row first,
 * as BMP stores them.
 */
package com.jalsafen.zyt.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap pixels as rows of 24-bit BGR bytes (top row first), and those rows written as a 24-bit
 * BMP file.
 */
public class BitmapCodec {

	public static byte[][] toPixels(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] argb = new int[width];
		byte[][] rows = new byte[height][width * 3];
		for (int y = 0; y < height; y++) {
			// Reads one row at a time into a buffer one row wide, so memory stays at one row of
			// ints whatever the height.
			bitmap.getPixels(argb, 0, width, 0, y, width, 1);
			for (int x = 0; x < width; x++) {
				rows[y][x * 3] = (byte) Color.blue(argb[x]);
				rows[y][x * 3 + 1] = (byte) Color.green(argb[x]);
				// Example: the pixel 0xFF112233 becomes the bytes 0x33, 0x22, 0x11.
				rows[y][x * 3 + 2] = (byte) Color.red(argb[x]);
			}
		}
		return rows;
	}

	public static byte[][] toPixelData(Bitmap bitmap) {
		return toPixels(bitmap);
	}

	public static byte[][] toPixelMatrix(Bitmap bitmap) {
		return toPixels(bitmap);
	}

	public static byte[][] toBitPlanes(Bitmap bitmap) {
		return toPixels(bitmap);
	}

	public static byte[][] toBytes(Bitmap bitmap) {
		return toPixels(bitmap);
	}

	public static void writeBmp(byte[][] rows, String path) throws IOException {
		int height = rows.length;
		int width = height == 0 ? 0 : rows[0].length / 3;
		// Example: width 5 needs 15 bytes, rounded up to a stride of 16. The padding bytes of line
		// stay zero, because only the first width*3 bytes are overwritten.
		int stride = (width * 3 + 3) & ~3;
		FileOutputStream out = new FileOutputStream(path);
		try {
			out.write(BmpEncoder.header(width, height, 24, stride * height, 0));
			byte[] line = new byte[stride];
			// Every row must be at least width*3 bytes long, or arraycopy throws
			// IndexOutOfBoundsException.
			for (int y = height - 1; y >= 0; y--) {
				System.arraycopy(rows[y], 0, line, 0, width * 3);
				out.write(line);
			}
		} finally {
			out.close();
		}
	}

	public static void saveBmp(byte[][] rows, String path) throws IOException {
		writeBmp(rows, path);
	}

	public static void writeBitmap(byte[][] rows, String path) throws IOException {
		writeBmp(rows, path);
	}

	public static void writeBitPlanes(byte[][] rows, String path) throws IOException {
		writeBmp(rows, path);
	}
}
