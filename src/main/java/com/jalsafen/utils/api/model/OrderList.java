/*
 * Wraps a list of OrderInfo; orders is null until assigned.
 */
package com.jalsafen.utils.api.model;

import com.jalsafen.utils.model.OrderInfo;

import java.util.ArrayList;

public class OrderList {
	public ArrayList<OrderInfo> orders;
}
