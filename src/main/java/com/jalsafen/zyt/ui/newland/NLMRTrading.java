/*
 * Runs one mobile recharge on screen. onCreate binds the views, then startTrading checks the
 * network and the ME30 connection, starts a 60-second countdown and hands the request to a worker
 * thread. The worker fills an ISO 8583 bean from AppContext, packs it with this activity as the
 * MacProvider, sends it through MobileRechargeTask and reports the outcome to resultHandler as a
 * message code. getMac asks the ME30 controller for a MAC and polls volatile fields that the
 * device callback writes. resultHandler shows success or failure on the main thread.
 * tradingRunning, cleared there and in both display methods, decides whether Back is blocked.
 */
package com.jalsafen.zyt.ui.newland;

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
import com.jalsafen.utils.iso8583.MessagePacker;
import com.jalsafen.utils.iso8583.ResponseParser;
import com.jalsafen.utils.iso8583.MacProvider;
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

/**
 * 手机充值交易界面
 */
public class NLMRTrading extends Activity implements View.OnClickListener,
		MacProvider {
	private TextView countdownText;// 交易时的倒计时
	private TextView resultText;// 显示交易结果的TExtView
	private String currentMac = null;// 存储当前的mac
	/**
	 * latestMac and macFailed are shared between the device listener thread and getMac's polling
	 * loop, so they are volatile. currentMac holds the last MAC returned.
	 */
	private volatile String latestMac = null;// 存储得到的新的mac
	private volatile boolean macFailed = false;

	/**
	 * True from creation, so Back is refused until a result or failure is shown.
	 */
	private boolean tradingRunning = true;// 交易是否正在进行，控制返回键

	private RelativeLayout processingLayout;// 交易处理中 布局
	private RelativeLayout resultLayout;// 交易结果 布局

	/**
	 * Stays null when startTrading fails its network or device check, so every cancel tests it for
	 * null.
	 */
	private TimeoutTimer countdownTimer;// 倒计时器，计时和停止都使用这个

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sjcz_sending_layout);

		bindViews();

		startTrading();
	}

	/**
	 * 绑定视图组件
	 */
	private void bindViews() {
		processingLayout = (RelativeLayout) findViewById(R.id.sjcz_ing_layout);
		resultLayout = (RelativeLayout) findViewById(R.id.sjcz_result_layout);
		countdownText = (TextView) findViewById(R.id.second_change);
		resultText = (TextView) findViewById(R.id.sjcz_result_001);
		findViewById(R.id.swipe_continue).setOnClickListener(this);
		findViewById(R.id.result_back).setOnClickListener(this);
	}

	/**
	 * Drops the handler and stops the countdown. Results sent afterwards find a null
	 * resultHandler.
	 */
	@Override
	protected void onDestroy() {
		resultHandler = null;
		if (null != countdownTimer) {
			countdownTimer.cancel();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys bypass both branches and return true, so they never reach super.
		boolean ifHandled = true;
		if (KeyEvent.KEYCODE_VOLUME_DOWN != keyCode && KeyEvent.KEYCODE_VOLUME_UP != keyCode) {

			if (KeyEvent.KEYCODE_BACK == keyCode) {
				if (tradingRunning) {
					// 交易进行中，提示不能返回
					AppUtils.showToast(this, getString(R.string.trading));
					return true;
				} else {
					Intent intent = new Intent(NLMRTrading.this, UINavi.class);
					AppContext.entryMode = EntryMode.TOOL;
					startActivity(intent);
					finish();
				}
			} else {
				ifHandled = super.onKeyDown(keyCode, event);
			}
		}
		return ifHandled;
	}

	/**
	 * swipe_continue releases the ME30 and restarts recharge entry. result_back goes to UINavi in
	 * TOOL mode.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.swipe_continue:
			intent = new Intent(this, MobileRechargeScreen.class);
			startActivity(intent);
			AppUtils.releaseDevice(DeviceType.ME30);
			finish();
			break;
		case R.id.result_back:
			intent = new Intent(this, UINavi.class);
			AppContext.entryMode = EntryMode.TOOL;
			startActivity(intent);
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * 开始交易
	 */
	private void startTrading() {
		if (AppUtils.isNetworkAvailable(this)) {
			// The device check only runs once the network is available. Either failure shows its
			// message directly and leaves countdownTimer null.
			if (!AppUtils.isDeviceConnected(DeviceType.ME30)) {
				tradingRunning = false;
				showFailure(getString(R.string.device_out));
			} else {
				// 搞个倒计时器，60秒后超时
				countdownTimer = new TimeoutTimer(60000, 1000);
				countdownTimer.start();

				// 发送请求
				new Thread() {
					public void run() {
						sendTradeRequest();
					}
				}.start();
			}
		} else {
			tradingRunning = false;
			showFailure(getString(R.string.network_not_connected));
		}
	}

	/**
	 * 显示交易失败
	 * 
	 * @param errorMsg
	 *            错误提示。
	 */
	private void showFailure(String errorMsg) {

		// Safe to reach twice, from the timer and from the handler. The later call overwrites the
		// text.
		tradingRunning = false;

		if (null != countdownTimer) {
			countdownTimer.cancel();
		}

		processingLayout.setVisibility(View.INVISIBLE);
		resultLayout.setVisibility(View.VISIBLE);

		String tmp = getString(R.string.cz_result_failed, TextUtils
				.isEmpty(errorMsg) ? "" : errorMsg);

		resultText.setText(tmp);
		resultText.setTextColor(getResources().getColor(R.color.black));
		resultText.setBackgroundResource(R.drawable.check_blank_bg);
	}

	/**
	 * 交易成功,显示成功
	 */
	private void showSuccess() {
		tradingRunning = false;

		if (null != countdownTimer) {
			countdownTimer.cancel();
		}

		processingLayout.setVisibility(View.INVISIBLE);
		resultLayout.setVisibility(View.VISIBLE);

		resultText.setText(R.string.sjcz_pay_result_ok);
		resultText.setTextColor(getResources().getColor(R.color.login_orange));
		resultText.setBackgroundResource(R.drawable.traded_success_bg);
	}

	/**
	 * 发送交易请求
	 */
	private void sendTradeRequest() {
		// Runs on the worker thread. Each path ends by sending 0, -1 with a text, -2, -6 or -7 to
		// resultHandler.
		try {

			// 组装报文
			UnionPayBean unionPayBean = new UnionPayBean();
			
			
			//报文域上送的PIN
			if("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)){
				// Entry mode depends only on whether pinBlock equals the all-F value. PIN and
				// security control are set only when it differs.
				unionPayBean.setPosEntryModeCode("022");
			}else{
				unionPayBean.setPosEntryModeCode("021");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2600000000000000");
			}

			unionPayBean.setAmount(AppContext.amount);
			unionPayBean.setSystemsTraceAuditNumber(AppContext.traceNo);// 终端自动采集,系统跟踪号
			unionPayBean.setPosConditionCode("00");// 插件产品输入00
			unionPayBean.setTrack2(AppContext.track2);
			// The retrieval reference number is taken from AppContext.
			unionPayBean.setRetrievalReferenceNumber(AppContext.retrievalReferenceNumber);

			unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalId());
			unionPayBean.setCardAcceptorId(AppContext.getMerchantId());
			unionPayBean.setAdditionalData48(AppContext.additionalData);
			unionPayBean.setCurrencyCode("156");
			unionPayBean.setProcessCode("003000");//业务种类					
			unionPayBean.setMsgTypeCode("22");//消息类型					
			unionPayBean.setBatchNo(AppContext.batchNo);
			

			Iso8583Message iso8583Message = new Iso8583Message();
			iso8583Message.setBean(unionPayBean);
			iso8583Message.setTransactionType(TransactionType.MOBILE_CHARGE);

			// May block in getMac for about 20 s while the ME30 computes the MAC. A MAC problem
			// comes back as the MacException caught below.
			byte[] sendData = MessagePacker.pack(iso8583Message, this);
			AppLogger.info("sendData length:" + sendData.length);

			// 组装请求
			TransRequest requestBean = new TransRequest();
			requestBean.account = AppContext.getAccount();
			requestBean.deviceSerial = AppContext.getDeviceSerial();
			requestBean.clientVersion = AppContext.getClientVersion();
			requestBean.token = AppContext.getToken();
			requestBean.key = AppContext.getLoginKey();
			requestBean.setMsg8583(sendData);

			// 发送请求
			MobileRechargeTask task = new MobileRechargeTask();
			// Synchronous, so this thread waits for the server. A CommException here becomes -2.
			ResponseTransBean responseTransBean = task.execute(requestBean);
			AppLogger
					.info("mobile recharge trading receive,responseTransBean.responseCode:"
							+ responseTransBean.tag);

			// 处理请求结果
			if ("00".equals(responseTransBean.tag)) {
				// 交易正常通过，解析
				UnionPayBean responseBean = ResponseParser.parse(
						responseTransBean.isoMessage, this);
				// Tag 00 only means a reply arrived. The inner response code 00 is what makes it a
				// success, and any other inner code is turned into text through the RCG category.
				if ("00".equals(responseBean.responseCode)) {
					// 交易成功
					Handler handler = resultHandler;
					if (null != handler) {
						handler.sendEmptyMessage(0);
					}
				} else {
					// 交易失败
					String errorMessage = AppContext.errorMessages.getMessage(
							responseBean.getResponseCode(),
							ErrorCategory.RCG);
					HandlerUtil.sendMessage(resultHandler, -1, errorMessage);
				}
			} else if ("01".equals(responseTransBean.tag)
					|| "02".equals(responseTransBean.tag)) {
				// An outer code other than 00, 01, 02 and 10 is reported as a general failure
				// in the last branch below.
				HandlerUtil.sendMessage(resultHandler, -1,
						getString(R.string.error_phone_mac));
			} else if ("10".equals(responseTransBean.tag)) {
				// 交易不明
				HandlerUtil.sendMessage(resultHandler, -1,
						getString(R.string.error_trade_time_out));
			} else {
				HandlerUtil.sendMessage(resultHandler, -1,
						getString(R.string.error_other_code));
			}
		} catch (CommException ce) {
			// 网络超时了
			AppLogger.error("Trading failed-2", ce);
			HandlerUtil.sendMessage(resultHandler, -2);
		} catch (MacException mex) {
			AppLogger.error("Trading failed-2", mex);
			// Error code 1 maps to -6, POS MAC failure. Every other code maps to -7, 8583 MAC
			// check failure.
			if (1 == mex.errorCode)
				HandlerUtil.sendMessage(resultHandler, -6);
			else
				HandlerUtil.sendMessage(resultHandler, -7);
		} catch (Exception e) {
			// 交易异常了
			AppLogger.error("Trading failed-2", e);
			HandlerUtil.sendMessage(resultHandler, -1,
					getString(R.string.error_other_code));
		}
	}

	/**
	 * Created in a field initializer during construction, so it handles messages on the main
	 * thread, where the views can be touched.
	 */
	private Handler resultHandler = new Handler() {
		public void handleMessage(Message msg) {

			tradingRunning = false;

			switch (msg.what) {
			case -2:
				// 网络繁忙
				String errorMessageNetBusy = getString(
						R.string.error_operator_timeout,
						getString(R.string.error_net));
				showFailure(errorMessageNetBusy);
				break;
			case -1:
				// 交易失败
				String errorMessageTradeFailed = msg.obj == null ? "" : (String) msg.obj;
				showFailure(errorMessageTradeFailed);

				break;
			case -7: // 8583验证MAC失败
				String errorMessageMACBad = getString(
						R.string.error_trade,
						getString(R.string.error_msg_8583_mac));
				showFailure(errorMessageMACBad);

				break;
			case -6:// POS计算MAC失败
				String errorMessageMACCANotGet = getString(
						R.string.error_trade,
						getString(R.string.error_phone_mac));
				showFailure(errorMessageMACCANotGet);

				break;
			case -102:
				// The device-error text is formatted with an empty argument and then followed by
				// the message's own text, if any.
				String errorMessageNL300Comm = getString(R.string.error_call_dev, "");
				showFailure(errorMessageNL300Comm + (msg.obj == null ? "" : (String) msg.obj));
				break;
			case -101:
				String errorMessageNL30Comm = msg.obj == null ? "" : (String) msg.obj;
				showFailure(errorMessageNL30Comm);
				break;
			case 0:
				// 交易成功
				showSuccess();
				break;
			default:
				break;
			}
		};
	};

	@Override
	public String getMac(String data) {
		// Cleared so that a failure left from an earlier call does not end this wait immediately.
		macFailed = false;
		// 调用底层方法获得mac
		AppContext.me30Controller.getMAC(data, new GetMACListener() {
			
			@Override
			public void result(String mac, int resultCode) {
				if (resultCode == 0) {
					latestMac = mac;
					AppLogger.info("get mac:" + latestMac);
				} else {
					AppLogger.info("计算mac失败:" + AppContext.errorMessages.getMessage(resultCode, ErrorCategory.NL));
					macFailed = true;
				}
			}
		});

		// 每200毫秒检查一次，最多等待约20秒
		int i = 0;
		// i runs from 0 to 100, so the loop allows up to 101 sleeps of 200 ms, about 20.2 s. An
		// interrupted sleep does not advance i. A device error ends the wait, and null is then
		// returned.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				AppLogger.info("sleep oldMac" + latestMac + ",mac:" + currentMac);
				if (macFailed) {
					break;
				}
				// A MAC equal to the one returned last time is not taken as a new answer.
				if (latestMac != null && !latestMac.equals(currentMac)) {
					currentMac = latestMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
			}
		}

		AppLogger.info("generate mac: " + currentMac);

		return macFailed ? null : currentMac;
	}

	/**
	 * 倒计时器，只负责记录时间和那边Count变化。
	 */
	class TimeoutTimer extends CountDownTimer {
		public TimeoutTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		// 计时过程中调用此方法
		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, so 12700 ms remaining shows "12".
			long l = millisUntilFinished / 1000;
			countdownText.setText(l + "");
		}

		// 计时完毕时调用此方法
		@Override
		public void onFinish() {
			countdownText.setText("0");
			// countdownTimer is this timer, so cancelling it inside onFinish stops it from within
			// its own callback.
			if (null != countdownTimer) {
				countdownTimer.cancel();
			}

			// 网络超时了
			String errorMessageNetBusy = getString(
					R.string.error_operator_timeout,
					getString(R.string.error_net));
			showFailure(errorMessageNetBusy);
		}
	}
}
