package com.jalsafen.utils.iso8583.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Reads BER-TLV data objects from hex text. */
public class TlvParser {
	public static List<TlvEntry> parse(String hex) {
		byte[] data = HexUtil.hexToBytes(hex);
		List<TlvEntry> entries = new ArrayList<TlvEntry>();
		int pos = 0;
		while (pos < data.length) {
			int start = pos;
			// a tag's first byte ending in 11111 is followed by bytes with bit 8 set, then one without
			if ((data[pos++] & 0x1F) == 0x1F) {
				while ((data[pos++] & 0x80) != 0) {
				}
			}
			byte[] tag = new byte[pos - start];
			System.arraycopy(data, start, tag, 0, tag.length);
			int length = data[pos++] & 0xFF;
			if ((length & 0x80) != 0) {
				int size = length & 0x7F;
				length = 0;
				for (int i = 0; i < size; i++) {
					length = (length << 8) | (data[pos++] & 0xFF);
				}
			}
			byte[] value = new byte[length];
			System.arraycopy(data, pos, value, 0, length);
			pos += length;
			entries.add(new TlvEntry(HexUtil.bytesToHex(tag), value));
		}
		return entries;
	}

	/** The data objects by tag (the last one of a repeated tag). */
	public static Map<String, TlvEntry> parseMap(String hex) {
		Map<String, TlvEntry> map = new HashMap<String, TlvEntry>();
		for (TlvEntry entry : parse(hex)) {
			map.put(entry.getTag(), entry);
		}
		return map;
	}
}
