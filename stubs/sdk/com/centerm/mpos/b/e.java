// Stand-in for the Centerm reader SDK TLV helper: a simulated reader's helper, not the vendor's code.
package com.centerm.mpos.b;

import java.util.Map;

import com.cardsim.SimReader;

public class e {
	/** TLV bytes of tag to hex value. */
	public static byte[] a(Map<String, String> tags) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> tag : tags.entrySet()) {
			sb.append(SimReader.tlv(tag.getKey(), tag.getValue()));
		}
		return SimReader.bytes(sb.toString());
	}
}
