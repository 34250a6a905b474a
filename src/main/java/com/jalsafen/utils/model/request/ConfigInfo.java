/*
 * Plain key, value and extra strings.
 */
package com.jalsafen.utils.model.request;

public class ConfigInfo {
	public String key;
	public String value;
	public String extra;
}
