/*
 * Filled by OrderSettleListTask, which sets orderListBean only on a "00" reply and rejects a null
 * parse result there.
 */
package com.jalsafen.utils.phone.response;

import com.jalsafen.utils.base.BaseMessage;
import com.jalsafen.utils.model.OrderSettleList;

public class ResponseOrderSettleListBean extends BaseMessage {
	public OrderSettleList orderListBean;
	
	@Override
	public String toString() {
		return "ResponseOrderSettleListBean [orderListBean=" + orderListBean
				+ ", responseCode=" + tag + ", errorMsg=" + value
				+ "]";
	}
}
