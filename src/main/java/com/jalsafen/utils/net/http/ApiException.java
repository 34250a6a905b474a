package com.jalsafen.utils.net.http;

/**
 * Failure of an HTTP API call: code tells the caller what failed, the message carries the
 * server's error code or text.
 */
public class ApiException extends Exception {

	private static final long serialVersionUID = 1L;

	private int code;

	public ApiException(int code) {
		this.code = code;
	}

	public ApiException(int code, String errCode) {
		super(errCode);
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public int getErrorCode() {
		return getCode();
	}
}
