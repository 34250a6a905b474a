/*
 * Public text fields with no behaviour; each stays null until assigned, and nothing here checks or
 * converts them.
 */
package com.jalsafen.utils.model;

/** Real-name authentication state */
public class AuthInfo {
	public String resultCode;
	public String resultMsg;
	public String idCard;
	public String bankAccountName;
	public String debitStatus;
	public String creditStatus;
	public String phoneNo;

	public String idCardNo;
	public String name;
	public String bankCode;
	public String authStatus;
	public String bankCardNo;
	public String deditStatus;
}
