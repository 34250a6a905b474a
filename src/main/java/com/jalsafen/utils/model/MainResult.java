/*
 * Holds a shop name, amounts and a remark; the amounts are primitive doubles, so unset amounts
 * read as 0.0, not null, and toString leaves out remark and balance.
 */
package com.jalsafen.utils.model;

@SuppressWarnings("serial")
public class MainResult {

	public String shopName;
	public double accountAmount;
	public double availableCash;
	public double dayRemainingSum;
	public String remark;
	public double balance;

	@Override
	public String toString() {
		return "ZZTXMainResult [shopName=" + shopName + ", AccountAmount=" + accountAmount + ", AvailableCash="
				+ availableCash + ", DayRemainingSum=" + dayRemainingSum + "]";
	}

}
