/*
 * Adds no fields. LefuTongLogoutTask sets only tag, and toString prints tag and value as
 * responseCode and errorMsg.
 */
package com.jalsafen.utils.phone.response;

import com.jalsafen.utils.base.BaseMessage;

/** 注销响应消息 */
public class ResponseLogoutBean extends BaseMessage {
	

	@Override
	public String toString() {
		return "ResponseLogoutBean [responseCode=" + tag
				+ ", errorMsg=" + value + "]";
	}
	
	
}
