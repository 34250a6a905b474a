/*
 * Plain bank record holding its name, code and abbreviation, all strings.
 */
package com.jalsafen.utils.model;

public class Bank {
	public String bankName;
	public String bankCode;
	public String bankAbbr;
}
