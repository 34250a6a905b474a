/*
 * Shop details, plus two PayOrderItem lists named details and items, and totalPage kept as a
 * string.
 */
package com.jalsafen.utils.model;

import java.util.List;

public class ShopInfo {

	public String shopNo;
	public String shopName;
	public String address;
	public String phone;
	public String status;

	public List<PayOrderItem> details;
	public List<PayOrderItem> items;
	public String totalPage;

}
