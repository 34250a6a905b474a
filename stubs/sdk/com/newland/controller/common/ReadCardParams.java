// Stand-in for the Newland ME30/ME11 SDK's card-read request: not the vendor's code.
package com.newland.controller.common;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

public class ReadCardParams {

	public BigDecimal amount;
	public int transMode;

	/** ME11: transMode 2 reads chip or stripe, 0 the stripe only. */
	public ReadCardParams(int timeout, TimeUnit unit, int transMode, long time) {
		this.transMode = transMode;
	}

	/** ME30: the amount in yuan; the texts are for the reader's screen. */
	public ReadCardParams(int timeout, TimeUnit unit, String title, BigDecimal amount, String line1, String line2, String line3) {
		this.amount = amount;
	}
}
