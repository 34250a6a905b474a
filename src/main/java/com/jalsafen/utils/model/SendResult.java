/*
 * Holds a send outcome; the amounts use boxed Double, so an unset amount stays null rather than
 * 0.0.
 */
package com.jalsafen.utils.model;

@SuppressWarnings("serial")
public class SendResult {

	public Double cashWithdrawal;
	public String message;
	public String cardNum;
	public String name;
	public String paymentDate;
	public Double transFee;
	public Double dayRemainingSum;
	public String state;
	public Double balance;

	/**
	 * Leaves out message and balance; null amounts print as null.
	 */
	@Override
	public String toString() {
		return "ZZTXSendResult [CashWithdrawal=" + cashWithdrawal + ", cardNum=" + cardNum + ", name=" + name
				+ ", PaymentDate=" + paymentDate + ", transFee=" + transFee + ", DayRemainingSum=" + dayRemainingSum
				+ ", state=" + state + "]";
	}

}
