package com.jalsafen.utils.net.exception;

/** Failure to reach a server or to exchange data with it */
public class NetworkException extends Exception {

	private static final long serialVersionUID = 1L;
}
