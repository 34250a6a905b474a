/*
 * Fetches terminal parameters. execute builds an UPDATE_PARAMS frame from the request's body,
 * terminal and operator numbers, payload and key, and sends it on a new socket. parseResponse
 * reads the reply with the same key. A "00" reply carries three further fields; any other code
 * stores tag and value.
 */
package com.jalsafen.utils.phone.client;

import com.jalsafen.utils.phone.base.BaseTask;
import com.jalsafen.utils.phone.error.SocketCore;
import com.jalsafen.utils.model.request.UpdateParamRequest;
import com.jalsafen.utils.phone.response.ResponseUpdateParamBean;
import com.jalsafen.utils.phone.parse.MessageBuilder;
import com.jalsafen.utils.phone.parse.MessageParseException;
import com.jalsafen.utils.phone.parse.MsgMacType;
import com.jalsafen.utils.parse.MsgMacVerifier;
import com.jalsafen.utils.parse.UpdateType;

public class UpdateParamsTask extends BaseTask<ResponseUpdateParamBean ,UpdateParamRequest>  {

	@Override
	public ResponseUpdateParamBean execute(UpdateParamRequest request)
			throws Exception {
		byte[] message = MessageBuilder.build(UpdateType.UPDATE_PARAMS,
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
	protected ResponseUpdateParamBean parseResponse(String key, byte[] message)
			throws Exception {
		ResponseUpdateParamBean bean = new ResponseUpdateParamBean();
		try{
			// Any exception in this block, including a "00" reply with fewer than four fields, is
			// rethrown as a MessageParseException with a fixed text.
			String[] msgs = MsgMacVerifier.verifyAndSplit(MsgMacType.MSG_MAC_TYPE_LOGIN ,
					UpdateType.UPDATE_PARAMS,key,message);
			if (!"00".equals(msgs[0])) {
				bean.tag = msgs[0];
				bean.value = msgs[1];
			} else {
				bean.tag = msgs[0];
				// The field order is fixed: field 1 is terminalCode, field 2 is shopCode and field
				// 3 is masterKeyValue.
				bean.terminalCode = msgs[1];
				bean.shopCode = msgs[2]; 
				bean.masterKeyValue = msgs[3];
			}
		}catch(Exception e){
			MessageParseException exception = new MessageParseException("parse response data error");
			throw exception;
		}
		return bean;
	}

}
