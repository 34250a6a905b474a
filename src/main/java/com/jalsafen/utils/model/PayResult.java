package com.jalsafen.utils.model;

/** Result of a BBPOS trade sent over HTTP */
public class PayResult {
	public String status;
	public String message;
	public String retrievalReferenceNumber;
	public String code;
	public String tlv;
	public String transSource;
	public String exCode;
}
