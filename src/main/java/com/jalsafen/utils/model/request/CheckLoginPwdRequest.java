/*
 * Request that encodes a password and a check code as "pwd|code" bytes through toBytes.
 */
package com.jalsafen.utils.model.request;

import com.jalsafen.utils.net.base.BaseRequest;

public class CheckLoginPwdRequest extends BaseRequest {

	private String pwd;
	private String checkCode;

	public void setCredentials(String pwd, String checkCode) {
		this.pwd = pwd;
		this.checkCode = checkCode;
	}

	@Override
	public byte[] toBytes() {
		// Both values are appended as given, so a null one becomes the text null.
		StringBuilder sb = new StringBuilder();
		sb.append(pwd);
		sb.append("|");
		sb.append(checkCode);
		return sb.toString().getBytes();
	}

	/**
	 * Prints pwd and the inherited fields, but not checkCode.
	 */
	@Override
	public String toString() {
		return "RequestCheckLoginPwdBean [pwd=" + pwd + ", field5=" + field5 + ", operatorCode=" + operatorCode
				+ ", loginKey=" + loginKey + ", macKey=" + macKey + "]";
	}
}
