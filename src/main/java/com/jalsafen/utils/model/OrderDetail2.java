/*
 * Public text fields only, so amounts, times and card numbers stay exactly as assigned; unlike
 * OrderDetail this class is not Serializable.
 */
package com.jalsafen.utils.model;

/** One card transaction as the order detail screen shows it */
public class OrderDetail2 {
	public String amount;
	public String cardNo;
	public String time;
	public String status;
	public String merchantNo;
	public String type;
	public String cardBank;
	public String terminalNo;
	public String batchNo;
	public String cardType;
	public String referNo;
	public String customerOrderCode;
	public String sysTraceNo;
	public String accounted;
	public String signPicStatus;
	public String uploadSignPicType;
	public String fee;
	public String failCode;
	public String failMsg;
	public String authorizeNo;
}
