package com.jalsafen.utils.phone.error;

import com.jalsafen.utils.net.exception.NetworkException;

/** The phone server could not be reached or the exchange broke off */
public class CommException extends NetworkException {

	private static final long serialVersionUID = 1L;
}
