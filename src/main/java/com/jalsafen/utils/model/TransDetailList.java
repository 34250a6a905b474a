/*
 * Wraps a list of NoticeItem entries in the field named details.
 */
package com.jalsafen.utils.model;

import java.util.ArrayList;

public class TransDetailList{
	public ArrayList<NoticeItem> details;
}
