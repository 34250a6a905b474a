/*
 * Config group with code, name, type, status and remark, plus a ConfigItem list.
 */
package com.jalsafen.utils.model;

import java.util.List;

public class ConfigGroup {
	public String groupCode;
	public String groupName;
	public String groupType;
	public String groupStatus;
	public String groupRemark;
	public List<ConfigItem> items;
}
