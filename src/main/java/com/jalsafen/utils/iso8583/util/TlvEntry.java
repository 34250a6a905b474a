package com.jalsafen.utils.iso8583.util;

/** One BER-TLV data object: tag and value as hex text. */
public class TlvEntry {
	private final String tag;
	private final String value;

	public TlvEntry(String tag, byte[] value) {
		this.tag = tag;
		this.value = HexUtil.bytesToHex(value);
	}

	public String getTag() {
		return tag;
	}

	public String getValue() {
		return value;
	}
}
