/*
 * Checks the MAC that trails a pipe-delimited phone message and hands back the business part. A
 * message is the business bytes followed by a 16-byte MAC; stripMac and extractMac split it.
 * verifyMac hashes the hex-encoded business bytes followed by a key and compares the result with
 * the MAC, ignoring case. The two public entry points differ in how they pick the key and in what
 * they return; malformed input surfaces as MessageParseException and a mismatch as MacException.
 */
package com.jalsafen.utils.parse;

import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.iso8583.util.HexUtil;
import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.phone.parse.MessageParseException;
import com.jalsafen.utils.phone.parse.MsgMacType;

import java.util.regex.Pattern;

public class MsgMacVerifier {
	/**
	 * The pattern also matches the empty string, so "" counts as digits; "123" gives true and
	 * "12a" false.
	 */
	public static boolean isDigits(String str) {
		Pattern pattern = Pattern.compile("[0-9]*");
		return pattern.matcher(str).matches();
	}

	private static boolean verifyMac(String prestr, byte[] sourceBuf,
			byte[] macBuf) throws Exception {
		String macHexStr;
		boolean macVerifyOk;
		String sourceMacHexStr = HexUtil.toHex(macBuf);
		String sourceHexStr = HexUtil.encodeHex(sourceBuf);
		AppLogger.info("sourceHexStr length:" + sourceHexStr.length());
		macHexStr = CryptoUtil.hashHex(sourceHexStr + prestr);
		AppLogger.info("macHexStr:" + macHexStr);
		macVerifyOk = macHexStr.equalsIgnoreCase(sourceMacHexStr);
		return macVerifyOk;
	}

	private static byte[] stripMac(byte[] macOld) throws Exception {
		// Keeps all but the last 16 bytes: 40 bytes in gives 24 out. Input under 16 bytes makes
		// the size negative, which callers report as a structure error.
		byte[] bussinessData = new byte[macOld.length - 8 * 2];
		System.arraycopy(macOld, 0, bussinessData, 0, bussinessData.length);
		return bussinessData;
	}

	public static String[] verifyAndSplit(MsgMacType msgMacType,
			UpdateType updateType, String loginKey, byte[] content)
			throws MessageParseException {
		try {
			byte[] bussinessData = stripMac(content);
			byte[] macBuf = extractMac(content);
			AppLogger.info("res bussiness data length:"
					+ bussinessData.length);
			String[] items = new String(bussinessData).split("\\|");

			// For the two app-update types, the key comes from field 3 when field 0 is "00" or
			// "01", and from field 2 otherwise. Too few fields throws, which is reported as a
			// structure error.
			if ((UpdateType.UPDATE_APP_1.compareTo(updateType) == 0)
					|| (UpdateType.UPDATE_APP_2.compareTo(updateType) == 0)) {
				boolean valid = MsgMacVerifier
						.verifyMac("01".equals(items[0]) || "00".equals(items[0])
								? CryptoUtil.deriveKey(items[3])
								: CryptoUtil.deriveKey(items[2]), bussinessData,
								macBuf);
				if (!valid)
					throw new MacException(1);
			} else if (MsgMacType.MSG_MAC_TYPE_UNLOGIN.compareTo(msgMacType) == 0) {
				// the key is the last field, or the one before it when the last is numeric
				String tmpLogKey = items[items.length - 1];
				// Example: for fields ...|K|123456 the last field is all digits, so
				// deriveKey("123456") is used; for ...|123456|K the second-last field "123456" is
				// used.
				boolean valid = MsgMacVerifier.verifyMac(
						MsgMacVerifier.isDigits(tmpLogKey) ? CryptoUtil.deriveKey(items[items.length - 1])
								: CryptoUtil.deriveKey(items[items.length - 2]),
						bussinessData, macBuf);
				if (!valid)
					throw new MacException(1);
			} else {
				boolean valid;
				// A non-"00" code derives the key from the last field; a "00" code uses the
				// caller's loginKey as given, without deriveKey.
				if (!"00".equals(items[0])) {
					valid = MsgMacVerifier.verifyMac(CryptoUtil
							.deriveKey(items[items.length - 1]), bussinessData,
							macBuf);
				} else {
					valid = MsgMacVerifier.verifyMac(loginKey, bussinessData,
							macBuf);
				}
				if (!valid)
					throw new MacException(1);
			}
			return items;
		} catch (MacException e) {
			throw e;
		} catch (Exception e) {
			throw new MessageParseException("phone msg's structure error");
		}
	}

	/**
	 * The MAC is checked only for the login type; other types get the business bytes back
	 * unchecked. Content shorter than 18 bytes fails the two-byte result-code read and becomes a
	 * structure error.
	 */
	public static byte[] verifyAndStrip(MsgMacType msgMacType,
			UpdateType updateType, String loginKey, byte[] content)
			throws MessageParseException {
		try {
			byte[] bussinessData = stripMac(content);
			byte[] macBuf = extractMac(content);

			String resultCode = new String(bussinessData, 0, 2);
			if ((MsgMacType.MSG_MAC_TYPE_LOGIN.compareTo(msgMacType) == 0)) {
				String derivedKey = loginKey;
				if (!"00".equals(resultCode)) {
					String[] items = new String(bussinessData).split("\\|");
					derivedKey = CryptoUtil
							.deriveKey(items[items.length - 1]);
				}
				boolean valid = MsgMacVerifier
						.verifyMac(derivedKey, bussinessData, macBuf);
				if (!valid)
					throw new MacException(1);
			}

			return bussinessData;
		} catch (MacException e) {
			throw e;
		} catch (Exception e) {
			throw new MessageParseException("phone msg's structure error");
		}
	}

	private static byte[] extractMac(byte[] macOld) throws Exception {
		// Takes the final 16 bytes: for 40 bytes in, these are bytes 24 to 39.
		byte[] mac = new byte[8 * 2];

		System.arraycopy(macOld, macOld.length - mac.length, mac, 0, mac.length);

		return mac;
	}
}
