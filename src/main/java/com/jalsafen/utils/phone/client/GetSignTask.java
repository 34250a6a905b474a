/*
 * Fetches a signature picture. execute builds a GET_SIGN frame from the request's body, terminal
 * and operator numbers, payload and key, and sends it on a new socket. The reply is read with
 * verifyAndStrip, which returns raw bytes instead of split text fields. The first two bytes hold
 * the result code, and the bytes from index 3 on are the picture.
 */
package com.jalsafen.utils.phone.client;

import com.jalsafen.utils.phone.base.BaseTask;
import com.jalsafen.utils.phone.error.SocketCore;
import com.jalsafen.utils.phone.model.request.SignRequest;
import com.jalsafen.utils.phone.response.ResponseGetSignBean;
import com.jalsafen.utils.phone.parse.MessageBuilder;
import com.jalsafen.utils.phone.parse.MessageParseException;
import com.jalsafen.utils.phone.parse.MsgMacType;
import com.jalsafen.utils.parse.MsgMacVerifier;
import com.jalsafen.utils.parse.UpdateType;

public class GetSignTask extends BaseTask<ResponseGetSignBean, SignRequest> {
	@Override
	public ResponseGetSignBean execute(SignRequest request) throws Exception {

		byte[] message = MessageBuilder.build(UpdateType.GET_SIGN,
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
	protected ResponseGetSignBean parseResponse(String key,byte[] message) throws Exception {
	

		ResponseGetSignBean bean = new ResponseGetSignBean();
		try{
			// Any exception in this block, including the array errors noted below, is rethrown as
			// a MessageParseException with a fixed text.
			byte[] msgs = MsgMacVerifier.verifyAndStrip(MsgMacType.MSG_MAC_TYPE_LOGIN ,UpdateType.GET_SIGN,key,message);
			// The code is decoded with the platform default charset. A reply shorter than two
			// bytes throws here.
			String result = new String(msgs,0,2);
			if(!"00".equals(result)){
			
				// A non-"00" reply sets only tag, so signPic and value stay null.
				bean.tag = result;
			}else {
				
				bean.tag = result;
				// 前3个字节之后为签名图片数据
				byte[] signbyte = new byte[msgs.length - 3];
				System.arraycopy(msgs, 3, signbyte, 0, msgs.length - 3);
				bean.signPic = signbyte;
				
			}
		}catch(Exception e){
			MessageParseException exception = new MessageParseException("parse response data error");
			throw exception;
		}
		

		return bean;
	}
}
