// Stand-in for the Centerm C821 reader SDK serial-number result: a simulated reader, not the vendor's code.
package com.centerm.b;

public class a_2 {
	private final String sn;

	public a_2(String sn) {
		this.sn = sn;
	}

	public String a() {
		return sn;
	}
}
