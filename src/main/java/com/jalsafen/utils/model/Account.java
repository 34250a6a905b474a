/*
 * Plain serializable record of one account: holder name, card number and bank name.
 */
package com.jalsafen.utils.model;

import java.io.Serializable;

/**
 * 账户
 */

public class Account implements Serializable {

	public String accountName; // 姓名
	public String accountNo; // 卡号
	public String bankName; // 银行
}
