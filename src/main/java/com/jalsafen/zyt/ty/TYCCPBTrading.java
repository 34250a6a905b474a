/*
 * Runs a credit card repayment on one screen. On create it checks the network, starts a 60-second
 * countdown and, on a worker thread, builds an ISO 8583 request from the card, PIN and terminal
 * data held in AppContext. The activity is passed as the MacProvider to the packer and the parser,
 * and it gets each MAC by asking the reader through AppContext.tyMpos and polling shared volatile
 * fields for the answer. Results reach the UI thread as Handler message codes, which swap the
 * loading layout for the result layout. On an IC card approval the host's response code is also
 * sent back to the reader.
 */
package com.jalsafen.zyt.ty;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.model.request.TransRequest;
import com.jalsafen.utils.phone.response.ResponseTransBean;
import com.jalsafen.utils.phone.client.CreditCardPayBackTask;
import com.jalsafen.utils.phone.error.CommException;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.iso8583.common.TransactionType;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.MacProvider;
import com.jalsafen.utils.iso8583.ResponseParser;
import com.jalsafen.utils.iso8583.MessagePacker;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.constant.ErrorCategory;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.util.constant.EntryMode;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.ui.common.CCPBInputAmount;
import com.jalsafen.zyt.ui.common.CCPBMain;
import com.whty.lfmposlib.listener.CalcMacListener;
import com.whty.lfmposlib.listener.PBOCOnlineDataProcessListener;
import com.whty.lfmposlib.util.OnlineDataProcessResult;
import com.whty.lfmposlib.util.PBOCOnlineData;

import java.io.UnsupportedEncodingException;

public class TYCCPBTrading extends Activity implements View.OnClickListener,MacProvider{

	private TextView resultText;
	private RelativeLayout loadingLayout;
	private RelativeLayout resultLayout;
	private TextView countdownText;
	/**
	 * Created only when the network check passes, so it can still be null in showFailure and
	 * onDestroy.
	 */
	private TradeCountDownTimer countDownTimer;
	/**
	 * Last MAC handed back by calculateMac; a callback value equal to this one is treated as not
	 * yet arrived.
	 */
	private String macResult = null;
	/**
	 * Written by the reader's success callback and read by the polling loop in calculateMac on
	 * another thread, hence volatile.
	 */
	private volatile String _macResult = null;
	/**
	 * Reset at the start of each calculateMac call and set by the reader's error callback; the
	 * poll loop checks it every 200 ms.
	 */
	private volatile boolean macFailed = false;
	/**
	 * True while a trade may still be running; onKeyDown refuses to leave while it is set, and
	 * every result path clears it.
	 */
	private boolean flag = true;
	/**
	 * Holds the reply code of the last parsed host response for sendPbocOnlineData; stays "99"
	 * until a reply is parsed.
	 */
	private String responseCode = "99";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ccpb_transaction_layout);
		// Views must be looked up before startTrade, because with no network startTrade calls
		// showFailure at once, and showFailure uses these views.
		initViews();
		startTrade();
	}
	
	/**
	 * 初始化布局控件
	 */
	private void initViews(){
		loadingLayout = (RelativeLayout) this.findViewById(R.id.payback_ing_layout);
		resultLayout = (RelativeLayout)this.findViewById(R.id.payback_result_layout);
		countdownText = (TextView)this.findViewById(R.id.second_change);
		resultText = (TextView)this.findViewById(R.id.transaction_result);
		
		this.findViewById(R.id.swipe_continue).setOnClickListener(this);
		this.findViewById(R.id.result_back).setOnClickListener(this);
	}
	
	private void logRequest(final TransRequest requestTransBean) {
		final StringBuffer sb = new StringBuffer();
		sb.append("requestTransBean.operatorCode:"
				+ requestTransBean.operatorCode);
		sb.append("  requestTransBean.macKey : " + requestTransBean.macKey);
		sb.append(" requestTransBean.loginKey " + requestTransBean.loginKey);
		sb.append(" requestTransBean.field5 " + requestTransBean.field5);
		sb.append(" .idNoForCCPB " + AppContext.sourceBatchNo);
		sb.append(" .batchNo " + AppContext.batchNo);
		sb.append(" .creditCardNoField48 " + AppContext.additionalData);
		sb.append(" .getStoreCode " + AppContext.getStoreCode());
		sb.append(" .getTerminalCode " + AppContext.getTerminalCode());
		sb.append(" .track2Data " + AppContext.track2);
		sb.append(" .systemTrackingNumber " + AppContext.traceNo);
		sb.append(" .amount " + AppContext.amount);
		sb.append(" .field55 " + AppContext.field55);
		sb.append(" .panSerial " + AppContext.cardSequenceNumber);
		sb.append(" .validity " + AppContext.expiryDate);
		sb.append(" .pinBlock " + AppContext.pinBlock);
	}
	
	
	/**
	 * 开始交易
	 */
	private void startTrade() {
		// The countdown starts before the worker thread so the timeout covers the whole exchange;
		// doCardTrade runs off the UI thread because the MAC polling sleeps and the host call
		// returns its reply synchronously.
		if (AppUtils.isNetworkConnected(this)) {
			// 60 000 ms in total with a tick every 1 000 ms drives the seconds shown in
			// countdownText.
			countDownTimer = new TradeCountDownTimer(60 * 1000, 1000);
			countDownTimer.start();
			new Thread() {
				public void run() {
					doCardTrade();
				}
			}.start();
		} else {
			flag = false;
			showFailure(getString(R.string.network_not_connected));
		}
	}
	
	/**
	 * 显示失败UI
	 * @param result 失败的详细信息
	 */
	private void showFailure(String result){
		// Stops the countdown and replaces the loading layout with the failure text; a null or
		// empty detail becomes an empty string so the template still formats. Callers here are the
		// Handler, the timer and startTrade, all on the UI thread.
		flag = false;
		if(countDownTimer!=null)
			countDownTimer.cancel();
		loadingLayout.setVisibility(View.INVISIBLE);
		resultLayout.setVisibility(View.VISIBLE);
		String infoString = getString(R.string.ccpb_pay_result_failed, TextUtils.isEmpty(result)?"":result);
		resultText.setText(infoString);
		resultText.setTextColor(getResources().getColor(R.color.black));
		resultText.setBackgroundResource(R.drawable.check_blank_bg);
	}
	
	/**
	 * 刷卡交易处理
	 */
	private void doCardTrade(){
		try {
			// Fills a UnionPayBean, packs it with this activity as MAC provider, sends it through
			// CreditCardPayBackTask and turns every outcome into a Handler message or a switch to
			// InitializationTy.
			UnionPayBean packageBoBuetooth = new UnionPayBean();
			if ("MAGNETIC_CARD".equals(AppContext.cardType)) {

				// A PIN block equal to the sixteen-F literal gets entry mode "022" and no PIN
				// fields; any other value is sent as the PIN with its security control info.
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
					packageBoBuetooth
							.setPosEntryModeCode("022");
				} else {
					packageBoBuetooth
							.setPosEntryModeCode("021");
					packageBoBuetooth.setPin(AppContext.pinBlock);
					packageBoBuetooth.setSecurityControlInfo("1000000000000000");
				}

			} else if ("IC_CARD".equals(AppContext.cardType)) {

				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
					packageBoBuetooth
							.setPosEntryModeCode("052");
				} else {
					packageBoBuetooth
							.setPosEntryModeCode("051");
					packageBoBuetooth.setPosPinCaptureCode("12");
					packageBoBuetooth.setPin(AppContext.pinBlock);
					packageBoBuetooth.setSecurityControlInfo("1000000000000000");
				}
				
				// IC cards also carry expiry date, card sequence number and the field55 chip data,
				// plus fixed network, terminal and card condition codes.
				packageBoBuetooth.setDateExpiration(AppContext.expiryDate);
				packageBoBuetooth.setCardSequenceNumber(AppContext.cardSequenceNumber);
				packageBoBuetooth.setICSystemRelated(AppContext.field55);
				packageBoBuetooth.setNetMngInfoCode("000");
				packageBoBuetooth.setTerminalAbility("5");
				packageBoBuetooth.setCardConditionCode("0");
			}

			// Fields from here on are set for every card type, including a cardType that matched
			// neither branch and so has no entry mode set.
			packageBoBuetooth.setAmount(AppContext.amount);
			packageBoBuetooth
					.setSystemsTraceAuditNumber(AppContext.traceNo);

			packageBoBuetooth
					.setPosConditionCode("00");
			packageBoBuetooth.setTrack2(AppContext.track2);
			
			packageBoBuetooth
					.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			packageBoBuetooth
					.setCardAcceptorId(AppContext.getStoreCode());
			packageBoBuetooth.setAdditionalData48(AppContext.additionalData);

			packageBoBuetooth
					.setCurrencyCode("156");
			packageBoBuetooth
					.setProcessCode("003000");
			packageBoBuetooth
					.setMsgTypeCode("22");

			packageBoBuetooth
			.setBatchNo(AppContext.batchNo);
			// The source batch number is included only when AppContext.hasSourceBatchNo is set.
			if (AppContext.hasSourceBatchNo) {
				packageBoBuetooth
						.setSourceBatchNo(AppContext.sourceBatchNo);
			}

			Iso8583Message iso8583Message = new Iso8583Message();
			iso8583Message.setUnionPayBean(packageBoBuetooth);
			iso8583Message
					.setTransactionType(TransactionType.CREDIT_CARD_PAY);

			// pack is given this activity as its MacProvider, so this worker thread may wait here
			// on calculateMac.
			byte[] sendBytes = MessagePacker.pack(iso8583Message, this);

			TransRequest requestTransBean = new TransRequest();
			requestTransBean.field5 = AppContext
					.getField5();
			requestTransBean.key = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext
					.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();
			
			requestTransBean.setMsg8583(sendBytes);
			logRequest(requestTransBean);
			String errorCode = null;

			// execute returns the reply directly; tag reports the transport outcome before any ISO
			// 8583 parsing.
			ResponseTransBean responseBean = new CreditCardPayBackTask().execute(requestTransBean);
			if("00".equals(responseBean.tag)){
				UnionPayBean responseParser = ResponseParser.parse(
						responseBean.isoMessage, this);
				// Stored before branching so sendPbocOnlineData can pass it to the reader; only
				// the "00" case reaches that call.
				responseCode = responseParser.getResponseCode();
				if ("00".equals(responseParser.getResponseCode())) {
					HandlerUtil.sendEmptyMessage(handler, 0);	
				} else if("A0".equals(responseParser.getResponseCode())){
					startActivity(new Intent(TYCCPBTrading.this,InitializationTy.class));
					finish();
				} else{
					// Any other reply code is turned into text through the ErrorCategory.CCPB
					// table and shown as a failure.
					errorCode = AppContext.errorMessages
							.getErrorMessage(responseParser.getResponseCode(), ErrorCategory.CCPB);
					HandlerUtil.sendMessage(handler, -1, errorCode);
				}
			} else if("01".equals(responseBean.tag)||"02".equals(responseBean.tag)){
				// Tags "01" and "02" show the phone MAC error text; "10" and any unknown tag show
				// the timeout text.
				HandlerUtil.sendMessage(handler, -1, getString(R.string.error_phone_mac));
			}else if("10".equals(responseBean.tag)){
				HandlerUtil.sendMessage(handler, -1, getString(R.string.error_trade_time_out));
			} else if("08".equals(responseBean.tag)){
				startActivity(new Intent(TYCCPBTrading.this,InitializationTy.class));
				finish();
			} else{
				HandlerUtil.sendMessage(handler, -1, getString(R.string.error_trade_time_out));
			}
		} catch (CommException e) {
			// Exceptions map to Handler codes: CommException to -2, MacException to -6 when
			// errorType is 1 and to -7 otherwise, and anything else to -1 with the generic error
			// text.
			HandlerUtil.sendEmptyMessage(handler, -2);
		} catch (MacException e) {
			if(1==e.errorType){
				HandlerUtil.sendEmptyMessage(handler, -6);
			} else{
				HandlerUtil.sendEmptyMessage(handler, -7);
			}
		} catch (Exception e) {
			HandlerUtil.sendMessage(handler, -1, getString(R.string.error_other_code));
		}
	}
	
	/**
	 * IC卡交易成功后，将联机处理结果通知刷卡器
	 */
	private void processIcCard(){
		// Called from the Handler's success case, so responseCode already holds the approval code
		// when it reaches the reader.
		if ("IC_CARD".equals(AppContext.cardType)) {// ic卡，发送确认指令
			sendPbocOnlineData();
		}
	}
	
	/**
	 * 将联机授权应答码发送到刷卡器
	 */
	private void sendPbocOnlineData() {

		// Runs on its own thread so the reader call does not block the UI; a reader error posts
		// -101 with the E58 text, and an exception posts -101 with the E59 text.
		new Thread() {

			public void run() {
				try {

					PBOCOnlineData pbocOnlineData = new PBOCOnlineData();
					pbocOnlineData.setAuthRespCode(responseCode);
					
					AppContext.tyMpos.TYMposOnlineDataProcess(
							pbocOnlineData, new PBOCOnlineDataProcessListener() {

								public void onError(int arg0, String arg1) {
									HandlerUtil.sendMessage(handler, -101,
											getString(R.string.error_call_dev,
													":E58#")
													+ arg0
													+ getString(R.string.error_conform_order));
									return;
								}

								@Override
								public void onPBOCOnlineDataProcess(
										OnlineDataProcessResult result) {
									// The reader's processing result is only logged; the success
									// screen has already been requested and does not wait for it.
									Log.i("121212", "onPBOCOnlineDataProcess");

								}
							});

				} catch (Exception e) {
					HandlerUtil.sendMessage(handler, -101,
							getString(R.string.error_call_dev, ":E59#")
									+ getString(R.string.error_conform_order));
				}
			};
		}.start();
	}
	
	/**
	 * 显示交易成功UI
	 */
	private void showSuccess() {
		// Same layout swap as showFailure, but with the success text, orange text color and
		// success background.
		flag = false;
		if(countDownTimer!=null)
			countDownTimer.cancel();
		loadingLayout.setVisibility(View.INVISIBLE);
		resultLayout.setVisibility(View.VISIBLE);
		resultText.setText(R.string.ccpb_pay_result_ok);
		resultText.setTextColor(getResources().getColor(R.color.login_orange));
		resultText.setBackgroundResource(R.drawable.traded_success_bg);
	}

	/**
	 * Created with the activity on the UI thread, so handleMessage runs there and may touch views.
	 * Every message first clears flag, marks the trade finished and sets the history refresh
	 * fields with additionalData as historyUpdatedCardNo; only then does the code pick the screen.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			flag = false;
			AppContext.tradeFinished = true;
			AppContext.historyUpdatedCardNo = AppContext.additionalData;
			AppContext.historyUpdated = true;
			switch (msg.what) {
			case -1:
				String tempErrorCode = (String) (msg.obj == null ? "" : msg.obj);
				showFailure(tempErrorCode);
				break;
			case 0:
				// The reader is notified before the success screen appears; processIcCard does
				// nothing for non-IC cards.
				processIcCard();
				showSuccess();
				break;
			case -2:
				showFailure(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
				break;
			case -7:
				showFailure(getString(R.string.error_trade,getString(R.string.error_msg_8583_mac)));
				break;
			case -6:
				showFailure(getString(R.string.error_trade,getString(R.string.error_phone_mac)));
				break;
			case -101:

				String errorCode = (msg.obj == null ? "" : (String) msg.obj);
				showFailure(errorCode);
				break;

			// Unknown codes leave the screen unchanged, although the trade has already been marked
			// finished above.
			default:
				break;
			}
		};
	};
	
	/**
	 * Shows the seconds left and, if time runs out before any result, shows the network timeout
	 * failure; showFailure and showSuccess cancel it when a result comes first.
	 */
	class TradeCountDownTimer extends CountDownTimer
	{
		public TradeCountDownTimer(long millisInFuture, long countDownInterval)
		{
			super(millisInFuture, countDownInterval);
		}
		
		@Override
		public void onFinish()
		{
			countdownText.setText("0");
			if(countDownTimer!=null)
				countDownTimer.cancel();
			showFailure(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}
		
		@Override
		public void onTick(long millisUntilFinished)
		{
			// Integer division truncates, so 45 999 ms left shows 45.
			long second = millisUntilFinished / 1000;
			countdownText.setText(""+second);
		}
	}

	@Override
	public String calculateMac(String text) {
		// Sixteen '0' characters are appended and AppUtils.formatMacData shapes the text before it
		// goes to the reader.
		text = text + "0000000000000000";
		text = AppUtils.formatMacData(text);
		// Cleared before the request so that an error from an earlier call cannot end this one.
		macFailed = false;
		AppContext.tyMpos.TYMposCalculateMac(text,new CalcMacListener() {
			
			@Override
			public void onError(int errorcode, String info) {
				macFailed = true;

			}
			
			@Override
			public void onCalcMacSucc(byte[] mac) {
				try {
					_macResult = new String(mac, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
			}
		});
		// 轮询等待刷卡器返回新的MAC，最多约20秒
		int count = 0;
	    // Each pass sleeps 200 ms. A reader error throws IllegalStateException to the caller. A
	    // value counts only if it is non-null and differs from the MAC returned last time, so an
	    // unchanged value keeps waiting. count runs from 0 to 100, which allows 101 counted
	    // passes. If nothing new arrives, the method returns macResult as it stood before the
	    // call, which is null on the first call.
	    while (count <= 100) {
	      try {
	        Thread.sleep(200L);
	        if (macFailed) {
	          throw new IllegalStateException("calculate mac failed");
	        }
	        if ((_macResult == null) || (_macResult.equals(this.macResult))) {
	          count++;
	          continue;
	        }
	        this.macResult = _macResult;
	      } catch (InterruptedException localInterruptedException) {
	    	  // An interrupt clears flag and retries without counting the pass.
	    	  flag = false;
	    	  continue;
	      }
	      break;
	    }
	    return this.macResult;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back only shows a toast while flag is set; after a result it opens UINavi in TOOL entry
		// mode and finishes. Volume keys are consumed, and other keys get the default handling.
		switch (keyCode) {   
	    case KeyEvent.KEYCODE_BACK: 
	    	if(flag) {
	    		AppUtils.showToast(this, getString(R.string.trading));
	    	} else {
				Intent intent = new Intent(TYCCPBTrading.this,UINavi.class);
				AppContext.entryMode=EntryMode.TOOL;
				startActivity(intent);
	    		TYCCPBTrading.this.finish();
	    	}
	        break;
	    case KeyEvent.KEYCODE_VOLUME_UP:
	    case KeyEvent.KEYCODE_VOLUME_DOWN:
	    	return true;
		default:
			return super.onKeyDown(keyCode, event);				
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		// Both buttons reset the TY reader and finish this screen; Continue opens CCPBInputAmount
		// and Back opens CCPBMain.
		switch(v.getId()) {
		case R.id.swipe_continue:
			startActivity(new Intent(TYCCPBTrading.this,CCPBInputAmount.class));
			AppUtils.resetDevice(DeviceType.TY);
			TYCCPBTrading.this.finish();
			break;
		case R.id.result_back:
			startActivity(new Intent(TYCCPBTrading.this,CCPBMain.class));
			AppUtils.resetDevice(DeviceType.TY);
			TYCCPBTrading.this.finish();
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Cancelling the countdown stops onFinish from updating the views of a finished activity;
		// the handler reference is then dropped.
		if(countDownTimer!=null)
			countDownTimer.cancel();
		handler = null;
		super.onDestroy();
	}


}
