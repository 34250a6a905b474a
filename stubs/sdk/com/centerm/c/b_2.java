// Stand-in for the Centerm C821 reader SDK callback: a simulated reader, not the vendor's code.
package com.centerm.c;

/** Results of the C821 controller's commands; a caller overrides the ones it waits for. */
public abstract class b_2 {
	/** MAC computed. */
	public void a(byte[] mac) {
	}

	/** PBOC read: field 55, card sequence, track 2, expiry, service result ("03" = read). */
	public void a(byte[] field55, String cardSeq, String track2, String expiry, String result) {
	}

	/** Serial number read. */
	public void a(com.centerm.b.a_2 sn) {
	}

	/** Card event: 1 chip card inserted, 2 cancelled, 3 timeout. */
	public void a(int event) {
	}

	/** PIN block entered. */
	public void a(int result, byte[] pinBlock) {
	}

	public void a(int errno, String errdesc) {
	}

	/** Magnetic card swiped: version, serial, hardware, track 2, expiry. */
	public void a(String version, String serialNo, String hardware, String track2, String expiry) {
	}

	/** Work keys loaded. */
	public void b() {
	}

	/** PIN event: 2 cancelled, 3 timeout. */
	public void b(int event) {
	}

	/** Batch and serial read. */
	public void b(String batchAndSerial) {
	}

	/** PBOC ended. */
	public void g() {
	}

	/** Batch and serial saved. */
	public void h() {
	}
}
