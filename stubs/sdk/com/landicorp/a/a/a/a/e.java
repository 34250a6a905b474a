// Stand-in for the Landi reader SDK's PBOC PIN/IC-data result: not the vendor's code.
package com.landicorp.a.a.a.a;

public class e {

	private final byte[] pinBlock;
	private final byte[] icData;

	public e(byte[] pinBlock, byte[] icData) {
		this.pinBlock = pinBlock;
		this.icData = icData;
	}

	public byte[] a() {
		return pinBlock;
	}

	public byte[] b() {
		return icData;
	}
}
