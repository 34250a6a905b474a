package com.jalsafen.utils.iso8583.util;

public class HexUtil {
	private static byte charToNibble(char c) {
		return (byte) "0123456789ABCDEF".indexOf(c);
	}

	public static String bytesToHex(byte[] raw) {
		if (raw == null) {
			return null;
		}
		final StringBuilder hex = new StringBuilder(2 * raw.length);
		for (final byte b : raw) {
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
		byte[] c = new byte[8];
		for (int i = 0; i < c.length; i++) {
			c[i] = (byte) (a[i] ^ b[i]);
		}
		return c;
	}

	public static byte[] toHexAscii(byte[] in) {
		byte[] out = new byte[in.length * 2];
		for (int i = 0; i < in.length; i++) {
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
		if (p.length % 8 != 0) {
			byte[] buffer = new byte[8];
			System.arraycopy(p, (p.length / 8) * 8, buffer, 0, p.length
					- (p.length / 8) * 8);
			key = HexUtil.xor(key, buffer);
		}

		return toHexAscii(key);
	}
}
