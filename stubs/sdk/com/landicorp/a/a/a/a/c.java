// Stand-in for the Landi reader SDK's IC online-data request: not the vendor's code.
package com.landicorp.a.a.a.a;

public class c {

	public byte[] responseCode;
	public byte[] issuerData;

	public void a(byte[] responseCode) {
		this.responseCode = responseCode;
	}

	public void b(byte[] issuerData) {
		this.issuerData = issuerData;
	}
}
