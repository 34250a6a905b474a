/*
 * Adds no fields. CheckLoginPwdTask fills only the inherited tag, plus value on failure, and
 * toString labels these responseCode and errorMsg.
 */
package com.jalsafen.utils.phone.response;

import com.jalsafen.utils.base.BaseMessage;

/** 绑定手机设备响应消息 */
public class ResponseBindDeviceBean extends BaseMessage {
	

	@Override
	public String toString() {
		return "ResponseBindDeviceBean [responseCode=" + tag
				+ ", errorMsg=" + value + "]";
	}
	
	
}
