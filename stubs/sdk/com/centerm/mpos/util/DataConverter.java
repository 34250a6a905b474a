// Stand-in for the Centerm reader SDK hex helper: a simulated reader's helper, not the vendor's code.
package com.centerm.mpos.util;

import com.cardsim.SimReader;

public class DataConverter {
	public static byte[] fromHexString(String hex) {
		return SimReader.bytes(hex);
	}

	public static String toHexString(byte[] data) {
		return SimReader.hex(data);
	}
}
