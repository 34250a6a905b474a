package com.jalsafen.utils.model.request;

public class TerminalInfo {

	/**
	 * Terminal code and sn strings, null until set.
	 */
	public String terminalCode;
	public String sn;
}
