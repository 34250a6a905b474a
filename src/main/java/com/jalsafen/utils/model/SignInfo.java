/*
 * One sign entry with number, name, date and status strings.
 */
package com.jalsafen.utils.model;

public class SignInfo {

	public String signNo;
	public String signName;
	public String signDate;
	public String signStatus;
}
