/*
 * Lists the phone message types, each carrying the two-digit code that MessageBuilder writes first
 * in a request frame, from 01 for login through 15.
 */
package com.jalsafen.utils.parse;

/** Phone message type; code is its 2-digit wire code */
public enum UpdateType {
	LEFU_TONG_LOGIN("01"), LEFU_TONG_LOGOUT("02"), UPDATE_PARAMS("03"), TRANS("04"), BALANCE_SEARCH("05"),
	CREDIT_CARD_PAY_BACK("06"), MOBILE_RECHARGE("07"), SIGN_PIC("08"), GET_SIGN("09"), GET_CARDINFO("10"),
	GET_RECHARGEAMOUNT("11"), ORDER_SETTLE_LIST("12"), CHECK_LOGIN_PWD("13"), UPDATE_APP_1("14"), UPDATE_APP_2("15");

	public final String code;

	UpdateType(String code) {
		this.code = code;
	}
}
