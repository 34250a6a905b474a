/*
 * Runs one balance query as a single request and reply. execute builds a BALANCE_SEARCH frame from
 * the request's terminal number, operator number, 8583 bytes, payload and key, then sends it with
 * SocketCore.sendWithNewSocket. It passes the reply to parseResponse with the same key. When the
 * reply's first field is "00", the second field is passed through HexUtil.hexToBytes into
 * isoMessage; any other first field is stored as tag, and the second field as value.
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

/** 余额查询 */
public class BalanceSearchTask extends BaseTask<ResponseTransBean, TransRequest> {

	@Override
	public ResponseTransBean execute(TransRequest request) throws Exception {

		byte[] message = MessageBuilder.build(UpdateType.BALANCE_SEARCH,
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

		byte[] response = SocketCore.sendWithNewSocket(message);
		// The reply must be read with the same key and MSG_MAC_TYPE_LOGIN used to build the
		// request, so request.key goes to both calls.
		return parseResponse(request.key,response);
	}
	@Override
	protected ResponseTransBean parseResponse(String key,byte[] message) throws Exception {

		ResponseTransBean bean = new ResponseTransBean();
		try{

			// Any failure in this block is replaced by a MessageParseException with a fixed text,
			// and the original cause is dropped. This includes an error reply that has only one
			// field, which makes msgs[1] throw.
			String[] msgs = MsgMacVerifier.verifyAndSplit(MsgMacType.MSG_MAC_TYPE_LOGIN ,UpdateType.BALANCE_SEARCH,key,message);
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

	/**
	 * Only forwards to execute and adds no behaviour.
	 */
	public ResponseTransBean search(TransRequest request) throws Exception {
		return execute(request);
	}
}
