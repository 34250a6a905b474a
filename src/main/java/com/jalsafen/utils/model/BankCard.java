/*
 * Plain card record: type, bank, number, holder and expiry, all as strings.
 */
package com.jalsafen.utils.model;

public class BankCard {
	public String cardType;
	public String bankName;
	public String cardNo;
	public String holderName;
	public String expiryDate;
}
