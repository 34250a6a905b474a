/*
 * Serializable notice record with title, content, date, status and remark strings.
 */
package com.jalsafen.utils.model;

import java.io.Serializable;

public class NoticeItem implements Serializable {
	public String title;
	public String content;
	public String date;
	public String status;
	public String remark;

}
