// Stand-in for the Centerm reader SDK hex helper: a simulated reader's helper, not the vendor's code.
package com.centerm.mpos.b;

import com.cardsim.SimReader;

public class b_2 {
	public static String a(byte[] data) {
		return SimReader.hex(data);
	}

	public static byte[] b(String hex) {
		return SimReader.bytes(hex);
	}
}
