package com.jalsafen.utils.iso8583.common;

/** ISO 8583 transactions, each with the message type (MTI) it is sent with. */
public enum TransactionType {
	PURCHASE("0200"), PURCHASE_VOID("0200"), BALANCE("0200"), CREDIT_CARD_PAY("0200"),
	MOBILE_CHARGE("0200"), ID_RECOGNIZE("0200"), SIGN_IN("0800"), SETTLE("0500"),
	SIGNATURE("0820"), IC_PK_PARAM_QUERY("0800"), IC_PK_PARAM_DOWNLOAD("0800"),
	IC_PK_PARAM_FINISH("0800");

	public final String mti;

	TransactionType(String mti) {
		this.mti = mti;
	}
}
