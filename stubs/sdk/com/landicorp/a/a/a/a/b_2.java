// Stand-in for the Landi reader SDK's IC online-data result: not the vendor's code.
package com.landicorp.a.a.a.a;

public class b_2 {

	private final byte[] answer;

	public b_2(byte[] answer) {
		this.answer = answer;
	}

	/** The card's answer to the host: its cryptogram and data, as TLV. */
	public byte[] a() {
		return answer;
	}
}
