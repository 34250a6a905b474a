// Stand-in for the native JBIG codec (libjbig via JNI), which cannot be had: same static method, done in Java.
package com.jalsafen.zyt.jni;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import com.jalsafen.zyt.util.AppUtils;

/**
 * Converts a monochrome (1 bit per pixel) BMP file into the compressed signature file that is
 * uploaded with a trade.
 * <p>
 * Output, reversible: width and height as 4-byte big-endian ints, then the lengths of the
 * alternating white/black runs (starting with white) over the pixels row by row from the top
 * left, each as an unsigned varint (7 bits per byte, low bits first, high bit set on all but the
 * last byte).
 */
public class JbigTools {

	/** Returns 0 on success, -1 when the BMP cannot be read or is not 1 bit per pixel, -2 on write failure. */
	public static int bmp2jbg(String bmpPath, String jbgPath) {
		byte[] bmp = AppUtils.readFile(bmpPath);
		if (bmp == null || bmp.length < 62 || bmp[0] != 'B' || bmp[1] != 'M' || readShort(bmp, 28) != 1) {
			return -1;
		}
		int offset = readInt(bmp, 10);
		int width = readInt(bmp, 18);
		int rawHeight = readInt(bmp, 22);
		int height = Math.abs(rawHeight);
		int stride = ((width + 31) / 32) * 4;
		if (offset + stride * height > bmp.length) {
			return -1;
		}
		// palette entry 0 decides whether a 0 bit is white or black
		boolean zeroIsWhite = (bmp[54] & 0xff) + (bmp[55] & 0xff) + (bmp[56] & 0xff) > 3 * 127;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeInt(out, width);
		writeInt(out, height);
		boolean black = false;
		int run = 0;
		for (int y = 0; y < height; y++) {
			int row = rawHeight > 0 ? height - 1 - y : y;
			int base = offset + row * stride;
			for (int x = 0; x < width; x++) {
				boolean bit = (bmp[base + (x >> 3)] & (0x80 >> (x & 7))) != 0;
				if ((bit == zeroIsWhite) != black) {
					writeVarint(out, run);
					black = !black;
					run = 0;
				}
				run++;
			}
		}
		writeVarint(out, run);
		try {
			FileOutputStream file = new FileOutputStream(jbgPath);
			try {
				out.writeTo(file);
			} finally {
				file.close();
			}
		} catch (IOException e) {
			return -2;
		}
		return 0;
	}

	private static int readShort(byte[] b, int off) {
		return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8;
	}

	private static int readInt(byte[] b, int off) {
		return readShort(b, off) | readShort(b, off + 2) << 16;
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}

	private static void writeVarint(ByteArrayOutputStream out, int v) {
		while (v > 0x7f) {
			out.write((v & 0x7f) | 0x80);
			v >>>= 7;
		}
		out.write(v);
	}
}
