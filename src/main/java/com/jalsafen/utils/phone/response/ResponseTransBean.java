/*
 * Shared by TransTask, BalanceSearchTask, CreditCardPayBackTask and MobileRechargeTask, which fill
 * isoMessage only on a "00" reply.
 */
package com.jalsafen.utils.phone.response;

import java.util.Arrays;

import com.jalsafen.utils.base.BaseMessage;

public class ResponseTransBean extends BaseMessage {
	/** 8583报文,失败的时候此项为空 */
	public byte[] isoMessage;

	@Override
	public String toString() {
		// Prints only isoMessage and omits tag and value, so an error reply prints as
		// msg8583=null.
		return "ResponseTransBean [msg8583=" + Arrays.toString(isoMessage) +
				"]";
	}

	
}
