// Stand-in for the MF reader SDK card data: a simulated reader, not the vendor's code.
package com.mf.mpos.lefu;

public class CardInfo extends com.whty.lfmposlib.util.CardInfo {

	public CardInfo(boolean icCard, String track2, String pan, String expiryDate, byte[] icCardData) {
		super(icCard, track2, pan, expiryDate, icCardData);
	}
}
