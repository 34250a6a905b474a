/*
 * Looks up the bank behind a card number. execute builds a GET_CARDINFO frame from the request's
 * toBytes() body, terminal and operator numbers, payload and key, and sends it on a new socket.
 * parseResponse splits the reply with the same key. The result code goes to resultCode, not tag.
 */
package com.jalsafen.utils.phone.client;

import com.jalsafen.utils.phone.base.BaseTask;
import com.jalsafen.utils.phone.error.SocketCore;
import com.jalsafen.utils.model.request.CardInfoRequest;
import com.jalsafen.utils.phone.response.ResponseCardInfoBean;
import com.jalsafen.utils.phone.parse.MessageBuilder;
import com.jalsafen.utils.phone.parse.MsgMacType;
import com.jalsafen.utils.parse.MsgMacVerifier;
import com.jalsafen.utils.parse.UpdateType;

/** 获取卡号银行信息接口 */
public class GetCardInfoTask extends BaseTask<ResponseCardInfoBean, CardInfoRequest> {
	@Override
	public ResponseCardInfoBean execute(CardInfoRequest request) throws Exception {

		byte[] message = MessageBuilder.build(UpdateType.GET_CARDINFO,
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
	protected ResponseCardInfoBean parseResponse(String key,byte[] message) throws Exception {
		ResponseCardInfoBean bean = new ResponseCardInfoBean();
		// Unlike most tasks here, there is no try/catch, so exceptions reach the caller unchanged.
		// For example, a "00" reply with only four fields makes msgs[4] throw
		// ArrayIndexOutOfBoundsException.
		String[] msgs = MsgMacVerifier.verifyAndSplit(MsgMacType.MSG_MAC_TYPE_LOGIN,UpdateType.GET_CARDINFO,key,message);
		if ("00".equals(msgs[0])) {

			// On success, field 1 is skipped: fields 2, 3 and 4 become cardType, bankNo and
			// bankName.
			bean.resultCode = msgs[0];
			bean.cardType = msgs[2];
			bean.bankNo = msgs[3];
			bean.bankName = msgs[4]; 
		} else {

			bean.resultCode = msgs[0];
			// On failure only field 1 is kept, as value. cardType, bankNo and bankName stay null.
			bean.value = msgs[1]; 
		}
		return bean;
	}
}
