/*
 * Two helpers: amount text rounded to two decimals, and draining a whole stream into one byte
 * array.
 */
package com.jalsafen.utils.net.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;

public class DataUtils {

	/** Amount in yuan with two decimals, e.g. "12.5" gives "12.50". */
	public static String formatAmount(String amount) {
		// HALF_UP rounds 12.345 to 12.35 and 12.344 to 12.34; text that is not a number makes
		// BigDecimal throw NumberFormatException, and null throws NullPointerException.
		return new BigDecimal(amount).setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	/**
	 * Reads in 4096-byte chunks until the stream reports end, so the whole reply or file is held
	 * in memory; closing the stream is left to the caller, as HttpClient.read and multipart do.
	 */
	public static byte[] readBytes(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
