// Stand-in for the TY (whty) reader SDK listener: a simulated reader, not the vendor's code.
package com.whty.lfmposlib.listener;

import com.whty.lfmposlib.util.CardInfo;

public interface ReadCardListener {
	/** The card read; a chip card's PBOC data is in {@link CardInfo#getICCardData()}. */
	void onReadCardSucc(CardInfo cardInfo);

	void onError(int errCode, String errMsg);
}
