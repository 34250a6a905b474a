/*
 * Checks a login password in one exchange. execute builds a CHECK_LOGIN_PWD frame from the
 * request's terminal and operator numbers, its toBytes() body, payload and key, then sends it on a
 * new socket. parseResponse reads the reply with the same key into a ResponseBindDeviceBean. On
 * "00" only the tag is kept; any other code also stores the second field as value.
 */
package com.jalsafen.utils.phone.client;

import com.jalsafen.utils.phone.base.BaseTask;
import com.jalsafen.utils.phone.error.SocketCore;
import com.jalsafen.utils.model.request.CheckLoginPwdRequest;
import com.jalsafen.utils.phone.response.ResponseBindDeviceBean;
import com.jalsafen.utils.phone.parse.MessageBuilder;
import com.jalsafen.utils.phone.parse.MessageParseException;
import com.jalsafen.utils.phone.parse.MsgMacType;
import com.jalsafen.utils.parse.MsgMacVerifier;
import com.jalsafen.utils.parse.UpdateType;

/** 验证登录密码接口 */
public class CheckLoginPwdTask extends BaseTask<ResponseBindDeviceBean, CheckLoginPwdRequest> {

	@Override
	public ResponseBindDeviceBean execute(CheckLoginPwdRequest request) throws Exception {

		byte[] message = MessageBuilder.build(UpdateType.CHECK_LOGIN_PWD,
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
	protected ResponseBindDeviceBean parseResponse(String key,byte[] message) throws Exception {
		ResponseBindDeviceBean bean = new ResponseBindDeviceBean();
		try{
			// The MAC type and key match those used to build the request. Any exception here, such
			// as a one-field error reply, comes out as a MessageParseException with a fixed text.
			String[] msgs = MsgMacVerifier.verifyAndSplit(MsgMacType.MSG_MAC_TYPE_LOGIN,UpdateType.CHECK_LOGIN_PWD,key,message);
			if (!"00".equals(msgs[0])) {
				bean.tag = msgs[0];
				bean.value = msgs[1];
			} else {
				// A success reply sets only tag, so value stays unset.
				bean.tag = msgs[0];
			}
		}catch(Exception e){
			MessageParseException exception = new MessageParseException("parse response data error");
			throw exception;
		}
		return bean;
	}
}
