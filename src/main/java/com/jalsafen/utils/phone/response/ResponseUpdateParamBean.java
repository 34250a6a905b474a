/*
 * Filled by UpdateParamsTask from reply fields 1 to 3 on "00". All three stay null on other codes.
 */
package com.jalsafen.utils.phone.response;

import com.jalsafen.utils.base.BaseMessage;

public class ResponseUpdateParamBean extends BaseMessage {

	public String terminalCode;
	public String shopCode;
	public String masterKeyValue;
	@Override
	public String toString() {
		// Omits the inherited tag and value, so failure details do not show here.
		return "ResponseUpdateParamBean [terminalCode=" + terminalCode
				+ ", shopCode=" + shopCode + ", masterKeyValue="
				+ masterKeyValue + "]";
	}
}
