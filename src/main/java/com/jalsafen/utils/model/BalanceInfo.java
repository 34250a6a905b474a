/*
 * Two text fields: an available balance and its earnings time.
 */
package com.jalsafen.utils.model;

public class BalanceInfo {
	public String availableTransitBalance;
	public String earningsTime;
}
