/*
 * Wraps a list of TransDetail rows; the field starts null.
 */
package com.jalsafen.utils.model;

import java.util.ArrayList;

public class TransDetailGroup {
	public ArrayList<TransDetail> details;
}
