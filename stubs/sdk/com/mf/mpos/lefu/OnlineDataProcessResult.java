// Stand-in for the MF reader SDK online result: a simulated reader, not the vendor's code.
package com.mf.mpos.lefu;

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
