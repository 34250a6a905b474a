/*
 * A message with an int code that reads 0 when unset.
 */
package com.jalsafen.utils.model;

public class StatusResult {
	public String message;
	public int code;
}
