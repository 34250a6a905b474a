/*
 * Request carrying a ready-built msg8583 byte array and a purchase time; toBytes returns the array
 * itself, and the time is read back through getPurchaseTime.
 */
package com.jalsafen.utils.model.request;

import com.jalsafen.utils.net.base.BaseRequest;

import java.util.Arrays;

public class SignPicRequest extends BaseRequest {

	private byte[] msg8583;
	private String purchaseTime;

	public void setSignPic(byte[] msg8583, String purchaseTime) {
		this.msg8583 = msg8583;
		this.purchaseTime = purchaseTime;
	}

	/**
	 * Does the same as setSignPic, which stores the array by reference without copying it.
	 */
	public void setIsoMessage(byte[] msg8583, String purchaseTime) {
		setSignPic(msg8583, purchaseTime);
	}

	@Override
	public byte[] toBytes() {
		return msg8583;
	}

	public String getPurchaseTime() {
		return purchaseTime;
	}

	@Override
	public String toString() {
		return "RequestSignPicBean [msg8583=" + Arrays.toString(msg8583) + ", purchaseTime=" + purchaseTime
				+ ", field5=" + field5 + ", operatorCode=" + operatorCode + ", loginKey=" + loginKey + ", macKey="
				+ macKey + "]";
	}
}
