/*
 * Requests the list of orders awaiting settlement. execute builds an ORDER_SETTLE_LIST frame from
 * the request's body, terminal and operator numbers, payload and key, and sends it on a new
 * socket. parseResponse reads the reply with the same key. A "00" reply's second field goes
 * through JsonParser.parsePendingSettlement into orderListBean; any other code stores tag and
 * value.
 */
package com.jalsafen.utils.phone.client;

import com.jalsafen.utils.phone.base.BaseTask;
import com.jalsafen.utils.phone.error.SocketCore;
import com.jalsafen.utils.model.request.OrderSettleListRequest;
import com.jalsafen.utils.phone.response.ResponseOrderSettleListBean;
import com.jalsafen.utils.parse.JsonParser;
import com.jalsafen.utils.phone.parse.MessageBuilder;
import com.jalsafen.utils.phone.parse.MessageParseException;
import com.jalsafen.utils.phone.parse.MsgMacType;
import com.jalsafen.utils.parse.MsgMacVerifier;
import com.jalsafen.utils.parse.UpdateType;

public class OrderSettleListTask extends BaseTask<ResponseOrderSettleListBean, OrderSettleListRequest>{

	@Override
	public ResponseOrderSettleListBean execute(OrderSettleListRequest request) throws Exception {


		byte[] message = MessageBuilder.build(UpdateType.ORDER_SETTLE_LIST,
						request.terminalNo, 
						request.operatorNo,
						request.toBytes(),
						request.payload,
						null,
						null,
						MsgMacType.MSG_MAC_TYPE_LOGIN,
						request.key, 
						null
						);

		byte[] response = SocketCore.sendWithNewSocket(message);
		return parseResponse(request.key,response);
	}
	@Override
	protected ResponseOrderSettleListBean parseResponse(String key,byte[] message) throws Exception {


		ResponseOrderSettleListBean bean = new ResponseOrderSettleListBean();
		try{
			String[] msgs = MsgMacVerifier.verifyAndSplit(MsgMacType.MSG_MAC_TYPE_LOGIN ,UpdateType.ORDER_SETTLE_LIST,key,message);

			if(!"00".equals(msgs[0])){

				bean.tag = msgs[0];
				bean.value = msgs[1];
			}else {

				bean.tag = msgs[0];
				// A null parse result is treated as an error. So a bean returned with tag "00"
				// always has a non-null orderListBean.
				bean.orderListBean = JsonParser.parsePendingSettlement(msgs[1]);
				if (bean.orderListBean == null) {
					// This exception is raised inside the try. The catch below replaces it with a
					// new MessageParseException carrying the same text.
					throw new MessageParseException("parse response data error");
				}
			}
		}catch(Exception e){
			// Every failure in the block, from splitting, a short reply or the JSON step, reaches
			// the caller as this one exception type.
			MessageParseException exception = new MessageParseException("parse response data error");
			throw exception;
		}
		return bean;
	}

}
