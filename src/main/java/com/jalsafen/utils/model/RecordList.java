package com.jalsafen.utils.model;

import java.util.ArrayList;

public class RecordList {
	/**
	 * The element type is ResultItem; null until assigned.
	 */
	public ArrayList<ResultItem> records;
}
