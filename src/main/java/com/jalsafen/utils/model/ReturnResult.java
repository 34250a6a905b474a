/*
 * Bean pairing a status text with a data text from a reply.
 */
package com.jalsafen.utils.model;

public class ReturnResult {
	public String status;
	public String data;
}
