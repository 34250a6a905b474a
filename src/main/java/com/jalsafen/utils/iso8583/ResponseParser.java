/*
 * Walks the primary bitmap field by field. Each field's length comes from FORMATS or from its BCD
 * length prefix; its bytes are turned back into text and stored through UnionPayBean.set. After
 * the loop the alias fields are filled.
 */
package com.jalsafen.utils.iso8583;

import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.iso8583.util.HexUtil;

import java.util.Arrays;

/**
 * Parses an ISO 8583 message packed as MessagePacker does. With a MacProvider, a MAC in field 64
 * is computed again over the message before it and a mismatch throws MacException (type 2).
 */
public class ResponseParser {
	public static UnionPayBean parse(byte[] data, MacProvider provider) {
		UnionPayBean bean = new UnionPayBean();
		bean.mti = HexUtil.bytesToHex(Arrays.copyOf(data, 2));
		// Field data starts after 2 MTI bytes and 8 bitmap bytes.
		int pos = 10;
		for (int no = 2; no <= 64; no++) {
			// Field no is bit (no - 1) % 8 from the top of bitmap byte (no - 1) / 8: field 3 is
			// byte 0, mask 0x20.
			if ((data[2 + (no - 1) / 8] & (0x80 >> ((no - 1) % 8))) == 0) {
				continue;
			}
			if (no == 64) {
				if (provider != null) {
					String mac = provider.calculateMac(HexUtil.bytesToHex(Arrays.copyOf(data, pos)));
					if (!new String(data, pos, 8, MessagePacker.TEXT).equals(mac)) {
						throw new MacException(2);
					}
				}
				break;
			}
			String format = MessagePacker.FORMATS[no];
			int prefix = format.lastIndexOf('.') + 1;
			char type = format.charAt(prefix);
			int count;
			if (prefix == 0) {
				count = Integer.parseInt(format.substring(1));
			} else {
				int size = prefix == 2 ? 1 : 2;
				// Prefix bytes are BCD, so one byte 0x19 reads as 19.
				count = Integer.parseInt(HexUtil.bytesToHex(Arrays.copyOfRange(data, pos, pos + size)));
				pos += size;
			}
			// Digits are packed two per byte: 19 digits take 10 bytes.
			int length = type == 'n' ? (count + 1) / 2 : count;
			byte[] raw = Arrays.copyOfRange(data, pos, pos + length);
			pos += length;
			String value;
			if (type == 'a') {
				value = new String(raw, MessagePacker.TEXT);
			} else {
				value = HexUtil.bytesToHex(raw);
				if (type == 'n') {
					// Fixed fields keep the rightmost digits, variable ones the leftmost: a fixed
					// 3-digit field read as hex 0022 gives "022".
					value = prefix == 0 ? value.substring(value.length() - count) : value.substring(0, count);
				}
			}
			bean.set(no, no == 35 ? value.replace('D', '=') : value);
		}
		bean.copyAliases();
		return bean;
	}

	public static UnionPayBean decode(byte[] data, MacProvider provider) {
		return parse(data, provider);
	}

	public static UnionPayBean unpack(byte[] data, MacProvider provider) {
		return parse(data, provider);
	}
}
