/*
 * Bean pairing a result text with a reason text from a reply.
 */
package com.jalsafen.utils.model;

public class SimpleResult {
	public String result;
	public String reason;
}
