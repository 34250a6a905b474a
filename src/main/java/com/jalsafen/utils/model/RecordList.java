package com.jalsafen.utils.model;

import java.util.ArrayList;

public class RecordList {
	/**
	 * The element type is OrderInfo; null until assigned.
	 */
	public ArrayList<OrderInfo> records;
}
