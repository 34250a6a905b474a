// Stand-in for the TY (whty) reader SDK online result: a simulated reader, not the vendor's code.
package com.whty.lfmposlib.util;

public class OnlineDataProcessResult {
	private final byte[] icCardData;

	public OnlineDataProcessResult(byte[] icCardData) {
		this.icCardData = icCardData;
	}

	/** The card's TLV answer (TC or AAC and its data). */
	public byte[] getICCardData() {
		return icCardData;
	}
}
