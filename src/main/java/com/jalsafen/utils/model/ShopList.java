/*
 * Wraps a list of SettleBill entries in the field named shops.
 */
package com.jalsafen.utils.model;

import java.util.ArrayList;

public class ShopList {
	public ArrayList<SettleBill> shops;
}
