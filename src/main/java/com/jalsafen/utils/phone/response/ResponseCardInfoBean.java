/*
 * Filled by GetCardInfoTask: resultCode always, then cardType, bankNo and bankName on success, or
 * the inherited value on failure. toString prints result, bankNo and bankName.
 */
package com.jalsafen.utils.phone.response;

import com.jalsafen.utils.base.BaseMessage;

public class ResponseCardInfoBean extends BaseMessage {
	public String result;
	public String bankNo;//银行卡号
	public String bankName;//银行名称
	public String resultCode;
	public String cardType;
	public String message;
	@Override
	public String toString() {
		return "ResponseCardInfoBean [result=" + result + ", bankNo=" + bankNo
				+ ", bankName=" + bankName + "]";
	}
}
