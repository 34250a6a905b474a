package com.jalsafen.utils.phone.model.request;

import com.jalsafen.utils.net.base.BaseRequest;

/** Asks for the amount to pay for a mobile recharge */
public class RechargeAmountRequest extends BaseRequest {

	private String phone;
	private String amount;

	public void setPhoneAndAmount(String phone, String amount) {
		this.phone = phone;
		this.amount = amount;
	}

	@Override
	public byte[] toBytes() {
		// The body is phone, a pipe, then amount; for example "13800000000|50".
		StringBuilder sb = new StringBuilder();
		sb.append(phone);
		sb.append("|");
		sb.append(amount);
		return sb.toString().getBytes();
	}
}
