package com.jalsafen.utils.net.common;

/** errCode/errMsg pair of a server error reply */
public class ErrorInfo {
	public String errCode;
	public String errMsg;

	public ErrorInfo(String errCode, String errMsg) {
		this.errCode = errCode;
		this.errMsg = errMsg;
	}
}
