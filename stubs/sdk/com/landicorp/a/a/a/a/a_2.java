// Stand-in for the Landi reader SDK's M35 keypad PIN request: not the vendor's code.
package com.landicorp.a.a.a.a;

public class a_2 {

	public String pan;
	public long option;
	public String amount;

	public void a(String pan) {
		this.pan = pan;
	}

	public void a(long option) {
		this.option = option;
	}

	public void b(String amount) {
		this.amount = amount;
	}
}
