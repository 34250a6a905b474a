// Stand-in for the Newland SDK's ISO helper: not the vendor's code.
package com.newland.mtype.util;

import com.cardsim.SimReader;

public class ISOUtils {

	/** "0A1B" gives {0x0A, 0x1B}. */
	public static byte[] hex2byte(String hex) {
		return SimReader.bytes(hex);
	}
}
