package com.jalsafen.utils.phone.model;

/** result "true" on success, message otherwise */
public class ResultBean {
	public String result;
	public String message;
}
