/*
 * Bean holding one profit entry: an amount and its date, as text.
 */
package com.jalsafen.utils.model;

public class ProfitItem {
	public String amount;
	public String date;
}
