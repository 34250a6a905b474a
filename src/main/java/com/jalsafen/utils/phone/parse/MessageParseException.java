package com.jalsafen.utils.phone.parse;

/** A phone reply that can't be verified or split */
public class MessageParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public MessageParseException(String message) {
		super(message);
	}
}
