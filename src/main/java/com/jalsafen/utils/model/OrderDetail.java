/*
 * Serializable holder of a withdrawal's text fields: amounts, dates, statuses and result codes,
 * then remarks and reasons for the steps of its timeline. No method here reads, converts or checks
 * them, so each stays null until assigned.
 */
package com.jalsafen.utils.model;

import java.io.Serializable;

/** A withdrawal and the steps of its timeline */
@SuppressWarnings("serial")
public class OrderDetail implements Serializable {
	public String resultCode;
	public String resultMsg;
	public String amount;
	public String completeDate;
	public String payStatus;
	public String minute;
	public String payDate;
	public String arrivalAmount;
	public String detailResultCode;
	public String detailResultMsg;
	public String status;
	public String transDate;
	public String fee;
	public String creditDate;
	public String riskDate;
	public String accounted;
	public String riskTriggered;

	public String launchRemark;
	public String expectedPayTime;
	public String confirmRemark;
	public String payRemark;
	public String refundRemark;
	public String failReason;
	public String failRemark;
}
