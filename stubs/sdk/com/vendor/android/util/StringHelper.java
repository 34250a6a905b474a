// Stand-in for a vendor helper library: the text form whose CRC32 a push packet carries.
package com.vendor.android.util;

public class StringHelper {

	/** The text as received: the packet's CRC32 is taken over it unchanged. */
	public static String normalize(String s) {
		return s;
	}
}
