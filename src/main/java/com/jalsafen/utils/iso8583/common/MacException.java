package com.jalsafen.utils.iso8583.common;

/**
 * A MAC did not match. Type 1: the MAC of the phone frame; any other type: the MAC of the ISO
 * 8583 message (field 64). The screens read the type under several names.
 */
public class MacException extends RuntimeException {
	public final int errorType, code, errorCode, type, source, macType;

	public MacException(int type) {
		super("MAC error, type " + type);
		this.errorType = this.code = this.errorCode = this.type = this.source = this.macType = type;
	}
}
