/*
 * Logout body is only the token, in the default charset; a token never set is sent as the text
 * null.
 */
package com.jalsafen.utils.phone.model.request;

import com.jalsafen.utils.net.base.BaseRequest;

public class LogoutRequest extends BaseRequest {

	public void setToken(String token) {
		this.token = token;
	}

	@Override
	public byte[] toBytes() {
		return String.valueOf(token).getBytes();
	}
}
