/*
 * One transaction row: number, card number, time and amount, all strings.
 */
package com.jalsafen.utils.model;

public class TransDetail {

	public String transNo;
	public String cardNo;
	public String transTime;
	public String amount;

}
