/*
 * Plain config item: code, value, name and remark, all strings.
 */
package com.jalsafen.utils.model;

public class ConfigItem {
	public String itemCode;
	public String itemValue;
	public String itemName;
	public String itemRemark;
}
