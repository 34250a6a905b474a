// Stand-in for the Centerm reader SDK hex helper: a simulated reader's helper, not the vendor's code.
package com.centerm.mpos.util;

public class HexUtils {
	public static String encode(byte[] data) {
		return DataConverter.toHexString(data);
	}

	public static byte[] hexToBytes(String hex) {
		return DataConverter.fromHexString(hex);
	}

	public static byte[] toBytes(String hex) {
		return DataConverter.fromHexString(hex);
	}
}
