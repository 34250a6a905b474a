// Stand-in for the Landi reader SDK's PBOC start request: not the vendor's code.
package com.landicorp.a.a.a.a;

public class d {

	public String amount;
	public String otherAmount;
	public String date;
	public String time;
	public byte transType;
	// kernel options the simulated reader does not use
	public boolean flagA, flagB, flagC, flagD;

	public void a(String amount) {
		this.amount = amount;
	}

	public void b(String otherAmount) {
		this.otherAmount = otherAmount;
	}

	public void c(String date) {
		this.date = date;
	}

	public void d(String time) {
		this.time = time;
	}

	public void a(byte transType) {
		this.transType = transType;
	}

	public void a(boolean b) {
		this.flagA = b;
	}

	public void b(boolean b) {
		this.flagB = b;
	}

	public void c(boolean b) {
		this.flagC = b;
	}

	public void d(boolean b) {
		this.flagD = b;
	}
}
