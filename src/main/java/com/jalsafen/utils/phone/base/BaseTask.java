package com.jalsafen.utils.phone.base;

/**
 * One request/reply exchange with the phone server: T is the reply bean, R the request.
 */
public abstract class BaseTask<T, R> {

	public abstract T execute(R request) throws Exception;

	/** Verifies and splits the reply; key is the MAC key of the exchange. */
	protected abstract T parseResponse(String key, byte[] message) throws Exception;
}
