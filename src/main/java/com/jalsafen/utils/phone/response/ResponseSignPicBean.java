/*
 * Used by SignPicTask. isoMessage is the hex-decoded second reply field on "00" and stays null on
 * other codes.
 */
package com.jalsafen.utils.phone.response;

import java.util.Arrays;

import com.jalsafen.utils.base.BaseMessage;

public class ResponseSignPicBean extends BaseMessage {
	/** 8583报文 */
	public byte[] isoMessage;

	@Override
	public String toString() {
		// Prints the bytes with Arrays.toString, which shows "null" when no 8583 data was set.
		return "ResponseSignPicBean [msg8583=" + Arrays.toString(isoMessage)
				+ ", responseCode=" + tag + ", errorMsg="
				+ value + "]";
	}
	
}
