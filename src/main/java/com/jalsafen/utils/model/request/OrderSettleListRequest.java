/*
 * Request that sends a terminal code and a batch number, joined by "|", as the bytes from toBytes.
 */
package com.jalsafen.utils.model.request;

import com.jalsafen.utils.net.base.BaseRequest;

public class OrderSettleListRequest extends BaseRequest {

	private String terminalCode;
	private String batchNo;

	/**
	 * Call this before toBytes; otherwise the result is "null|null".
	 */
	public void setQuery(String terminalCode, String batchNo) {
		this.terminalCode = terminalCode;
		this.batchNo = batchNo;
	}

	@Override
	public byte[] toBytes() {
		StringBuffer sb = new StringBuffer();
		sb.append(terminalCode);
		sb.append("|");
		sb.append(batchNo);
		// Returns default-charset bytes; for example, "T1" and "005" give "T1|005".
		return sb.toString().getBytes();
	}

	@Override
	public String toString() {
		return "RequestOrderSettleListBean [terminalCode=" + terminalCode + ", batchNo=" + batchNo + ", field5="
				+ field5 + ", operatorCode=" + operatorCode + ", loginKey=" + loginKey + ", macKey=" + macKey + "]";
	}
}
