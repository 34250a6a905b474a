/*
 * Logs out in one exchange. execute builds a LEFU_TONG_LOGOUT frame from the request's body,
 * terminal and operator numbers, payload and key, and sends it on a new socket. parseResponse
 * keeps only the first reply field as tag.
 */
package com.jalsafen.utils.phone.client;

import com.jalsafen.utils.phone.base.BaseTask;
import com.jalsafen.utils.phone.error.SocketCore;
import com.jalsafen.utils.phone.model.request.LogoutRequest;
import com.jalsafen.utils.phone.response.ResponseLogoutBean;
import com.jalsafen.utils.phone.parse.MessageBuilder;
import com.jalsafen.utils.phone.parse.MessageParseException;
import com.jalsafen.utils.phone.parse.MsgMacType;
import com.jalsafen.utils.parse.MsgMacVerifier;
import com.jalsafen.utils.parse.UpdateType;

public class LefuTongLogoutTask extends BaseTask<ResponseLogoutBean, LogoutRequest> {
	@Override
	public ResponseLogoutBean execute(LogoutRequest request) throws Exception {

		byte[] message = MessageBuilder.build(UpdateType.LEFU_TONG_LOGOUT,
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
	protected ResponseLogoutBean parseResponse(String key,byte[] message) throws Exception {
		
		ResponseLogoutBean bean = new ResponseLogoutBean();
		try{
			// Only field 0 is read. Even a non-"00" code returns normally, with value unset.
			// Exceptions, such as a failed split, are rethrown as MessageParseException.
			String[] msgs = MsgMacVerifier.verifyAndSplit(MsgMacType.MSG_MAC_TYPE_LOGIN ,UpdateType.LEFU_TONG_LOGOUT,key,message);

			bean.tag = msgs[0];
		}catch(Exception e){
			MessageParseException exception = new MessageParseException("parse response data error");
			throw exception;
		}
		return bean;
	}
}
