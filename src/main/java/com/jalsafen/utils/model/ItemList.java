/*
 * Wraps a list of RecordDetail entries; the field starts null.
 */
package com.jalsafen.utils.model;

import java.util.ArrayList;

public class ItemList {
	public ArrayList<RecordDetail> items;
}
