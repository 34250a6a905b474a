/*
 * Public fields, all set together by the one constructor and still assignable afterwards.
 */
package com.jalsafen.utils.model;

public class BankBranch {
	public String code;
	public String name;
	public String clearingBankCode;

	public BankBranch(String code, String name, String clearingBankCode) {
		this.code = code;
		this.name = name;
		this.clearingBankCode = clearingBankCode;
	}
}
