/*
 * Runs one credit-card repayment on screen. onCreate binds the views, then startTrading starts a
 * 60-second countdown and a worker thread that builds an ISO 8583 request from values held in
 * AppContext, packs it and sends it. MessagePacker.pack and ResponseParser.parse get this activity
 * as the MacProvider, and its getMac asks the ME30 controller for a MAC and polls for the
 * asynchronous answer. The worker reports its outcome as a message code to resultHandler, which
 * shows success or failure on the main thread and, for IC cards, ends the chip flow on another
 * thread. tradingRunning is cleared on every result path and decides whether Back is blocked.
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
import com.newland.controller.Listener.EndPBOCListener;
import com.newland.controller.Listener.GetMACListener;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.MessagePacker;
import com.jalsafen.utils.iso8583.ResponseParser;
import com.jalsafen.utils.iso8583.MacProvider;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.iso8583.common.TransactionType;
import com.jalsafen.utils.phone.client.CreditCardPayBackTask;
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
import com.jalsafen.zyt.ui.common.CCPBInputAmount;
import com.jalsafen.zyt.ui.common.CCPBMain;

/**
 * 信用卡还款 交易界面类
 */
public class NLCCPBTrading extends Activity implements View.OnClickListener, MacProvider {

	// region Fields
	private String currentMac = null;// 存储当前的mac
	/**
	 * latestMac and macFailed are written by the device listener thread and read by the polling
	 * loop in getMac, so they are volatile. currentMac keeps the last MAC that getMac returned,
	 * and a new answer is accepted only if it differs from it.
	 */
	private volatile String latestMac = null;// 存储得到的新的mac
	/**
	 * Reset at the start of each getMac call, so a failure from an earlier call cannot end a later
	 * wait.
	 */
	private volatile boolean macFailed = false;
	/**
	 * Starts true so that Back is refused from creation until a result or failure is shown.
	 */
	private boolean tradingRunning = true;// 交易是否正在进行，控制返回键

	private RelativeLayout processingLayout;// 交易处理中 布局
	private RelativeLayout resultLayout;// 交易结果 布局
	private TextView countdownText;// 交易时的倒计时
	private TextView resultText;// 显示交易结果的TExtView

	/**
	 * Stays null when startTrading finds no network, which is why every cancel checks it for null
	 * first.
	 */
	private TimeoutTimer countdownTimer;// 倒计时器，计时和停止都使用这个

	// endregion

	// region Methods

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ccpb_transaction_layout);
		bindViews();

		// 开始交易
		startTrading();
	}

	/**
	 * Cancels the countdown so onFinish cannot update a destroyed screen, and drops the handler.
	 * Any result reported after this point passes null to HandlerUtil.
	 */
	@Override
	protected void onDestroy() {
		if (null != countdownTimer) {
			countdownTimer.cancel();
		}
		resultHandler = null;
		super.onDestroy();
	}

	/**
	 * Volume keys skip every branch and leave ifHandled true, so they are reported as handled
	 * without reaching super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ifHandled = true;
		if (KeyEvent.KEYCODE_VOLUME_DOWN != keyCode && KeyEvent.KEYCODE_VOLUME_UP != keyCode) {

			if (KeyEvent.KEYCODE_BACK == keyCode) {
				if (tradingRunning) {
					// 交易进行中，提示不能返回
					AppUtils.showToast(this, getString(R.string.trading));
					return true;
				} else {
					// Once the trade is over, Back leaves for UINavi in TOOL entry mode instead of
					// returning to the previous screen.
					Intent intent = new Intent(NLCCPBTrading.this, UINavi.class);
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
	 * Runs on the worker thread during packing or parsing and blocks it while the device works
	 * asynchronously. It returns null on a device error and the new MAC when a fresh one arrives.
	 * On timeout it returns whatever currentMac already held, which is either the previous MAC or
	 * null.
	 */
	@Override
	public String getMac(String data) {

		macFailed = false;
		// 调用底层方法获得mac
		AppContext.me30Controller.getMAC(data, new GetMACListener() {

			@Override
			public void result(String mac, int resultCode) {
				// Result code 0 means success. Other codes are only turned into text through the
				// NL category for the log.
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
		// i runs from 0 to 100, so this is up to 101 sleeps of 200 ms, about 20.2 seconds. An
		// interrupted sleep does not advance i. A device error ends the wait and null is returned.
		// A MAC equal to the previous one is not seen as new either.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				AppLogger.info("sleep oldMac" + latestMac + ",mac:" + currentMac);
				if (macFailed) {
					break;
				}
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
	 * Both buttons release the ME30 before finishing. swipe_continue starts another repayment at
	 * amount entry, and result_back returns to CCPBMain.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.swipe_continue:
			intent = new Intent(this, CCPBInputAmount.class);
			startActivity(intent);
			AppUtils.releaseDevice(DeviceType.ME30);
			finish();
			break;
		case R.id.result_back:
			intent = new Intent(this, CCPBMain.class);
			startActivity(intent);
			AppUtils.releaseDevice(DeviceType.ME30);
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 绑定视图组件
	 */
	private void bindViews() {
		processingLayout = (RelativeLayout) findViewById(R.id.payback_ing_layout);
		resultLayout = (RelativeLayout) findViewById(R.id.payback_result_layout);
		countdownText = (TextView) findViewById(R.id.second_change);
		resultText = (TextView) findViewById(R.id.transaction_result);
		findViewById(R.id.swipe_continue).setOnClickListener(this);
		findViewById(R.id.result_back).setOnClickListener(this);
	}

	/**
	 * 开始交易
	 */
	private void startTrading() {
		// With no network, no timer or thread is created and the failure is shown at once.
		if (AppUtils.isNetworkAvailable(this)) {

			// 搞个倒计时器，60秒后超时
			countdownTimer = new TimeoutTimer(60000, 1000);
			countdownTimer.start();

			// 发送请求
			new Thread() {
				public void run() {
					sendTradeRequest();
				}
			}.start();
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

		// Can be called more than once, for example by the timer and then by the handler. The last
		// call decides the text shown.
		tradingRunning = false;

		if (null != countdownTimer) {
			countdownTimer.cancel();
		}

		processingLayout.setVisibility(View.INVISIBLE);
		resultLayout.setVisibility(View.VISIBLE);

		// TextUtils.isEmpty is true for null as well, so a missing message fills the format
		// argument with "".
		String tmp = getString(R.string.ccpb_pay_result_failed, TextUtils
				.isEmpty(errorMsg) ? "" : errorMsg);

		resultText.setText(tmp);
		resultText.setTextColor(getResources().getColor(R.color.black));
		resultText.setBackgroundResource(R.drawable.check_blank_bg);
	}

	/**
	 * 发送交易请求
	 */
	private void sendTradeRequest() {
		// Each outcome ends in a message code to resultHandler: 0 for success, -1 with a text, -2
		// for a communication error, and -6 or -7 for MAC errors.
		try {

			// 组装报文
			UnionPayBean unionPayBean = new UnionPayBean();
			//磁道
			if("MAGNETIC_CARD".equals(AppContext.cardType)){
				if("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)){
					unionPayBean.setPosEntryModeCode("022");
				}else{
					unionPayBean.setPosEntryModeCode("021");
					unionPayBean.setPin(AppContext.pinBlock);
					unionPayBean.setSecurityControlInfo("1000000000000000");
				}
			}//ic
			else if("IC_CARD".equals(AppContext.cardType)){
				if("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)){
					unionPayBean.setPosEntryModeCode("052");
				}else{
					unionPayBean.setPosEntryModeCode("051");
					unionPayBean.setPosPinCaptureCode("12");
					unionPayBean.setPin(AppContext.pinBlock);
					unionPayBean.setSecurityControlInfo("1000000000000000");
				}				
				
				unionPayBean.setDateExpiration(AppContext.expiryDate);
				unionPayBean.setCardSequenceNumber(AppContext.cardSequenceNumber);
				unionPayBean.setICSystemRelated(AppContext.field55);
				unionPayBean.setNetMngInfoCode("000");
				unionPayBean.setTerminalAbility("5");
				unionPayBean.setCardConditionCode("0");
			}
			
			unionPayBean.setAmount(AppContext.amount);
			unionPayBean.setSystemsTraceAuditNumber(AppContext.traceNo);// 终端自动采集,系统跟踪号
			unionPayBean.setPosConditionCode("00");// 插件产品输入00
			
			unionPayBean.setTrack2(AppContext.track2);
			unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalId());
			unionPayBean.setCardAcceptorId(AppContext.getMerchantId());
			unionPayBean.setAdditionalData48(AppContext.additionalData);
			unionPayBean.setCurrencyCode("156");
			unionPayBean.setProcessCode("003000");//业务种类					
			unionPayBean.setMsgTypeCode("22");//消息类型					
			unionPayBean.setBatchNo(AppContext.batchNo);
			
			// The source batch number is sent only when AppContext says one exists.
			if(AppContext.hasSourceBatchNo){
				unionPayBean.setSourceBatchNo(AppContext.sourceBatchNo);
			}

			Iso8583Message iso8583Message = new Iso8583Message();
			iso8583Message.setBean(unionPayBean);
			iso8583Message.setTransactionType(TransactionType.CREDIT_CARD_PAY);

			// Packing may block in getMac for about 20 s. A MAC failure surfaces as the
			// MacException caught below.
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
			AppLogger.info("ccpb trading send..");
			CreditCardPayBackTask task = new CreditCardPayBackTask();
			// A synchronous call on this worker thread. A CommException thrown here becomes code
			// -2.
			ResponseTransBean responseTransBean = task.execute(requestBean);

			// 处理请求结果
			if ("00".equals(responseTransBean.tag)) {
				// 交易正常通过，解析
				UnionPayBean responseBean = ResponseParser.parse(
						responseTransBean.isoMessage, this);
				// The outer tag 00 only means a response arrived. Success needs the inner ISO
				// response code 00 as well, and any other inner code is turned into text through
				// the CCPB category.
				if ("00".equals(responseBean.getResponseCode())) {
					// 交易成功
					HandlerUtil.sendMessage(resultHandler, 0);
				} else {
					// 交易失败
					String errorMessage = AppContext.errorMessages.getMessage(
							responseBean.getResponseCode(), ErrorCategory.CCPB);
					HandlerUtil.sendMessage(resultHandler, -1, errorMessage);
				}
			} else if ("01".equals(responseTransBean.tag)
					|| "02".equals(responseTransBean.tag)) {
				// An outer code other than 00, 01, 02 and 10 is reported as error_other_code.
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
			// Error code 1 becomes -6, shown as the POS MAC failure. Every other code becomes -7,
			// shown as the 8583 MAC check failure.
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
	 * For every message, whatever its code, it first ends the trade, marks it finished in
	 * AppContext and flags the history for refresh using additionalData.
	 */
	private Handler resultHandler = new Handler() {
		public void handleMessage(Message msg) {

			tradingRunning = false;
			AppContext.tradeFinished = true;
			AppContext.historyUpdatedCardNo = AppContext.additionalData;
			AppContext.historyUpdated = true;

			switch (msg.what) {
			case -2:
				// 网络繁忙
				String errorMessageNetBusy = getString(
						R.string.error_operator_timeout,
						getString(R.string.error_net));
				showFailure(errorMessageNetBusy);

				// IC卡时结束PBOC流程
				endEmvIfNeeded();
				break;
			case -1:
				// 交易失败

				String errorMessageTradeFailed = msg.obj == null ? "" : (String) msg.obj;
				showFailure(errorMessageTradeFailed);
				
				// IC卡时结束PBOC流程
				endEmvIfNeeded();
				break;
			case -7:// 8583验证MAC失败
				String errorMessageMACBad = getString(
						R.string.error_trade,
						getString(R.string.error_msg_8583_mac));
				showFailure(errorMessageMACBad);
				
				// IC卡时结束PBOC流程
				endEmvIfNeeded();
				break;
			case -6:// POS计算MAC失败
				String errorMessageMACCANotGet = getString(
						R.string.error_trade,
						getString(R.string.error_phone_mac));
				showFailure(errorMessageMACCANotGet);
				
				// IC卡时结束PBOC流程
				endEmvIfNeeded();
				break;
			// -101 comes from endPbocAsync. It does not call endEmvIfNeeded, because that would
			// start another endPbocAsync.
			case -101:// 结束PBOC流程异常
				String errorMessageDead = msg.obj == null ? "" : (String) msg.obj;
				showFailure(errorMessageDead);
				break;
			// The chip flow is ended before success is shown.
			case 0:
				//NL 完成联机数据交互，结束EMV，关闭读卡
				endEmvIfNeeded();
				
				// 交易成功
				showSuccess();
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * IC卡交易时结束EMV流程
	 */
	private void endEmvIfNeeded(){
		//NL
		if("IC_CARD".equals(AppContext.cardType)){
			endPbocAsync();
		}
	}
	

	/**
	 * 关闭芯片读卡操作流程
	 */
	private void endPbocAsync(){
		// Runs endPBOC off the main thread. The listener only logs its result code. Only an
		// exception thrown by the call itself is shown to the user, as -101, and it replaces any
		// result text already on screen.
		new Thread(){
			public void run() {
				try {
					AppContext.me30Controller.endPBOC(
							new EndPBOCListener(){
								public void result(int resultCode) {
									if(resultCode == 0){
										AppLogger.info("ccpbtrading, endPBOC succ");
									}else{
										AppLogger.info("ccpbtrading, endPBOC fail");
									}
								}
							}
					);				
				} catch (Exception e) {
					HandlerUtil.sendMessage(resultHandler, -101, 
							getString(R.string.error_call_dev, ":D61")
							+ getString(R.string.error_conform_order));
					AppLogger.error("onlineDataProcess error:", e);
				}
			}
		}.start();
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

		resultText.setText(R.string.ccpb_pay_result_ok);
		resultText.setTextColor(getResources().getColor(R.color.login_orange));
		resultText.setBackgroundResource(R.drawable.traded_success_bg);
	}

	/**
	 * 倒计时器，只负责记录时间和那边Count变化。
	 */
	class TimeoutTimer extends CountDownTimer {
		public TimeoutTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程中调用此方法
			// Integer division truncates, so 59400 ms remaining shows "59".
			long l = millisUntilFinished / 1000;
			countdownText.setText(l + "");
		}

		@Override
		public void onFinish() {// 计时完毕时调用此方法
			countdownText.setText("0");
			// countdownTimer is this timer, so the cancel stops it from within its own finish
			// callback.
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

	// endregion
}
