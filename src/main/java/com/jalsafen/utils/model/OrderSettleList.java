/*
 * Serializable list of orders waiting for settlement, with their count and sum as strings.
 */
package com.jalsafen.utils.model;

import java.io.Serializable;
import java.util.List;

/**
 * @description 订单结算对象
 */
@SuppressWarnings("serial")
public final class OrderSettleList implements Serializable {
	public String waitSettleCount;
	public String waitSettleSum;
	public List<Order> orderList;

	/**
	 * The list prints through each Order's own toString.
	 */
	@Override
	public String toString() {
		return "OrderSettleListBean [waitSettleCount=" + waitSettleCount + ", watiSettleSum=" + waitSettleSum
				+ ", orderList=" + orderList + "]";
	}
}
