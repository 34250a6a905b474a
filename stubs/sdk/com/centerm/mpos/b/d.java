// Stand-in for the Centerm reader SDK hex helper: a simulated reader's helper, not the vendor's code.
package com.centerm.mpos.b;

public class d {
	public static byte[] a(String hex) {
		return b_2.b(hex);
	}
}
