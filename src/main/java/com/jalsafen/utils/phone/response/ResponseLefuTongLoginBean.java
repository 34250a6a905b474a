/*
 * On a "00" login reply, LefuTongLoginTask gets the whole object from JsonParser.parseCardInfo and
 * then sets tag. Which of these fields hold values depends on that parser.
 */
package com.jalsafen.utils.phone.response;

import com.jalsafen.utils.base.BaseMessage;

public class ResponseLefuTongLoginBean extends BaseMessage {
	public String customerNo; //商户号
	public String operatorCode; // 终端号-操作员
	public String lefuTongLoginKey; // 收银台登录密钥
	public String loginKey; // 签到密钥
	public String macKey; // mac密钥(校验mac用)
	public String bindFlag; // 绑定标志
	public String mcc; // 商户类型
	public String deviceTypes; // 支持的机器类型
	public String userType; // 用户类型
	public String accountName;
	
	/**
	 * Lists nine of the ten declared fields. accountName and the inherited tag and value are left
	 * out.
	 */
	@Override
	public String toString() {
		return "ResponseLefuTongLoginBean [customerNo=" + customerNo
				+ ", operatorCode=" + operatorCode + ", lefuTongLoginKey="
				+ lefuTongLoginKey + ", loginKey=" + loginKey + ", macKey="
				+ macKey + ", bindFlag=" + bindFlag + ", mcc=" + mcc
				+ ", deviceTypes=" + deviceTypes + ", userType=" + userType
				+ "]";
	}
}
