/*
 * Summary figures held as text with no parsing; Serializable, with the serial warning suppressed
 * by the annotation.
 */
package com.jalsafen.utils.model;

import java.io.Serializable;

@SuppressWarnings("serial")
public class AccountSummaryInfo implements Serializable {
	public String totalAmount;
	public String totalInterest;
	public String yestodayInterest;
	public String tenThousandToday;
	public String incomeThisWeek;
	public String incomeThisMonth;
	public String availableTransitBalance;
	public String investAmount;
	public String earningsTime;
	public String autoStatus;
}
