/*
 * Serializable fee-adjustment result holding audit fields, a FeeAgentMcc list, and code, title and
 * remark strings.
 */
package com.jalsafen.utils.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 调整交易费数据
 */

@SuppressWarnings("serial")
public class ChangeFeeResult implements Serializable {

	public boolean feeModel;
	public double auditCount;
	public String auditMessage;
	/**
	 * Starts as an empty list, not null, unlike the other reference fields.
	 */
	public ArrayList<FeeAgentMcc> resultList = new ArrayList<FeeAgentMcc>();

	public String code;
	public String title;
	public String remark;

	@Override
	public String toString() {
		return "ChangeTransFeeResult [feeModle=" + feeModel + ", auditCount=" + auditCount + ", auditMeg="
				+ auditMessage + ", resultList=" + resultList + "]";
	}
}
