/*
 * Request whose payload is a msg8583 byte array; five alias setters forward to setMsg8583, and
 * toBytes returns that same array.
 */
package com.jalsafen.utils.model.request;

import com.jalsafen.utils.net.base.BaseRequest;

import java.util.Arrays;

public class TransRequest extends BaseRequest {

	private byte[] msg8583;

	/**
	 * Stores the reference, so later changes to the caller's array show up in toBytes.
	 */
	public void setMsg8583(byte[] msg8583) {
		this.msg8583 = msg8583;
	}

	public void setBody(byte[] msg8583) {
		setMsg8583(msg8583);
	}

	public void setData(byte[] msg8583) {
		setMsg8583(msg8583);
	}

	public void setIsoData(byte[] msg8583) {
		setMsg8583(msg8583);
	}

	public void setPacket(byte[] msg8583) {
		setMsg8583(msg8583);
	}

	public void setPayload(byte[] msg8583) {
		setMsg8583(msg8583);
	}

	/**
	 * Returns null if no setter was called.
	 */
	@Override
	public byte[] toBytes() {
		return msg8583;
	}

	@Override
	public String toString() {
		return "RequestTransBean [msg8583=" + Arrays.toString(msg8583) + ", field5=" + field5 + ", operatorCode="
				+ operatorCode + ", loginKey=" + loginKey + ", macKey=" + macKey + "]";
	}
}
