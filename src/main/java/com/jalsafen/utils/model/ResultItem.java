/*
 * Holds the same five strings as RecordDetail: status, date, title, content and remark.
 */
package com.jalsafen.utils.model;

public class ResultItem {
	public String status;
	public String date;
	public String title;
	public String content;
	public String remark;
}
