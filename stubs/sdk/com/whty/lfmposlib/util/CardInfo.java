// Stand-in for the TY (whty) reader SDK card data: a simulated reader, not the vendor's code.
package com.whty.lfmposlib.util;

public class CardInfo {
	private final boolean icCard;
	private final String track2, pan, expiryDate;
	private final byte[] icCardData;

	public CardInfo(boolean icCard, String track2, String pan, String expiryDate, byte[] icCardData) {
		this.icCard = icCard;
		this.track2 = track2;
		this.pan = pan;
		this.expiryDate = expiryDate;
		this.icCardData = icCardData;
	}

	public boolean isICCard() {
		return icCard;
	}

	public String getTrack2() {
		return track2;
	}

	public String getPan() {
		return pan;
	}

	/** YYMM. */
	public String getExpiryDate() {
		return expiryDate;
	}

	/** Card sequence number of a chip card (its 5F34), null for a magnetic one. */
	public String getCardSeqNo() {
		return icCard ? "0" + com.cardsim.SimReader.parseTlv(com.cardsim.SimReader.hex(icCardData)).get("5F34") : null;
	}

	/** Field 55 (PBOC data) of a chip card, null for a magnetic one. */
	public byte[] getICCardData() {
		return icCardData;
	}
}
