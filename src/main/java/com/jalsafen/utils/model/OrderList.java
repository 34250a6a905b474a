/*
 * Serializable order list: status fields, daily totals and credit figures as strings, plus Order
 * records.
 */
package com.jalsafen.utils.model;

import java.io.Serializable;
import java.util.List;

/**
 * @description 订单列表对象
 */
@SuppressWarnings("serial")
public final class OrderList implements Serializable {
	public String status;
	public String message;
	public String todayCount;
	public String todaySum;

	public String creditDayLeft;
	public String creditMonthLeft;
	public List<Order> orders;

	/**
	 * Omits status and message; the orders print through each Order's own toString.
	 */
	@Override
	public String toString() {
		return "OrderListBean [todayCount=" + todayCount + ", todaySum=" + todaySum + ", creditDayLeft=" + creditDayLeft
				+ ", creditMonthLeft=" + creditMonthLeft + ", orderList=" + orders + "]";
	}
}
