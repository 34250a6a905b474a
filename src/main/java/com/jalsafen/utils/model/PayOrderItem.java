package com.jalsafen.utils.model;

/** A remittance to the merchant's bank account */
public class PayOrderItem {
	public String cardNum;
	public String reason;
	public String time;
	public String amount;
	public String state;
}
