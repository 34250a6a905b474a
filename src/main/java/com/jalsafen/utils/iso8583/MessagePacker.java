package com.jalsafen.utils.iso8583;

import com.jalsafen.utils.iso8583.util.HexUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Packs an ISO 8583 message: MTI (2 bytes BCD), primary bitmap (8 bytes), then the fields in
 * order, field 64 the MAC from the MacProvider (none when it is null).
 */
public class MessagePacker {
	static final Charset TEXT = Charset.forName("UTF-8");
	/**
	 * Field formats (CUP style): n digits in BCD (fixed: left-padded with 0; variable: right-padded),
	 * a text, b bytes (hex text in the bean); the number is a fixed length, ".." / "..." a length
	 * prefix of 1 / 2 bytes BCD counting digits (n) or bytes.
	 */
	static final String[] FORMATS = new String[65];
	static {
		for (String entry : ("2:..n 3:n6 4:n12 11:n6 14:n4 15:n4 22:n3 23:n3 25:n2 26:n2 35:..n"
				+ " 37:a12 39:a2 41:a8 42:a15 44:..a 48:...a 49:a3 52:b8 53:n16 54:...a 55:...b"
				+ " 59:...b 60:...n 61:...n 62:...b 63:...a 64:b8").split(" ")) {
			String[] parts = entry.split(":");
			FORMATS[Integer.parseInt(parts[0])] = parts[1];
		}
	}

	public static byte[] pack(Iso8583Message msg, MacProvider provider) {
		byte[] bitmap = new byte[8];
		ByteArrayOutputStream fields = new ByteArrayOutputStream();
		for (int no = 2; no < 64; no++) {
			String value = msg.bean.get(no);
			if (!UnionPayBean.isEmpty(value)) {
				bitmap[(no - 1) / 8] |= 0x80 >> ((no - 1) % 8);
				write(fields, FORMATS[no], no == 35 ? value.replace('=', 'D') : value);
			}
		}
		if (provider != null) {
			bitmap[7] |= 1;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		put(out, HexUtil.hexToBytes(msg.mti));
		put(out, bitmap);
		put(out, fields.toByteArray());
		if (provider != null) {
			String mac = provider.calculateMac(HexUtil.bytesToHex(out.toByteArray()));
			put(out, Arrays.copyOf(mac.getBytes(TEXT), 8));
		}
		return out.toByteArray();
	}

	public static byte[] encode(Iso8583Message msg, MacProvider provider) {
		return pack(msg, provider);
	}

	private static void write(ByteArrayOutputStream out, String format, String value) {
		int prefix = format.lastIndexOf('.') + 1;
		char type = format.charAt(prefix);
		byte[] data;
		if (type == 'n') {
			data = HexUtil.hexToBytes(prefix == 0 ? HexUtil.padLeft(value, Integer.parseInt(format.substring(1)))
					: value.length() % 2 == 0 ? value : value + "0");
		} else if (type == 'b') {
			data = HexUtil.hexToBytes(value);
		} else if (prefix == 0) {
			data = String.format("%-" + format.substring(1) + "s", value).getBytes(TEXT);
		} else {
			data = value.getBytes(TEXT);
		}
		if (prefix > 0) {
			int count = type == 'n' ? value.length() : data.length;
			put(out, HexUtil.hexToBytes(HexUtil.padLeft(String.valueOf(count), prefix == 2 ? 2 : 4)));
		}
		put(out, data);
	}

	private static void put(ByteArrayOutputStream out, byte[] data) {
		out.write(data, 0, data.length);
	}
}
