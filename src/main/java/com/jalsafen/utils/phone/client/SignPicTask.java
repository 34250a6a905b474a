/*
 * Uploads a signature picture with its transaction. execute builds a SIGN_PIC frame from the
 * request's terminal and operator numbers, 8583 bytes and payload. It also passes
 * request.getPurchaseTime() as the sixth argument, where the other tasks here pass null.
 * parseResponse reads the reply with the same key. A "00" reply's second field is converted into
 * isoMessage bytes; any other code stores tag and value.
 */
package com.jalsafen.utils.phone.client;

import com.jalsafen.utils.iso8583.util.HexUtil;
import com.jalsafen.utils.phone.base.BaseTask;
import com.jalsafen.utils.phone.error.SocketCore;
import com.jalsafen.utils.model.request.SignPicRequest;
import com.jalsafen.utils.phone.response.ResponseSignPicBean;
import com.jalsafen.utils.phone.parse.MessageBuilder;
import com.jalsafen.utils.phone.parse.MessageParseException;
import com.jalsafen.utils.phone.parse.MsgMacType;
import com.jalsafen.utils.parse.MsgMacVerifier;
import com.jalsafen.utils.parse.UpdateType;

public class SignPicTask extends BaseTask<ResponseSignPicBean, SignPicRequest>{
	@Override
	public ResponseSignPicBean execute(SignPicRequest request) throws Exception {
		
		byte[] message = MessageBuilder.build(UpdateType.SIGN_PIC,
						request.terminalNo, 
						request.operatorNo,
						request.getMsg8583(), 
						request.payload,
						request.getPurchaseTime(),
						null,
						MsgMacType.MSG_MAC_TYPE_LOGIN,
						request.key, 
						null
						);
		
		byte[] response = SocketCore.sendWithNewSocket(message);
		return parseResponse(request.key,response);
	}
	@Override
	protected ResponseSignPicBean parseResponse(String key,byte[] message) throws Exception {

		ResponseSignPicBean bean = new ResponseSignPicBean();
		try{
			// Unlike the other tasks, the rethrown MessageParseException text includes the caught
			// exception's toString(), so the cause stays visible in the message.
			String[] msgs = MsgMacVerifier.verifyAndSplit(MsgMacType.MSG_MAC_TYPE_LOGIN , UpdateType.SIGN_PIC,key,message);

			if (!"00".equals(msgs[0])) {

				bean.tag = msgs[0];
				bean.value = msgs[1];
			} else {

				bean.tag = msgs[0];
				bean.isoMessage = HexUtil.hexToBytes(msgs[1]);
			}
		}catch(Exception e){
			MessageParseException exception = new MessageParseException("parse response data error   =="+e);
			throw exception;
		}
		return bean;
	}
}
