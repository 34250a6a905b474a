/*
 * Request that encodes a card number and a business type as "cardNo|type" bytes through toBytes.
 */
package com.jalsafen.utils.model.request;

import com.jalsafen.utils.net.base.BaseRequest;

public class CardInfoRequest extends BaseRequest {

	private int businessType;
	private String bankcardNo;

	public void setCardInfo(String bankcardNo, int businessType) {
		this.bankcardNo = bankcardNo;
		this.businessType = businessType;
	}

	@Override
	public byte[] toBytes() {
		// Example: card "123" with type 1 gives "123|1"; a null card gives "null|1".
		StringBuffer sb = new StringBuffer();
		sb.append(bankcardNo);
		sb.append("|");
		sb.append(businessType);
		// getBytes() uses the platform default charset.
		return sb.toString().getBytes();
	}

	@Override
	public String toString() {
		return "RequestCardInfoBean [bankcardNo=" + bankcardNo + ", businessType=" + businessType + ", field5=" + field5
				+ ", operatorCode=" + operatorCode + ", loginKey=" + loginKey + ", macKey=" + macKey + "]";
	}
}
