/*
 * Serializable order row; hasReceipt starts false and every text field null.
 */
package com.jalsafen.utils.model;

import java.io.Serializable;

@SuppressWarnings("serial")
public class OrderInfo implements Serializable {
	public String orderId;
	public String externalId;
	public String amount;
	public String pan;
	public String createTime;
	public String status;
	public String customerNo;
	public boolean hasReceipt;
}
