/*
 * Login request body: the username and password set together through setCredentials, plus the
 * public pushToken, are joined with pipes and encoded as UTF-8 bytes.
 */
package com.jalsafen.utils.model.request;

import com.jalsafen.utils.net.base.BaseRequest;

import java.nio.charset.Charset;

public class LoginRequest extends BaseRequest {

	private String username;
	private String password;
	public String pushToken;

	/**
	 * Both values stay private, and toBytes turns a null in either into empty text.
	 */
	public void setCredentials(String username, String password) {
		this.username = username;
		this.password = password;
	}

	@Override
	public byte[] toBytes() {
		// The body is username|password|pushToken, empty text for a missing value.
		StringBuilder sb = new StringBuilder();
		sb.append(username == null ? "" : username);
		sb.append("|");
		sb.append(password == null ? "" : password);
		sb.append("|");
		sb.append(pushToken == null ? "" : pushToken);
		return sb.toString().getBytes(Charset.forName("UTF-8"));
	}
}
