// Stand-in for the Newland ME30/ME11 SDK's PIN request: not the vendor's code.
package com.newland.controller.common;

import java.math.BigDecimal;

public class InputPINParam {

	public String cardNo;
	public String pin;

	public InputPINParam() {
	}

	/** ME30: the PIN is entered on the reader's keypad; the texts are for its screen. */
	public InputPINParam(int mode, String cardNo, int maxLength, String title, BigDecimal amount, String line1, String line2) {
		this.cardNo = cardNo;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	/** ME11: the PIN typed on the phone. */
	public void setPin(String pin) {
		this.pin = pin;
	}
}
