/*
 * Plain config entry: code, value, name, type and remark, all strings.
 */
package com.jalsafen.utils.model;

public class ConfigEntry {
	public String entryCode;
	public String entryValue;
	public String entryName;
	public String entryType;
	public String entryRemark;
}
