// Stand-in for the Newland ME30/ME11 SDK's PBOC result: not the vendor's code.
package com.newland.controller.common;

public class PBOCResult {

	private final String track2;
	private final byte[] icData;
	private final String expiry;
	private final String cardSeq;

	public PBOCResult(String track2, byte[] icData, String expiry, String cardSeq) {
		this.track2 = track2;
		this.icData = icData;
		this.expiry = expiry;
		this.cardSeq = cardSeq;
	}

	public String getTrack_2_eqv_data() {
		return track2;
	}

	public byte[] getICData() {
		return icData;
	}

	public String getCardExpirationDate() {
		return expiry;
	}

	public String getCardSerialNumber() {
		return cardSeq;
	}
}
