// Stand-in for the Landi reader SDK's PIN request of the M18 (PIN typed on the phone): not the vendor's code.
package com.landicorp.b.a.a;

public class e {

	public String pin;
	public String pan;
	public byte mode;

	public void b(String pin) {
		this.pin = pin;
	}

	public void a(String pan) {
		this.pan = pan;
	}

	public void a(byte mode) {
		this.mode = mode;
	}
}
