/*
 * Runs a mobile recharge transaction through the card device and the network, then shows a success
 * or failure screen. onCreate starts a 60-second countdown and a background thread that builds an
 * ISO 8583 message from AppContext values, packs it with this activity as the MacProvider, sends
 * it and interprets the reply. Outcomes reach the UI thread as integer codes through
 * resultHandler, which swaps the processing layout for the result layout; if the countdown
 * finishes first, it shows a timeout failure instead. getMac sleeps while it polls for the
 * device's asynchronous callback, so it must not be called on the UI thread.
 */
package com.jalsafen.zyt.ui.me11;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.newland.controller.Listener.GetMACListener;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.MacProvider;
import com.jalsafen.utils.iso8583.MessagePacker;
import com.jalsafen.utils.iso8583.ResponseParser;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.iso8583.common.TransactionType;
import com.jalsafen.utils.phone.client.MobileRechargeTask;
import com.jalsafen.utils.phone.error.CommException;
import com.jalsafen.utils.model.request.TransRequest;
import com.jalsafen.utils.phone.response.ResponseTransBean;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.util.constant.EntryMode;
import com.jalsafen.zyt.util.constant.ErrorCategory;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.ui.common.MobileRechargeScreen;

public class ME11MRTrading extends Activity implements View.OnClickListener, MacProvider {

	private TradeCountdown countdownTimer;
	private TextView countdownText;
	private TextView resultText;

	private RelativeLayout processingLayout;
	private RelativeLayout resultLayout;
	/**
	 * Holds the last MAC returned; getMac treats a callback value equal to it as not yet
	 * delivered.
	 */
	private String mac = null;
	/**
	 * Written by the device callback and read by the polling loop on another thread, which is why
	 * it is volatile.
	 */
	private volatile String pendingMac = null;
	private volatile boolean macFailed = false;
	
	/**
	 * Starts true, so Back is blocked from creation until a result or failure screen appears.
	 */
	private boolean tradingInProgress = true;


	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every code, including unknown ones, clears the in-progress flag so Back works again.
			// Codes -1 and -101 show msg.obj as the detail, the other failure codes map to fixed
			// strings, and 0 is success.
			tradingInProgress = false;
			switch (msg.what) {
			case -6:
				showFailure(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
				break;
			case -7:
				showFailure(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
				break;
			case -101:
				String errorMsg = "";
				if (msg.obj != null) {
					errorMsg = (String) msg.obj;
				}
				showFailure(errorMsg);
				break;
			case -2:
				showFailure(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
				break;
			case -1:
				String msgstr = "";
				if (msg.obj != null) {
					msgstr = (String) msg.obj;
				}
				showFailure(msgstr);

				break;
			case 0:
				showSuccess();
				break;
			default:
				break;
			}
		}
	};

	private void initViews() {
		processingLayout = (RelativeLayout) findViewById(R.id.sjcz_ing_layout);
		resultLayout = (RelativeLayout) findViewById(R.id.sjcz_result_layout);
		countdownText = (TextView) findViewById(R.id.second_change);
		resultText = (TextView) findViewById(R.id.sjcz_result_001);
		findViewById(R.id.swipe_continue).setOnClickListener(this);
		findViewById(R.id.result_back).setOnClickListener(this);
	}

	private void startTrading() {
		if (AppUtils.isNetworkConnected(this)) {
			if (AppContext.deviceConnected) {
				// Counts down 60 s with a tick every second. If it finishes first, the failure
				// screen is shown while the worker thread keeps running.
				countdownTimer = new TradeCountdown(60000, 1000);
				countdownTimer.start();
				tradingInProgress = true;
				// The request runs off the UI thread because getMac sleeps and the network call
				// blocks; outcomes are posted back through resultHandler.
				new Thread() {
					public void run() {
						try {
							sendTradeRequest();
						} catch (Exception e) {
							// Any exception that escapes sendTradeRequest ends on the failure
							// screen with the fixed ":E45" text.
							HandlerUtil.sendMessage(resultHandler, -1, ":E45");
						}
					};
				}.start();
			} else {
				tradingInProgress = false;
				showFailure(getString(R.string.device_out));
			}
		} else {
			tradingInProgress = false;
			showFailure(getString(R.string.network_not_connected));
		}

	}

	/**
	 * Displays failure screen
	 * 
	 * @param error
	 *            Error message to display
	 */
	private void showFailure(String error) {
		tradingInProgress = false;
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
		processingLayout.setVisibility(View.INVISIBLE);
		resultLayout.setVisibility(View.VISIBLE);
		// A null or empty error still fills the failure template, with an empty detail.
		String msgstr = getString(R.string.cz_result_failed, TextUtils.isEmpty(error) ? "" : error);
		resultText.setText(msgstr);
		resultText.setTextColor(getResources().getColor(R.color.black));
		resultText.setBackgroundResource(R.drawable.check_blank_bg);
	}

	private void sendTradeRequest() {
		try {
			String traceNumber = AppContext.traceNo;
			UnionPayBean unionPayBean = new UnionPayBean();
			// When the PIN block equals the all-F string, entry mode is 022 and no PIN or security
			// info is set. Any other value is sent as the PIN with mode 021.
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				unionPayBean.setPosEntryModeCode("022");
			} else {
				unionPayBean.setPosEntryModeCode("021");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2600000000000000");
			}
			unionPayBean.setAmount(AppContext.amount);
			unionPayBean.setSystemsTraceAuditNumber(traceNumber);
			unionPayBean.setPosConditionCode("00");
			unionPayBean.setTrack2(AppContext.track2);
			unionPayBean.setRetrievalReferenceNumber(AppContext.retrievalReferenceNumber);
			unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalId());
			unionPayBean.setCardAcceptorId(AppContext.getMerchantId());
			unionPayBean.setAdditionalData48(AppContext.additionalData);
			unionPayBean.setCurrencyCode("156");
			unionPayBean.setProcessCode("003000");
			unionPayBean.setMsgTypeCode("22");
			unionPayBean.setBatchNo(AppContext.batchNo);
			Iso8583Message originalMessage = new Iso8583Message();
			originalMessage.setBean(unionPayBean);
			originalMessage.setTransactionType(TransactionType.MOBILE_CHARGE);

			// Packing receives this activity as its MacProvider; a MacException from that path is
			// mapped below to code -6 or -7.
			byte[] sendData = MessagePacker.pack(originalMessage, this);
			AppLogger.info("sendData packed");
			TransRequest request = new TransRequest();
			request.userName = AppContext.getUserName();
			request.deviceSn = AppContext.getDeviceSn();
			request.clientVersion = AppContext.getClientVersion();
			request.sessionId = AppContext.getSessionId();
			request.key = AppContext.getLoginKey();
			request.setMsg8583(sendData);
			AppLogger.info("ccpb trading send..");
			ResponseTransBean responseTransBean = new MobileRechargeTask().execute(request);
			AppLogger.info("mobile recharge trading receive,responseTransBean.tag:" + responseTransBean.tag);
			// Only tag "00" leads to parsing the ISO reply. Within it, response code "00" is
			// success, "A0" sends the user to InitializationME11, and other codes are looked up as
			// recharge error text.
			if ("00".equals(responseTransBean.tag)) {
				UnionPayBean responseUnionPayBean = ResponseParser.parse(responseTransBean.isoMessage, this);
				if ("00".equals(responseUnionPayBean.respCode)) {
					resultHandler.sendEmptyMessage(0);
				} else if ("A0".equals(responseUnionPayBean.respCode)) {
					startActivity(new Intent(this, InitializationME11.class));
					finish();
				} else {
					String cs2 = AppContext.errorMessages.getMessage(responseUnionPayBean.getResponseCode(), ErrorCategory.RCG);
					HandlerUtil.sendMessage(resultHandler, -1, cs2);
				}
			} else {
				// Tags "01" and "02" show the MAC error text, "08" restarts initialization like
				// response code "A0", and "10" or any other tag shows the timeout text.
				if ("01".equals(responseTransBean.tag) || "02".equals(responseTransBean.tag)) {
					HandlerUtil.sendMessage(resultHandler, -1,
							getString(R.string.error_phone_mac));
				} else if ("10".equals(responseTransBean.tag)) {
					HandlerUtil.sendMessage(resultHandler, -1, getString(R.string.error_trade_time_out));
				} else if ("08".equals(responseTransBean.tag)) {
					startActivity(new Intent(this, InitializationME11.class));
					finish();
				} else {
					HandlerUtil.sendMessage(resultHandler, -1, getString(R.string.error_trade_time_out));
				}
			}
		} catch (CommException ex) {
			AppLogger.error("Trading failed-2", ex);
			HandlerUtil.sendEmptyMessage(resultHandler, -2);
		} catch(MacException ex){
			AppLogger.error("Trading failed-2", ex);
			// MacException code 1 maps to message -6 (the phone MAC text); any other code maps to
			// -7 (the ISO 8583 MAC text).
			if(1 == ex.code){
				HandlerUtil.sendEmptyMessage(resultHandler, -6);
			}else{
				HandlerUtil.sendEmptyMessage(resultHandler, -7);
			}
		}catch (Exception e) {
			AppLogger.error("Trading failed-2", e);
			HandlerUtil.sendMessage(resultHandler, -1, getString(R.string.error_other_code));
		}
	}

	/**
	 * Displays trade seccess message
	 */
	private void showSuccess() {
		tradingInProgress = false;
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
		processingLayout.setVisibility(View.INVISIBLE);
		resultLayout.setVisibility(View.VISIBLE);
		resultText.setText(R.string.sjcz_pay_result_ok);
		resultText.setTextColor(getResources().getColor(R.color.login_orange));
		resultText.setBackgroundResource(R.drawable.traded_success_bg);
	}

	@Override
	public String getMac(String macOrigString) {
		// Reset on each call so that a failure from an earlier request does not end this poll.
		macFailed = false;
		AppContext.me11Controller.adGetMAC(macOrigString,new GetMACListener() {
			
			@Override
			public void result(String ans, int retCode) {
				if(retCode == 0){
					pendingMac = ans;
					AppLogger.info("get mac:"+pendingMac);
				}else{
					AppLogger.info("计算mac失败:"+retCode);
					macFailed = true;

				}
			}
		});
		// poll until the device delivers a MAC different from the previous one
		int n = 0;
		// n counts only empty or unchanged polls, so the loop waits at most 101 times 200 ms,
		// about 20 s; interrupted sleeps do not advance it. If no new value arrives, the
		// previously stored mac is returned.
		while(n <= 100){
			try {
				Thread.sleep(200);
				AppLogger.info("sleep oldMac"+pendingMac+",mac:"+mac);
				if(macFailed){
					break;
				}
				if(pendingMac == null || pendingMac.equals(mac)){
					n++;
					continue;
				}
				mac = pendingMac;
				break;
			} catch (InterruptedException e) {
				continue;
			}
		}
		
		AppLogger.info("generate mac: " + mac);
		// Null signals failure to the caller. On success the new value is returned and also
		// becomes the baseline for the next call.
		return macFailed ? null : mac;

	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.swipe_continue:
			startActivity(new Intent(this, MobileRechargeScreen.class));
			// Both result buttons release the ME11 device before leaving the screen.
			AppUtils.releaseDevice(DeviceType.ME11);
			finish();
			break;
		case R.id.result_back:
			intent = new Intent(this, UINavi.class);
			AppContext.entryMode = EntryMode.TOOL;
			startActivity(intent);
			AppUtils.releaseDevice(DeviceType.ME11);
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sjcz_sending_layout);
		initViews();
		startTrading();
	}

	@Override
	protected void onDestroy() {
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
		// Cleared after the timer is cancelled; worker-thread code reads this field when it posts
		// a result.
		resultHandler = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
			return true;
		}
		// Back is always consumed. During trading it only shows a toast; afterwards it returns to
		// UINavi in tool entry mode.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (tradingInProgress) {
				AppUtils.showToast(this, getString(R.string.trading));
			} else {
				Intent intent = new Intent(this, UINavi.class);
				AppContext.entryMode = EntryMode.TOOL;
				startActivity(intent);
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	class TradeCountdown extends CountDownTimer {

		public TradeCountdown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// onFinish writes 0 itself because onTick is not called when the remaining time
			// reaches zero.
			countdownText.setText("0");
			if (countdownTimer != null) {
				countdownTimer.cancel();
			}
			showFailure(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division floors, so 59,400 ms remaining shows 59.
			long second = millisUntilFinished / 1000;
			countdownText.setText(new StringBuilder(String.valueOf(second)).toString());
		}

	}
}
