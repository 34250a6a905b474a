/*
 * Filled by GetRechargeAmountTask. returnCode is set on an outer "00" reply; orderID and amount
 * are set only when returnCode is also "00".
 */
package com.jalsafen.utils.phone.response;

import com.jalsafen.utils.base.BaseMessage;

/** 获取充值金额响应消息 */
public class ResponseGetRecAmountBean extends BaseMessage{

	/*返回码 00.成功*/
	public String returnCode;
	/*订单号*/
	public String orderID;
	/*金额*/
	public String amount;
	
	/**
	 * Prints only the three own fields and omits the inherited tag and value.
	 */
	@Override
	public String toString() {
		return "ResponseGetRecAmountBean [returnCode=" + returnCode
				+ ", orderID=" + orderID + ", amount=" + amount + "]";
	}
}
