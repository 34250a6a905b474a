package com.jalsafen.utils.phone.model;

import java.io.Serializable;

/** A card bound for credit card repayment */
public class BoundCard implements Serializable {

	private static final long serialVersionUID = 1L;

	public String cardNo;
	public String bankName;
}
