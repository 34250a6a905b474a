/*
 * Public fields with no behaviour: text values, plus orders, a list of OrderInfo that stays null
 * until assigned; the fields after orders form a second set of names.
 */
package com.jalsafen.utils.model;

import java.util.ArrayList;

/** The merchant's home and account summary */
public class AccountInfo {
	public String merchantName;
	public String customerNo;
	public String balance;
	public String todayAmount;
	public String todayCount;
	public String lastPayText;
	public String settleDate;
	public String accountStatus;
	public String servicePhone;
	public String phoneNo;
	public ArrayList<OrderInfo> orders;

	public String shopName;
	public String tradeAmount;
	public String tradeCount;
	public String merchantStatus;
	public String phoneNumber;
	public String settingInfo;
	public String extraInfo;
	public String status;
}
