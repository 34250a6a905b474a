/*
 * Serializable order record that keeps every field, amount and status included, as a string;
 * toString lists all fields in declaration order.
 */
package com.jalsafen.utils.model;

import java.io.Serializable;

/**
 * @description 订单对象
 */
public final class Order implements Serializable {
	public String orderId;
	public String cardNo;
	public String realCardNo;
	public String amount;
	public String orderNo;
	public String batchNo;
	public String traceNo;
	public String orderTime;
	public String orderStatus;
	public String signStatus;

	/**
	 * String concatenation prints any unset field as the word null.
	 */
	@Override
	public String toString() {
		return "Order [orderId=" + orderId + ", cardNo=" + cardNo + ", realCardNo=" + realCardNo + ", amount=" + amount
				+ ", orderNo=" + orderNo + ", batchNo=" + batchNo + ", traceNo=" + traceNo + ", orderTime=" + orderTime
				+ ", orderStatus=" + orderStatus + ", signStatus=" + signStatus + "]";
	}
}
