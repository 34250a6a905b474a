/*
 * Converts between byte arrays and uppercase hex, either as a String or as arrays of ASCII digit
 * bytes, and adds XOR and left zero-padding helpers. Most public methods forward under other names
 * to bytesToHex, hexToBytes, toHexAscii, padLeft, xor or generateMac. generateMac XORs its input
 * into one 8-byte value and renders it through toHexAscii.
 */
package com.jalsafen.utils.iso8583.util;

public class HexUtil {
	private static byte charToNibble(char c) {
		// Gives a hex digit's value 0–15 from its position in the digit string; hexToBytes
		// upper-cases its input first so 'a' and 'A' match.
		return (byte) "0123456789ABCDEF".indexOf(c);
	}

	public static String bytesToHex(byte[] raw) {
		if (raw == null) {
			return null;
		}
		final StringBuilder hex = new StringBuilder(2 * raw.length);
		for (final byte b : raw) {
			// High nibble first: byte 0x3F gives "3F". Masking before the shift keeps a negative
			// byte's sign bits out of the index.
			hex.append("0123456789ABCDEF".charAt((b & 0xF0) >> 4)).append(
					"0123456789ABCDEF".charAt((b & 0x0F)));
		}
		return hex.toString();
	}

	public static byte[] hexToBytes(String string) {
		byte[] bts = null;
		if (string == null || string.equals("")) {
			bts = new byte[0];
			return bts;
		}
		// Odd-length text gets a leading '0' so digits pair from the right: "ABC" becomes "0ABC",
		// giving 0x0A, 0xBC.
		if (string.length() == 1 || string.length() % 2 != 0) {
			string = "0" + string;
		}
		string = string.toUpperCase();
		int length = string.length() / 2;
		char[] hexChars = string.toCharArray();
		bts = new byte[length];
		for (int i = 0; i < length; i++) {
			bts[i] = (byte) (charToNibble(hexChars[i * 2]) << 4 | charToNibble(hexChars[i * 2 + 1]));
		}
		return bts;
	}

	public static byte[] xor(byte[] a, byte[] b) {
		// Always exactly 8 bytes, so both inputs need at least 8; any extra bytes are ignored.
		byte[] c = new byte[8];
		for (int i = 0; i < c.length; i++) {
			c[i] = (byte) (a[i] ^ b[i]);
		}
		return c;
	}

	public static byte[] toHexAscii(byte[] in) {
		byte[] out = new byte[in.length * 2];
		for (int i = 0; i < in.length; i++) {
			// Values 0–9 add 0x30 ('0'), 10–15 add 0x37 so 10 lands on 'A': for 0x3F, 3 gives '3'
			// and 15 gives 0x46, 'F'.
			if (((in[i] & 0xF0) >> 4) <= 9) {
				out[i * 2] = (byte) (((in[i] & 0xF0) >> 4) + 0x30);
			} else {
				out[i * 2] = (byte) (((in[i] & 0xF0) >> 4) + 0x37);
			}
			if ((in[i] & 0x0F) <= 9) {
				out[i * 2 + 1] = (byte) ((in[i] & 0x0F) + 0x30);
			} else {
				out[i * 2 + 1] = (byte) ((in[i] & 0x0F) + 0x37);
			}
		}
		return out;
	}

	public static byte[] generateMac(byte[] p) {
		byte[] key = new byte[8];
		for (int i = 0; i < (p.length / 8); i++) {
			byte[] buffer = new byte[8];
			System.arraycopy(p, i * 8, buffer, 0, buffer.length);
			key = HexUtil.xor(key, buffer);
		}
		// A trailing partial block is copied into a zeroed buffer, so a 10-byte input XORs bytes
		// 0–7, then bytes 8–9 followed by six zeros; the result is always 16 ASCII bytes.
		if (p.length % 8 != 0) {
			byte[] buffer = new byte[8];
			System.arraycopy(p, (p.length / 8) * 8, buffer, 0, p.length
					- (p.length / 8) * 8);
			key = HexUtil.xor(key, buffer);
		}

		return toHexAscii(key);
	}

	public static String toHex(byte[] raw) {
		return bytesToHex(raw);
	}

	public static String toHexString(byte[] raw) {
		return bytesToHex(raw);
	}

	public static String encodeHex(byte[] raw) {
		return bytesToHex(raw);
	}

	/** The bytes as hex digit text, e.g. BCD 0x01 0x23 gives "0123". */
	public static String toAscii(byte[] raw, boolean upperCase) {
		String hex = bytesToHex(raw);
		return upperCase ? hex : hex.toLowerCase();
	}

	public static byte[] toBytes(String hex) {
		return hexToBytes(hex);
	}

	public static byte[] stringToBytes(String hex) {
		return hexToBytes(hex);
	}

	public static byte[] fromHex(String hex) {
		return hexToBytes(hex);
	}

	/** Left-pads with '0' to the given length. */
	public static String padLeft(String str, int length) {
		StringBuilder sb = new StringBuilder();
		// A string already at or beyond the length comes back unchanged; ("7", 3) gives "007".
		for (int i = str.length(); i < length; i++) {
			sb.append('0');
		}
		return sb.append(str).toString();
	}

	public static String leftPad(String str, int length) {
		return padLeft(str, length);
	}

	public static String pad(String str, int length) {
		return padLeft(str, length);
	}

	public static String padToLength(String str, int length) {
		return padLeft(str, length);
	}

	public static byte[] xor(byte[] a, byte[] b, int length) {
		// Output length is the caller's; both inputs need at least that many bytes.
		byte[] c = new byte[length];
		for (int i = 0; i < length; i++) {
			c[i] = (byte) (a[i] ^ b[i]);
		}
		return c;
	}

	public static byte[] xorBytes(byte[] a, byte[] b, int length) {
		return xor(a, b, length);
	}

	public static byte[] calculateEcb(byte[] p) {
		return generateMac(p);
	}

	public static byte[] ecbEncrypt(byte[] p) {
		return generateMac(p);
	}

	public static byte[] process(byte[] in) {
		return toHexAscii(in);
	}

	public static byte[] decode(byte[] in) {
		return toHexAscii(in);
	}
}
