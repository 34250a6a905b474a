// Stand-in for the MF reader SDK listener: a simulated reader, not the vendor's code.
package com.mf.mpos.lefu;

public interface ReadCardListener {
	/** The card read; a chip card's PBOC data is in {@link CardInfo#getICCardData()}. */
	void onReadCardSucc(CardInfo cardInfo);

	void onError(int errCode, String errMsg);
}
