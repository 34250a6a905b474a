package com.jalsafen.utils.model;

import java.io.Serializable;

/** A fee type: title and content (mcc) in the fee change list, transFee* in the fee table */
@SuppressWarnings("serial")
public class FeeAgentMcc implements Serializable {
	public String title;
	public String content;
	public boolean custSupportFee;

	public String transFeeName;
	public String transFeeType;
	public boolean isDefault;
}
