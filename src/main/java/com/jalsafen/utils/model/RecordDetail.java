/*
 * Plain record with status, date, title, content and remark strings.
 */
package com.jalsafen.utils.model;

public class RecordDetail {
	public String status;
	public String date;
	public String title;
	public String content;
	public String remark;
}
