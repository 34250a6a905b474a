/*
 * Writes each entry as its tag, the BER length of its value and the value, all as hex text, then
 * converts the whole to bytes.
 */
package com.jalsafen.utils.iso8583.util;

/** Encodes data objects as BER-TLV. */
public class TlvBuilder {
	public byte[] build(TlvEntry[] entries) {
		StringBuilder sb = new StringBuilder();
		for (TlvEntry entry : entries) {
			int length = entry.getValue().length() / 2;
			sb.append(entry.getTag());
			// A length of 5 gives "05", 200 gives "81C8" and 300 gives "82012C".
			if (length > 0xFF) {
				sb.append("82").append(HexUtil.padLeft(Integer.toHexString(length), 4));
			} else if (length > 0x7F) {
				sb.append("81").append(HexUtil.padLeft(Integer.toHexString(length), 2));
			} else {
				sb.append(HexUtil.padLeft(Integer.toHexString(length), 2));
			}
			sb.append(entry.getValue());
		}
		return HexUtil.hexToBytes(sb.toString().toUpperCase());
	}
}
