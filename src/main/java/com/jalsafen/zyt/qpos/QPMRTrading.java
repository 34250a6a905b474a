/*
 * Runs one phone-recharge payment on a Qpos card reader. onCreate binds the views and calls
 * startTrading, which checks the network and the device, starts a 60-second countdown and runs
 * runTradeRequest on a worker thread. That thread builds ISO 8583 fields from values held in
 * AppContext, packs them with this activity as the MacProvider, sends them through
 * MobileRechargeTask and reports the outcome to the main-thread handler as numeric codes.
 * calculateMac hands data to the reader and polls fields that PosEventListener callbacks fill in,
 * so the listener registered in onResume must be in place before a MAC is requested. showSuccess
 * and showFailure replace the countdown area with the result area and clear tradingInProgress,
 * which controls the back key.
 */
package com.jalsafen.zyt.qpos;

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
import com.jalsafen.utils.iso8583.util.HexUtil;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.MacProvider;
import com.jalsafen.utils.iso8583.MessagePacker;
import com.jalsafen.utils.iso8583.ResponseParser;
import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.iso8583.common.TransactionType;
import com.jalsafen.utils.model.request.TransRequest;
import com.jalsafen.utils.phone.client.MobileRechargeTask;
import com.jalsafen.utils.phone.error.CommException;
import com.jalsafen.utils.phone.response.ResponseTransBean;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.util.constant.EntryMode;
import com.jalsafen.zyt.util.constant.ErrorCategory;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.ui.common.MobileRechargeScreen;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * 话费充值流程(Qpos)
 */
public class QPMRTrading extends Activity implements View.OnClickListener,
		MacProvider {
	/** 倒计时 */
	private TradeCountdown countdownTimer;
	/** 读卡倒计时动画区域 */
	private RelativeLayout ingLayout;
	/** 读卡显示结果区域 */
	private RelativeLayout resultLayout;
	/** 显示倒计时秒数 */
	private TextView countdownText;
	/** 显示刷卡结果 */
	private TextView resultText;
	/** 上次使用的MAC */
	private String mac = null;

	/** 刷卡器返回的MAC */
	private volatile String oldMac = null;
	/**
	 * Set by the listener's error callback and cleared at the start of each calculateMac call. It
	 * is volatile so the polling loop on the worker thread sees writes made from the listener.
	 */
	private volatile boolean macFailed = false;
	
	// 判断界面是否在进行交易
	private boolean tradingInProgress = true;


	final private void bindViews() {
		ingLayout = (RelativeLayout) findViewById(R.id.sjcz_ing_layout);
		resultLayout = (RelativeLayout) findViewById(R.id.sjcz_result_layout);
		countdownText = (TextView) findViewById(R.id.second_change);
		resultText = (TextView) findViewById(R.id.sjcz_result_001);
		findViewById(R.id.swipe_continue).setOnClickListener(this);
		findViewById(R.id.result_back).setOnClickListener(this);
	}

	/**
	 * Each precondition failure shows its message before any timer exists, so showFailure's null
	 * check skips the cancel. The network check comes first, so with both the network and the
	 * device down only the network message appears.
	 */
	private void startTrading() {
		if (!AppUtils.isNetworkAvailable(this)) {
			tradingInProgress = false;
			showFailure(getString(R.string.network_not_connected));
			return;
		}
		if (!AppUtils.isDeviceConnected(DeviceType.Qpos)) {
			tradingInProgress = false;
			showFailure(getString(R.string.device_out));
			return;
		}
		// Sixty seconds with one-second ticks. This timer runs independently of the worker thread,
		// so a reply that arrives after the timeout can still replace the result text.
		countdownTimer = new TradeCountdown(60 * 1000, 1 * 1000);
		countdownTimer.start();
		tradingInProgress = true;
		new Thread() {
			@Override
			public void run() {
				try {
					runTradeRequest();
				} catch (Exception e) {
					// Reports any exception that escapes runTradeRequest as a generic failure
					// carrying the ":E45" marker.
					HandlerUtil.sendMessage(handler, -1, ":E45");
				}
			}
		}.start();

	}

	/**
	 * 显示刷卡失败
	 * 
	 * @param msg
	 */
	private void showFailure(String msg) {
		tradingInProgress = false;
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
		ingLayout.setVisibility(View.INVISIBLE);
		resultLayout.setVisibility(View.VISIBLE);
		// A null or empty message becomes "", so the failure template is still filled without a
		// reason.
		if (TextUtils.isEmpty(msg)) {
			msg = "";
		}
		resultText.setText(getString(R.string.cz_result_failed, msg));
		resultText.setTextColor(getResources().getColor(R.color.black));
		resultText.setBackgroundResource(R.drawable.check_blank_bg);
	}

	/**
	 * Runs on the main thread and turns the worker's codes into screen updates. -6 and -7 are the
	 * two MAC error kinds, -2 is a communication failure, -1 and -101 are failures with optional
	 * text in obj, and 0 is success. Every message clears tradingInProgress first, so the back key
	 * works afterwards.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			tradingInProgress = false;
			switch (msg.what) {
			case -6:
				showFailure(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));
				break;
			case -7:
				showFailure(getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));
				break;
			case -2:
				showFailure(getString(R.string.error_operator_timeout,
						getString(R.string.error_net)));
				break;
			case -1:
				// Only the -1 path makes this reader call before showing the failure.
				AppContext.qposService
						.m();
				String error = "";
				if (msg.obj != null) {
					error = (String) msg.obj;
				}
				showFailure(error);
				break;
			case 0:
				showSuccess();
				break;
			case -101: {
				String em = "";
				if (msg.obj != null) {
					em = (String) msg.obj;
				}
				showFailure(em);
				break;
			}
			}
		}
	};

	/**
	 * 发送话费充值请求
	 */
	private void runTradeRequest() {
		try {
			UnionPayBean unionPayBean = new UnionPayBean();
			// When the PIN block equals the all-F value, the entry mode is 022 and no PIN fields
			// are sent. Any other value sends entry mode 021 together with the PIN and the
			// security control info.
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				unionPayBean.setPosEntryModeCode("022");
			} else {
				unionPayBean.setPosEntryModeCode("021");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2600000000000000");
			}
			unionPayBean.setAmount(AppContext.amount);
			unionPayBean.setSystemsTraceAuditNumber(AppContext.traceNo);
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
			Iso8583Message message = new Iso8583Message();
			message.setBean(unionPayBean);
			message.setTransactionType(TransactionType.MOBILE_CHARGE);
			// Passing this activity as the MacProvider means that if the packer asks for a MAC,
			// calculateMac blocks this worker thread while it polls the reader.
			byte[] sendData = MessagePacker.pack(message, this);
			// 报文含卡数据，只记录长度
			AppLogger.info("sendData length:" + sendData.length);
			TransRequest transRequest = new TransRequest();

			transRequest.account = AppContext.getAccount();
			transRequest.deviceId = AppContext.getPhoneId();
			transRequest.version = AppContext.getVersion();
			transRequest.token = AppContext.getToken();
			transRequest.key = AppContext.getLoginKey();
			transRequest.setMsg8583(sendData);

			MobileRechargeTask mobileRechargeTask = new MobileRechargeTask();
			AppLogger.info("ccpb trading send..");
			ResponseTransBean responseTransBean = mobileRechargeTask.execute(transRequest);
			AppLogger
					.info("mobile recharge trading receive,responseTransBean.responseCode:"
							+ responseTransBean.tag);
			// A tag of "00" means a reply message is present and its response code decides the
			// result. Any other tag is mapped straight to an error text, except "08", which goes
			// to the reader initialization screen.
			if ("00".equals(responseTransBean.tag)) {
				UnionPayBean responseUnionPayBean = ResponseParser.parse(
						responseTransBean.isoMessage, this);
				if ("00".equals(responseUnionPayBean.respCode)) {
					handler.sendEmptyMessage(0);
				} else if ("A0".equals(responseUnionPayBean.respCode)) {
					Intent gotoInholdCost = new Intent(QPMRTrading.this,
							QPInitializationQpos.class);
					startActivity(gotoInholdCost);
					QPMRTrading.this.finish();
				} else {
					// Other response codes are looked up in the RCG category of the error messages
					// and shown through the -1 path.
					String err = AppContext.errorMessages.getMessage(
							responseUnionPayBean.getResponseCode(),
							ErrorCategory.RCG);
					HandlerUtil.sendMessage(handler, -1, err);
				}
			} else {
				if ("01".equals(responseTransBean.tag)
						|| "02".equals(responseTransBean.tag)) {
					HandlerUtil.sendMessage(handler, -1,
							getString(R.string.error_phone_mac));
				} else if ("10".equals(responseTransBean.tag)){
					HandlerUtil.sendMessage(handler, -1,
							getString(R.string.error_trade_time_out));
				} else if ("08".equals(responseTransBean.tag)){
					Intent intent = new Intent(this,
							QPInitializationQpos.class);
					startActivity(intent);
					QPMRTrading.this.finish();
				} else {
					HandlerUtil.sendMessage(handler, -1,
							getString(R.string.error_trade_time_out));
				}
			}
		} catch (CommException ce) {
			HandlerUtil.sendMessage(handler, -2);
		} catch (MacException me) {
			// A MacException with type 1 becomes code -6 and any other type becomes -7, so the two
			// MAC error texts stay distinct.
			if (1 == me.type) {
				HandlerUtil.sendMessage(handler, -6);
			} else {
				HandlerUtil.sendMessage(handler, -7);
			}
		} catch (Exception e) {
			// Any other failure, including one from parsing the reply, reaches the screen as the
			// generic error code text.
			HandlerUtil.sendMessage(handler, -1, getString(R.string.error_other_code));
		}
	}

	class TradeCountdown extends CountDownTimer {

		public TradeCountdown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		/**
		 * Shows 0, stops the timer and reports a timeout. The request thread is not stopped here.
		 */
		@Override
		public void onFinish() {
			countdownText.setText("0");
			if (countdownTimer != null) {
				countdownTimer.cancel();
			}
			showFailure(getString(R.string.error_operator_timeout,
					getString(R.string.error_net)));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, so 59500 ms left shows as 59.
			long sec = millisUntilFinished / 1000;
			countdownText.setText(sec + "");
		}
	}

	private void showSuccess() {
		tradingInProgress = false;
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}

		ingLayout.setVisibility(View.INVISIBLE);
		resultLayout.setVisibility(View.VISIBLE);
		resultText.setText(R.string.sjcz_pay_result_ok);
		resultText.setTextColor(getResources()
				.getColor(R.color.login_orange));
		resultText.setBackgroundResource(R.drawable.traded_success_bg);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sjcz_sending_layout);
		bindViews();
		startTrading();
	}

	@Override
	protected void onDestroy() {
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
		// Clearing the handler after the timer is cancelled stops further screen updates from
		// being posted through it.
		handler = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Returns to the recharge entry screen and disconnects the Qpos reader first, so a new
		// attempt starts with a fresh connection.
		case R.id.swipe_continue:
			Intent gotoInholdCost = new Intent(QPMRTrading.this,
					MobileRechargeScreen.class);
			startActivity(gotoInholdCost);
			AppUtils.disconnect(DeviceType.Qpos);// 断开连接
			QPMRTrading.this.finish();
			break;
		case R.id.result_back:
			Intent back = new Intent(this, UINavi.class);
			AppContext.entryMode = (EntryMode.TOOL);
			startActivity(back);
			finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed so they do nothing on this screen.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		} else if (4 == keyCode) {
			if (tradingInProgress) {
				AppUtils.showMessage(QPMRTrading.this,
						getString(R.string.trading));
			} else {
				Intent back = new Intent(this, UINavi.class);
				AppContext.entryMode = (EntryMode.TOOL);
				startActivity(back);
				finish();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/** 刷卡器回调 */
	class PosEventListener implements com.dspread.xpos.a_2.j {

		@Override
		public void a() {
			AppLogger.info("onRequestWaitingUser");
		}

		@Override
		public void a(int i, String operateID, String message) {
		}

		@Override
		public void a(com.dspread.xpos.a_2.e posInfo) {
			AppLogger.info("onRequestDisplay: " + posInfo);
		}

		@Override
		public void a(com.dspread.xpos.a_2.g result,
				Hashtable<String, String> decodeData) {
		}

		@Override
		public void a(com.dspread.xpos.a_2.i error) {
			AppLogger.info("onError: " + error);
			// Makes any calculateMac wait in progress stop and return null.
			macFailed = true;
		}

		@Override
		public void a(com.dspread.xpos.a_2.k result) {
		}

		@Override
		public void a(com.dspread.xpos.a_2.m result) {
		}

		@Override
		public void a(String data) {
		}

		@Override
		public void a(ArrayList<String> ids) {
			AppContext.qposService.e(0);
		}

		@Override
		public void a(HashMap<String, String> data) {
		}

		@Override
		public void a(Hashtable<String, String> decodeData) {
		}

		@Override
		public void a(LinkedHashMap<Integer, String> status) {

		}

		@Override
		public void a(boolean isPhone) {
		}

		@Override
		public void a(boolean b, String aid) {

		}

		@Override
		public void a(boolean isNfc, String atr, int atrLen) {
		}

		@Override
		public void a(boolean iS, String TacDenial, String TacOnline, int cardLocation) {

		}

		@Override
		public void a(boolean b, Hashtable<String, String> decodeData) {

		}

		@Override
		public void a(byte[] data) {
		}

		@Override
		public void b() {
			// Leading zeros are stripped before the amount goes to the reader, so "000000001000"
			// becomes "1000".
			String amount = AppContext.amount.replaceAll("^(0+)", "");
			AppContext.qposService.a(amount, "", "156",
					com.dspread.xpos.a_2.l.GOODS);
			AppLogger.info(amount
					+ "\u591a\u5c11\u94b1\uff0c\u591a\u5c11\u94b1\uff01");
		}

		@Override
		public void b(com.dspread.xpos.a_2.m result) {
		}

		@Override
		public void b(String result) {
			// A result that HexUtil.hexToBytes cannot convert (null) is reported through code -101
			// with the ":E531" device error text. c(String) applies the same check.
			if (HexUtil.hexToBytes(result) == null) {
				HandlerUtil.sendMessage(handler, -101, QPMRTrading.this
						.getString(R.string.error_call_dev, ":E531")
						+ QPMRTrading.this
								.getString(R.string.error_conform_order));
			}
		}

		@Override
		public void b(Hashtable<String, String> decodeData) {
		}

		@Override
		public void b(boolean isUpdateSucc) {
		}

		@Override
		public void b(boolean isWriteFinalSucc, String message) {

		}

		@Override
		public void b(boolean isWriteICSucc, String result, int cardLocation) {
		}

		@Override
		public void b(boolean b, String sw, String contectionInfo, int cardLocation) {

		}

		@Override
		public void b(boolean b, Hashtable<String, Object> decodeData) {

		}

		@Override
		public void c() {
			AppContext.qposService.f(true);
		}

		@Override
		public void c(String result) {
			if (HexUtil.hexToBytes(result) == null) {
				HandlerUtil.sendMessage(handler, -101, QPMRTrading.this
						.getString(R.string.error_call_dev, ":E531")
						+ QPMRTrading.this
								.getString(R.string.error_conform_order));
			}
		}

		@Override
		public void c(Hashtable<String, String> decodeData) {

		}

		@Override
		public void c(boolean isWriteFinalSucc) {
		}

		@Override
		public void c(boolean b, String result) {

		}

		@Override
		public void d() {
			// Sends the current local time to the reader as 14 digits in year, month, day, hour,
			// minute, second order.
			String time = new SimpleDateFormat("yyyyMMddHHmmss")
					.format(Calendar.getInstance().getTime());
			AppContext.qposService.e(time);
		}

		@Override
		public void d(String data) {

		}

		@Override
		public void d(Hashtable<String, String> decodeData) {

		}

		@Override
		public void d(boolean isPhone) {

		}

		@Override
		public void e() {
		}

		/**
		 * Stores the reader's reply so calculateMac's loop can pick it up as a new MAC.
		 */
		@Override
		public void e(String msg) {
			HexUtil.bytesToHex(HexUtil
					.toHexAscii(HexUtil.hexToBytes(msg)));
			// 前8位为MAC
			oldMac = (msg.substring(0, 8));
		}

		@Override
		public void e(boolean isPhone) {

		}

		@Override
		public void f() {

		}

		@Override
		public void f(String msg) {
		}

		@Override
		public void f(boolean flag) {
		}

		@Override
		public void g() {
		}

		@Override
		public void g(String arg0) {
		}

		@Override
		public void g(boolean arg0) {

		}

		@Override
		public void h() {
			AppContext.qposService.f("000000");
		}

		@Override
		public void h(String arg0) {
		}

		@Override
		public void i() {

		}

		@Override
		public void j() {

		}

		@Override
		public void k() {

		}

		@Override
		public void l() {
		}

	}

	/** 刷卡器回调 */
	private com.dspread.xpos.a_2.j posEventListener = new PosEventListener();

	@Override
	protected void onResume() {
		super.onResume();
		// Registered on every resume, so the listener is in place before startTrading's worker can
		// request a MAC.
		AppContext.qposService.a(posEventListener);
	}

	@Override
	public String calculateMac(String send_pin_mac) {
		byte[] pinhold = AppUtils.toBytes(send_pin_mac);
		AppLogger.info("generateMacWithPos length: " + pinhold.length);
		byte[] ecb = HexUtil.generateMac(pinhold);
		AppLogger.info("ecb: " + HexUtil.bytesToHex(ecb));
		macFailed = false;
		AppContext.qposService.a(HexUtil.bytesToHex(ecb), 5);
		int count = 0;
		// 等待刷卡器返回新的MAC
		while (count <= 100) {
			try {
				Thread.sleep(200);
				AppLogger.info("sleep oldMac" + oldMac + ",mac:" + mac);
				if (macFailed) {
					break;
				}
				if (null != oldMac && !oldMac.equals(mac)) {
					mac = oldMac;
					break;
				}
				count++;
			} catch (InterruptedException e) {
				// An interrupt does not advance count. It only clears tradingInProgress, and
				// polling continues.
				tradingInProgress = false;
			}
		}
		AppLogger.info("generate mac: " + mac);
		// Returns null after a reader error so the packer can fail the MAC step.
		return macFailed ? null : mac;
	}
}
