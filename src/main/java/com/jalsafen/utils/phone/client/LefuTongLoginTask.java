/*
 * Logs in without a session key. execute takes the current time in milliseconds as text and passes
 * it to CryptoUtil.encrypt to get a one-off key. It builds a LEFU_TONG_LOGIN frame with
 * MSG_MAC_TYPE_UNLOGIN and no terminal or operator number, sending both the key and the timestamp.
 * parseResponse reads the reply with that same derived key. On "00", the second field is parsed by
 * JsonParser.parseCardInfo into the whole result bean.
 */
package com.jalsafen.utils.phone.client;

import com.jalsafen.utils.phone.base.BaseTask;
import com.jalsafen.utils.phone.error.SocketCore;
import com.jalsafen.utils.model.request.LoginRequest;
import com.jalsafen.utils.phone.response.ResponseLefuTongLoginBean;
import com.jalsafen.utils.parse.CryptoUtil;
import com.jalsafen.utils.parse.JsonParser;
import com.jalsafen.utils.phone.parse.MessageBuilder;
import com.jalsafen.utils.phone.parse.MessageParseException;
import com.jalsafen.utils.phone.parse.MsgMacType;
import com.jalsafen.utils.parse.MsgMacVerifier;
import com.jalsafen.utils.parse.UpdateType;

/** 登录接口 */
public class LefuTongLoginTask extends BaseTask<ResponseLefuTongLoginBean, LoginRequest> {
	@Override
	public ResponseLefuTongLoginBean execute(LoginRequest request) throws Exception {
		//登录时不带终端号和操作员号，密钥由时间戳生成

		String timestamp = String.valueOf(System.currentTimeMillis());

		// The key lives only for this call. It is handed to parseResponse directly, so the reply
		// is checked against this key and not against any stored one.
		String cryptoKey = CryptoUtil.encrypt(timestamp);

		byte[] message = MessageBuilder.build(UpdateType.LEFU_TONG_LOGIN,
				null, 
				null,
				request.toBytes(), 
				request.payload,
				null,
				null,
				MsgMacType.MSG_MAC_TYPE_UNLOGIN,
				cryptoKey, 
				timestamp
				);

		byte[] response = SocketCore.sendWithNewSocket(message);
		// Passes cryptoKey, not anything from the request, because the request carries no key for
		// this step.
		return parseResponse(cryptoKey,response);
	}
	@Override
	protected ResponseLefuTongLoginBean parseResponse(String key,byte[] message) throws Exception {

		ResponseLefuTongLoginBean bean = new ResponseLefuTongLoginBean();
		try{
			String[] msgs = MsgMacVerifier.verifyAndSplit(MsgMacType.MSG_MAC_TYPE_UNLOGIN ,UpdateType.LEFU_TONG_LOGIN,key,message);
			if (!"00".equals(msgs[0])) {
				bean.tag = msgs[0];
				bean.value = msgs[1];
			} else {
				// The bean is replaced before tag is set, so this order must stay. If
				// parseCardInfo returns null, setting tag throws, and the catch turns that into a
				// MessageParseException.
				bean = JsonParser.parseCardInfo(msgs[1]);
				bean.tag = msgs[0];
			}
		}catch(Exception e){
			MessageParseException exception = new MessageParseException("parse response data error");
			throw exception;
		}
		return bean;
	}
}
