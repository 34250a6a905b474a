package com.jalsafen.utils.phone.parse;

import com.jalsafen.utils.iso8583.util.HexUtil;
import com.jalsafen.utils.parse.CryptoUtil;
import com.jalsafen.utils.parse.UpdateType;

import java.io.UnsupportedEncodingException;

/**
 * Builds a phone request frame: BCD length header, then the business text
 * "code|terminalNo|operatorNo|extra6|timestamp|bodyHex" and its 16-byte MAC.
 */
public class MessageBuilder {

	public static byte[] build(UpdateType type, String terminalNo, String operatorNo, byte[] body,
			String payload, String extra6, String extra7, MsgMacType macType, String key, String timestamp)
			throws UnsupportedEncodingException {
		String bodyHex = body != null ? HexUtil.encodeHex(body) : payload;
		String text = type.code + "|" + text(terminalNo) + "|" + text(operatorNo) + "|" + text(extra6) + "|"
				+ text(timestamp) + "|" + text(bodyHex);
		byte[] business = text.getBytes("UTF-8");
		// MAC: MD5 of the business bytes as uppercase hex followed by the key
		byte[] mac = HexUtil.hexToBytes(CryptoUtil.hashHex(HexUtil.encodeHex(business) + key));
		int length = business.length + mac.length;
		byte[] header = HexUtil.hexToBytes(length > 9998 ? String.format("9999%06d", length)
				: String.format("%04d", length));
		byte[] frame = new byte[header.length + length];
		System.arraycopy(header, 0, frame, 0, header.length);
		System.arraycopy(business, 0, frame, header.length, business.length);
		System.arraycopy(mac, 0, frame, header.length + business.length, mac.length);
		return frame;
	}

	private static String text(String s) {
		return s == null ? "" : s;
	}
}
