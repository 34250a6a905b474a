package com.jalsafen.utils.model;

/** State of the credit card (raise limit) authentication */
public class CustomerState {
	public String code;
	public String message;
	public String bankAccountName;
	public String cardNum;
	public String cardType;
	public String bankCode;
	public String creditCheckInfo;
	public String creditStatus;
	public String describe;
}
