/*
 * Bean pairing a result text with a reason text from a reply.
 */
package com.jalsafen.utils.model;

public class ResultMessage {
	public String result;
	public String reason;
}
