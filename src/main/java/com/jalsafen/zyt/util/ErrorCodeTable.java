/*
 * Turns a code and an ErrorCategory into display text. Two static tables are filled once when the
 * class loads, and getMessage picks one by category. Every other public lookup except get, whether
 * it takes a String or an int, ends in getMessage, so a change there changes them all. The int
 * forms pass the code through String.valueOf, so 5 becomes "5" and never matches a two-character
 * key such as "05".
 */
package com.jalsafen.zyt.util;

import java.util.HashMap;

import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.constant.ErrorCategory;

/**
 * Text for an error code: host reply codes (field 39) from the texts the app downloads at login
 * (AppContext.transErrorMessages), else the UnionPay reply-code meanings; reader and server codes
 * shown as the code itself; order states by name.
 */
public class ErrorCodeTable {

	/**
	 * Reply code to text, filled from the paired array in the static block; keys are exact,
	 * case-sensitive strings such as "A0".
	 */
	private static final HashMap<String, String> HOST_CODES = new HashMap<String, String>();
	/**
	 * Order-state or card-kind name to its display text; "Y" and "D" both map to the same text.
	 */
	private static final HashMap<String, String> ORDER_STATES = new HashMap<String, String>();

	static {
		String[] host = { "00", "交易成功", "01", "请持卡人与发卡银行联系", "03", "无效商户", "04", "此卡被没收",
				"05", "持卡人认证失败", "12", "无效交易", "13", "无效金额", "14", "无效卡号", "15", "此卡无对应发卡方",
				"22", "操作有误，请重试", "25", "未能找到原始交易", "30", "报文格式错误", "33", "过期卡", "34", "有作弊嫌疑",
				"36", "受限制的卡", "40", "发卡行不支持的交易", "41", "挂失卡", "43", "被窃卡", "51", "余额不足",
				"54", "过期卡", "55", "密码错误", "57", "不允许持卡人进行的交易", "58", "不允许终端进行的交易",
				"59", "卡片校验错误", "61", "超出金额限制", "62", "受限制的卡", "64", "原始金额错误", "65", "超出取款次数限制",
				"68", "交易超时", "75", "密码错误次数超限", "90", "日切处理中", "91", "发卡方状态不正常", "94", "重复交易",
				"96", "系统故障", "97", "终端号未登记", "98", "发卡方超时", "99", "PIN格式错", "A0", "MAC校验错，请重新签到" };
		// The array alternates key and value, so each pass takes one pair; an odd length would
		// throw ArrayIndexOutOfBoundsException while the class loads.
		for (int i = 0; i < host.length; i += 2) {
			HOST_CODES.put(host[i], host[i + 1]);
		}
		String[] states = { "SUCCESS", "成功", "SETTLED", "已结算", "REPEAL", "已撤销", "PURCHASE", "消费", "Y", "借记卡",
				"YB", "信用卡", "D", "借记卡" };
		for (int i = 0; i < states.length; i += 2) {
			ORDER_STATES.put(states[i], states[i + 1]);
		}
	}

	public String getMessage(String code, ErrorCategory category) {
		if (code == null) {
			return "";
		}
		// A null category throws NullPointerException here, after the null-code check has passed.
		switch (category) {
		case TRANS:
		case RCG:
		case CCPB:
		case BALANCE: {
			// Downloaded texts take precedence over the built-in table, so a host text for "51"
			// replaces the built-in one.
			String text = AppContext.transErrorMessages.get(code);
			if (text == null) {
				text = HOST_CODES.get(code);
			}
			// An unknown code comes back in brackets, e.g. "ZZ" gives "(ZZ)", so a non-null code
			// never yields null.
			return text != null ? text : "(" + code + ")";
		}
		case ORDER_STATUS: {
			String text = ORDER_STATES.get(code);
			// Unknown order states show the raw code, without brackets.
			return text != null ? text : code;
		}
		// The reader categories NL, ST and LT land here and show only the bracketed code.
		default:
			return "(" + code + ")";
		}
	}

	public String getMessage(int code, ErrorCategory category) {
		return getMessage(String.valueOf(code), category);
	}

	/** A downloaded transaction error text, null when the host sent none for the code. */
	public String get(String code) {
		return AppContext.transErrorMessages.get(code);
	}

	public String describe(String code, ErrorCategory category) {
		return getMessage(code, category);
	}

	public String describe(int code, ErrorCategory category) {
		return getMessage(code, category);
	}

	public String getErrorMessage(String code, ErrorCategory category) {
		return getMessage(code, category);
	}

	public String getErrorMessage(int code, ErrorCategory category) {
		return getMessage(code, category);
	}

	public String getDeviceErrorMessage(int code, ErrorCategory category) {
		return getMessage(code, category);
	}

	public String describeError(int code, ErrorCategory category) {
		return getMessage(code, category);
	}

	public String fromCode(int code, ErrorCategory category) {
		return getMessage(code, category);
	}

	public String fromResponse(String code, ErrorCategory category) {
		return getMessage(code, category);
	}

	public String translate(String code, ErrorCategory category) {
		return getMessage(code, category);
	}

	public String resolve(String code, ErrorCategory category) {
		return getMessage(code, category);
	}

	public String map(int code, ErrorCategory category) {
		return getMessage(code, category);
	}

	public String getText(String code, ErrorCategory category) {
		return getMessage(code, category);
	}
}
