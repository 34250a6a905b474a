package com.jalsafen.zyt.util.constant;

/**
 * Which table an error code is looked up in: reader errors (NL Newland, ST Centerm, LT Landi),
 * host reply codes per trade (TRANS, RCG recharge, CCPB repayment, BALANCE) and order states.
 */
public enum ErrorCategory {
	NL, ST, LT, TRANS, RCG, CCPB, BALANCE, ORDER_STATUS
}
