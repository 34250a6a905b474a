package com.dornenex.push.net;

/** The push server could not be reached or the exchange broke off */
public class PushException extends Exception {

	private static final long serialVersionUID = 1L;
}
