/*
 * Sends a mobile recharge and reads back the 8583 reply. execute builds a MOBILE_RECHARGE frame
 * from the request's terminal and operator numbers, 8583 bytes, payload and key. parseResponse
 * reads the reply with the same key. A "00" first field turns the second field into isoMessage
 * bytes; any other code stores tag and value.
 */
package com.jalsafen.utils.phone.client;

import com.jalsafen.utils.iso8583.util.HexUtil;
import com.jalsafen.utils.phone.base.BaseTask;
import com.jalsafen.utils.phone.error.SocketCore;
import com.jalsafen.utils.model.request.TransRequest;
import com.jalsafen.utils.phone.response.ResponseTransBean;
import com.jalsafen.utils.phone.parse.MessageBuilder;
import com.jalsafen.utils.phone.parse.MessageParseException;
import com.jalsafen.utils.phone.parse.MsgMacType;
import com.jalsafen.utils.parse.MsgMacVerifier;
import com.jalsafen.utils.parse.UpdateType;

public class MobileRechargeTask extends BaseTask<ResponseTransBean, TransRequest> {
	@Override
	public ResponseTransBean execute(TransRequest request) throws Exception {
		
		byte[] message = MessageBuilder.build(UpdateType.MOBILE_RECHARGE,
						request.terminalNo, 
						request.operatorNo,
						request.getMsg8583(), 
						request.payload,
						null,
						null,
						MsgMacType.MSG_MAC_TYPE_LOGIN,
						request.key, 
						null
						);
		// Sends through sendWithPreSocket, as CreditCardPayBackTask and TransTask do. The query
		// tasks call sendWithNewSocket.
		byte[] response = SocketCore.sendWithPreSocket(message);
		return parseResponse(request.key,response);
	}
	@Override
	protected ResponseTransBean parseResponse(String key,byte[] message) throws Exception {
		
		ResponseTransBean bean = new ResponseTransBean();
		try{
			// A one-field error reply, a hex conversion failure or any other exception here
			// surfaces as a MessageParseException with a fixed text.
			String[] msgs = MsgMacVerifier.verifyAndSplit(MsgMacType.MSG_MAC_TYPE_LOGIN ,UpdateType.MOBILE_RECHARGE,key,message);
			if (!"00".equals(msgs[0])) {
				bean.tag = msgs[0];
				bean.value = msgs[1];
			} else {
				bean.tag = msgs[0];
				bean.isoMessage = HexUtil.hexToBytes(msgs[1]);
			}
		}catch(Exception e){
			MessageParseException exception = new MessageParseException("parse response data error");
			throw exception;
		}
		return bean;
	}
}
