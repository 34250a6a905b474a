/*
 * Two text fields, result and reason, with no behaviour or checks.
 */
package com.jalsafen.utils.model;

public class ApiResult {
	public String result;
	public String reason;
}
