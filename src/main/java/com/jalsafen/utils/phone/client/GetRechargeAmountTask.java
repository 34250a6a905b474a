/*
 * Asks for a recharge amount. execute builds a GET_RECHARGEAMOUNT frame from the request's body,
 * terminal and operator numbers, payload and key, and sends it on a new socket. parseResponse
 * reads a reply that has two levels of result code: field 0 for the exchange, and field 1 for the
 * business result. orderID and amount are read only when both levels are "00".
 */
package com.jalsafen.utils.phone.client;

import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.phone.base.BaseTask;
import com.jalsafen.utils.phone.error.SocketCore;
import com.jalsafen.utils.phone.model.request.RechargeAmountRequest;
import com.jalsafen.utils.phone.response.ResponseGetRecAmountBean;
import com.jalsafen.utils.phone.parse.MessageBuilder;
import com.jalsafen.utils.phone.parse.MsgMacType;
import com.jalsafen.utils.parse.MsgMacVerifier;
import com.jalsafen.utils.parse.UpdateType;

/** 获取充值金额 */
public class GetRechargeAmountTask extends BaseTask<ResponseGetRecAmountBean, RechargeAmountRequest> {

	@Override
	public ResponseGetRecAmountBean execute(RechargeAmountRequest request) throws Exception {

		byte[] message = MessageBuilder.build(UpdateType.GET_RECHARGEAMOUNT,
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
	protected ResponseGetRecAmountBean parseResponse(String key,byte[] message) throws Exception {
		ResponseGetRecAmountBean bean = new ResponseGetRecAmountBean();
		// There is no try/catch, so split failures and short replies reach the caller as their
		// original exceptions.
		String[] msgs = MsgMacVerifier.verifyAndSplit(MsgMacType.MSG_MAC_TYPE_LOGIN,UpdateType.GET_RECHARGEAMOUNT,key,message);
		if(!"00".equals(msgs[0])){
			
			bean.tag = msgs[0];
			bean.value = msgs[1];
		}else {
			
			bean.tag = msgs[0];
			// When field 0 is "00", field 1 is a second code stored as returnCode, not as an error
			// text in value.
			bean.returnCode = msgs[1];
			// Example: fields ["00","00","A1","5"] give orderID "A1" and amount "5". Fields
			// ["00","01"] stop here with returnCode "01", and orderID and amount stay null.
			if("00".equals(msgs[1])){
				bean.orderID = msgs[2];
				AppLogger.info("orderid:" + bean.orderID);
				bean.amount = msgs[3];
			}
		}
		return bean;
	}
}
