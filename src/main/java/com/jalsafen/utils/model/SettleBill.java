/*
 * Bean of one settlement bill; every field, amounts and counts included, is kept as text.
 */
package com.jalsafen.utils.model;

/** A settlement bill */
public class SettleBill {
	public String id;
	public String payTime;
	public String settleAmount;
	public String fee;
	public String status;
	public String payAmount;
	public String totalCount;
	public String errorMessage;
}
