/*
 * Wraps a list of ResultItem entries; the field starts null.
 */
package com.jalsafen.utils.model;

import java.util.ArrayList;

public class ResultList{
	public ArrayList<ResultItem> items;
}
