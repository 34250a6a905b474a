/*
 * Plain holder of three public card strings, with no behaviour.
 */
package com.jalsafen.utils.phone.response;

public class ResponseCardBean {
	public String cardType;
	public String cardNo;
	public String cardName;
}
