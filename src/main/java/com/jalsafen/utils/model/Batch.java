/*
 * Plain batch record; count and amount are kept as strings, not numbers.
 */
package com.jalsafen.utils.model;

public class Batch {
	public String batchNo;
	public String batchTime;
	public String batchCount;
	public String batchAmount;
}
