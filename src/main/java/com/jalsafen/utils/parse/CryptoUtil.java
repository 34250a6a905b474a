package com.jalsafen.utils.parse;

import com.jalsafen.utils.iso8583.util.HexUtil;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** MD5 digests and key derivation of the phone message MAC */
public class CryptoUtil {

	/** Uppercase hex of MD5 of the UTF-8 text */
	public static String hashHex(String text) {
		try {
			return HexUtil.bytesToHex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The MAC key for a key seed (a timestamp): 32 hex characters */
	public static String deriveKey(String seed) {
		return encrypt(seed);
	}

	public static String encrypt(String timestamp) {
		return hashHex("jtf" + timestamp);
	}
}
