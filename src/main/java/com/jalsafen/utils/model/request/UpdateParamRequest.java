/*
 * Request that encodes sn and updateFlag as "sn|flag" bytes; both fields are inherited, not
 * declared here.
 */
package com.jalsafen.utils.model.request;

import com.jalsafen.utils.net.base.BaseRequest;

public class UpdateParamRequest extends BaseRequest {


	public void setUpdateParam(String sn, String updateFlag) {
		this.sn = sn;
		this.updateFlag = updateFlag;
	}

	@Override
	public byte[] toBytes() {
		// Example: sn "A1" with flag "1" gives "A1|1"; unset fields print as null.
		StringBuffer sb = new StringBuffer();
		sb.append(sn);
		sb.append("|");
		sb.append(updateFlag);
		return sb.toString().getBytes();
	}

	@Override
	public String toString() {
		return "RequestUpdateParamBean [sn=" + sn + ", updateFlag=" + updateFlag + ", field5=" + field5
				+ ", operatorCode=" + operatorCode + ", loginKey=" + loginKey + ", macKey=" + macKey + "]";
	}
}
