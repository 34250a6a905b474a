// Stand-in for the Landi reader SDK's PBOC start result: not the vendor's code.
package com.landicorp.b.a.a;

public class p {

	private final String track2;
	private final String cardSeq;

	public p(String track2, String cardSeq) {
		this.track2 = track2;
		this.cardSeq = cardSeq;
	}

	/** Track 2 equivalent data, 'D' between PAN and expiry. */
	public String b() {
		return track2;
	}

	/** Card sequence number. */
	public String c() {
		return cardSeq;
	}
}
