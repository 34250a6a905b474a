/*
 * Group number, name and date, with a list of SignInfo entries.
 */
package com.jalsafen.utils.model;

import java.util.List;

public class SignGroup {
	public String groupNo;
	public String groupName;
	public String groupDate;
	public List<SignInfo> signs;
}
