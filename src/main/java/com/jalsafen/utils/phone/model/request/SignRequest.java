package com.jalsafen.utils.phone.model.request;

import com.jalsafen.utils.net.base.BaseRequest;

/** Asks for the signature picture of an order */
public class SignRequest extends BaseRequest {

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	@Override
	public byte[] toBytes() {
		return String.valueOf(orderNo).getBytes();
	}
}
