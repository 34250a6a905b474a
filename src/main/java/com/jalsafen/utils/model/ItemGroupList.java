/*
 * Wraps a list of ProfitItem entries; the field starts null.
 */
package com.jalsafen.utils.model;

import java.util.ArrayList;

public class ItemGroupList {
	public ArrayList<ProfitItem> items;
}
