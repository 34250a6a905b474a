/*
 * Merchant number, terminal code and sn, all strings.
 */
package com.jalsafen.utils.model;

public class Terminal {
	public String merchantNo;
	public String terminalCode;
	public String sn;
}
