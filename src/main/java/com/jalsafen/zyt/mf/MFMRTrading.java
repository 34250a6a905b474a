/*
 * Runs one mobile-recharge payment as soon as the screen is created. After checking the network
 * and the MF device, it starts a 60-second countdown. A background thread then builds an ISO 8583
 * message from values held in AppContext, packs it with this activity as MacProvider, sends it
 * through MobileRechargeTask and decodes the reply. Each outcome is posted to uiHandler as a
 * numeric code, and the handler swaps the sending layout for the result layout through showSuccess
 * or showFailure. tradingInProgress blocks the back key while the trade runs.
 */
package com.jalsafen.zyt.mf;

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
import com.mf.mpos.lefu.CalcMacListener;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.model.request.TransRequest;
import com.jalsafen.utils.phone.response.ResponseTransBean;
import com.jalsafen.utils.phone.client.MobileRechargeTask;
import com.jalsafen.utils.phone.error.CommException;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.iso8583.common.TransactionType;
import com.jalsafen.utils.iso8583.MacProvider;
import com.jalsafen.utils.iso8583.ResponseParser;
import com.jalsafen.utils.iso8583.MessagePacker;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.constant.ErrorCategory;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.util.constant.EntryMode;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.ui.common.MobileRechargeScreen;

import java.io.UnsupportedEncodingException;

public class MFMRTrading extends Activity implements View.OnClickListener, MacProvider {
	private TextView countdownText, resultText;
	private RelativeLayout sendingLayout, resultLayout;
	private CountdownTimer timer;
	/**
	 * MAC accepted by the previous calculateMac call; a pendingMac equal to it is treated as not
	 * yet fresh.
	 */
	private String lastMac = null;
	/**
	 * Written by the device callback thread and read by the polling loop, hence volatile.
	 */
	private volatile String pendingMac = null;
	private volatile boolean macFailed = false;
	private boolean tradingInProgress = true;
	/**
	 * Runs on the main thread. Every message clears tradingInProgress. Codes -1 and -101 show obj
	 * as the failure text, or an empty string when obj is null; -2, -6 and -7 show fixed
	 * network-timeout and MAC texts; code 0 shows success.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			tradingInProgress = false;
			switch (msg.what) {
				case 0:
					showSuccess();
					break;
				case -1:
					String arg0 = (msg.obj == null ? "" : (String) msg.obj);
					showFailure(arg0);
					break;
				case -2:// 通讯超时
					showFailure(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
					break;
				case -6:
					showFailure(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
					break;
				case -7:
					showFailure(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
					break;
				case -101:
					String arg1 = (msg.obj == null ? "" : (String) msg.obj);
					showFailure(arg1);
					break;
				default:
					break;
			}
		}
	};

	private void bindViews() {
		sendingLayout = (RelativeLayout) findViewById(R.id.sjcz_ing_layout);
		resultLayout = (RelativeLayout) findViewById(R.id.sjcz_result_layout);
		countdownText = (TextView) findViewById(R.id.second_change);
		resultText = (TextView) findViewById(R.id.sjcz_result_001);
		findViewById(R.id.swipe_continue).setOnClickListener(this);
		findViewById(R.id.result_back).setOnClickListener(this);
	}

	// 开启交易
	private void startTrading() {
		if (AppUtils.isNetworkConnected(MFMRTrading.this)) {
			// 校验设备是否已连接
			if (AppUtils.isDeviceConnected(DeviceType.MF)) {
				// Ticks once a second for 60 s. If no result message arrives first, onFinish shows
				// a timeout failure.
				timer = new CountdownTimer(60000, 1000);
				timer.start();
				tradingInProgress = true;
				// Packing waits on the device for the MAC and the upload waits on the network, so
				// both run off the main thread. An exception escaping sendTradeRequest is reported
				// with code ":E45".
				new Thread() {
					public void run() {
						try {
							sendTradeRequest();
						} catch (Exception e) {
							HandlerUtil.sendMessage(uiHandler, -1, ":E45");
						}
					}
				}.start();
			} else {
				// Still on the main thread here, so the failure view is shown directly rather than
				// posted.
				tradingInProgress = false;
				showFailure(getString(R.string.device_out));
			}
		} else {
			tradingInProgress = false;
			showFailure(getString(R.string.network_not_connected));
		}
	}

	// 交易失败
	private void showFailure(String code) {
		tradingInProgress = false;
		// Cancelling the countdown stops onFinish from replacing this result with a timeout; timer
		// is null when startTrading failed before creating it.
		if (timer != null) {
			timer.cancel();
		}
		sendingLayout.setVisibility(View.INVISIBLE);
		resultLayout.setVisibility(View.VISIBLE);
		// A null or empty code is inserted as "", so only the format text shows.
		String txt = getString(R.string.cz_result_failed, TextUtils.isEmpty(code) ? "" : code);
		resultText.setText(txt);
		resultText.setTextColor(getResources().getColor(R.color.black));
		resultText.setBackgroundResource(R.drawable.check_blank_bg);
	}

	// 交易处理逻辑
	private void sendTradeRequest() {
		try {
			UnionPayBean u = new UnionPayBean();
			// When pinBlock equals this fixed string, no PIN is added and entry mode 022 is used.
			// Otherwise the PIN block and security control info are set, with mode 021.
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				u.setPosEntryModeCode("022");
			} else {
				u.setPosEntryModeCode("021");
				u.setPin(AppContext.pinBlock);
				u.setSecurityControlInfo("2600000000000000");
			}
			u.setAmount(AppContext.amount);
			u.setSystemsTraceAuditNumber(AppContext.traceNo);
			u.setPosConditionCode("00");
			u.setTrack2(AppContext.track2);
			u.setRetrievalReferenceNumber(AppContext.retrievalReferenceNumber);
			u.setCardAcceptorTerminalId(AppContext.getTerminalId());
			u.setCardAcceptorId(AppContext.getMerchantId());
			u.setAdditionalData48(AppContext.additionalData);
			u.setCurrencyCode("156");
			u.setProcessCode("003000");
			u.setMsgTypeCode("22");
			u.setBatchNo(AppContext.batchNo);
			Iso8583Message msg = new Iso8583Message();
			msg.setBean(u);
			msg.setTransactionType(TransactionType.MOBILE_CHARGE);
			// This activity is passed as the MacProvider, so packing can block inside
			// calculateMac; a MacException raised there is handled by the catch below.
			byte[] isoBytes = MessagePacker.pack(msg, MFMRTrading.this);
			TransRequest mreqts = new TransRequest();
			mreqts.userName = AppContext.getUserName();
			mreqts.deviceId = AppContext.getPhoneId();
			mreqts.version = AppContext.getVersion();
			mreqts.token = AppContext.getToken();
			mreqts.key = AppContext.getLoginKey();
			mreqts.setIsoData(isoBytes);
			// execute returns only after the exchange ends, and rects.tag chooses the branch that
			// follows.
			ResponseTransBean rects = new MobileRechargeTask().execute(mreqts);
			if ("00".equals(rects.tag)) {
				AppLogger.debug("++++++++++++++++++ MFMRTrading  ------->   PosMessageDecoder.decoding ");
				UnionPayBean response = ResponseParser.decode(rects.isoMessage, MFMRTrading.this);
				// Success is judged by resultCode, while the A0 check and the error-text lookup
				// use getResponseCode.
				if ("00".equals(response.resultCode)) {
					uiHandler.sendEmptyMessage(0);
				} else if ("A0".equals(response.getResponseCode())) {
					// Opens the device initialization screen and closes this one without posting a
					// result to the handler; tag "08" below does the same.
					Intent intent = new Intent(MFMRTrading.this, InitializationMf.class);
					startActivity(intent);
					finish();
				} else {
					String code = AppContext.errorMessages.getMessage(response.getResponseCode(), ErrorCategory.RCG);
					HandlerUtil.sendMessage(uiHandler, -1, code);
				}
			} else if ("01".equals(rects.tag)
					|| "02".equals(rects.tag)) {
				HandlerUtil.sendMessage(uiHandler, -1, getString(R.string.error_phone_mac));
			} else if ("10".equals(rects.tag)) {
				HandlerUtil.sendMessage(uiHandler, -1, getString(R.string.error_trade_time_out));
			} else if ("08".equals(rects.tag)) {
				Intent intent = new Intent(MFMRTrading.this, InitializationMf.class);
				startActivity(intent);
				finish();
			} else {
				HandlerUtil.sendMessage(uiHandler, -1, getString(R.string.error_trade_time_out));
			}
		} catch (CommException e) {
			AppLogger.error("Trading failed-2", e);
			HandlerUtil.sendEmptyMessage(uiHandler, -2);
		} catch (MacException e) {
			AppLogger.error("Trading failed-2", e);
			if (1 == e.errorType) {
				HandlerUtil.sendEmptyMessage(uiHandler, -6);
			} else {
				HandlerUtil.sendEmptyMessage(uiHandler, -7);
			}
		} catch (Exception e) {
			AppLogger.error("Trading failed-2", e);
			HandlerUtil.sendMessage(uiHandler, -1, getString(R.string.error_other_code));
		}
	}

	// 交易成功
	private void showSuccess() {
		tradingInProgress = false;
		// Cancelled for the same reason as in showFailure, so a late timeout cannot overwrite the
		// success view.
		if (timer != null) {
			timer.cancel();
		}
		sendingLayout.setVisibility(View.INVISIBLE);
		resultLayout.setVisibility(View.VISIBLE);
		resultText.setText(R.string.sjcz_pay_result_ok);
		resultText.setTextColor(getResources().getColor(R.color.login_orange));
		resultText.setBackgroundResource(R.drawable.traded_success_bg);
	}

	// 连接手机获取mac返回
	@Override
	public String calculateMac(String data) {
		// Only macFailed is reset, not pendingMac. A success is therefore recognised only when the
		// callback yields a value different from the last accepted MAC.
		macFailed = false;
		// Sixteen '0' characters are appended to the data before it is converted for the device.
		AppContext.mfController.MfcalculateMac(AppUtils.toMacData(data + "0000000000000000"), new CalcMacListener() {
			// An error ends the wait below, and null is returned.
			public void onError(int errcode, String errmsg) {
				macFailed = true;
			}

			public void onCalcMacSucc(byte[] mac) {
				try {
					pendingMac = new String(mac, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
			}
		});
		AppLogger.debug("++++++++++++++++++ MFMRTrading  oldMac -----> " + pendingMac);
		// Polls every 200 ms, and i grows only on polls with no fresh MAC, so the wait ends after
		// about 101 misses (about 20.2 s). The loop then falls through and returns lastMac as it
		// stood.
		for (int i = 0; i <= 100;)// 最多等待20秒
		{
			try {
				Thread.sleep(200);
				if (macFailed) {
					return null;
				}
				if ((pendingMac == null) || pendingMac.equals(lastMac)) {
					i++;
					continue;
				} else {
					lastMac = pendingMac;
					break;
				}
			} catch (InterruptedException ex) {
				// An interrupted sleep does not advance the counter and only clears
				// tradingInProgress.
				tradingInProgress = false;
				continue;
			}
		}
		return lastMac;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.result_back:// 返回首页
				Intent intent = new Intent(MFMRTrading.this, UINavi.class);
				// entryMode is set to TOOL before returning to the navigation screen; the back key
				// does the same.
				AppContext.entryMode = EntryMode.TOOL;
				startActivity(intent);
				finish();
				break;
			case R.id.swipe_continue:// 继续手机充值
				Intent intent1 = new Intent(MFMRTrading.this, MobileRechargeScreen.class);
				startActivity(intent1);
				// Resets the MF device after starting the recharge screen and before closing this
				// one.
				AppUtils.resetDevice(DeviceType.MF);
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
		bindViews();// 绑定视图
		startTrading();
	}

	@Override
	protected void onDestroy() {
		// Nulls the handler and cancels the countdown so that neither touches this screen's views
		// after it is destroyed.
		uiHandler = null;
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back is refused with a toast while a trade is running; otherwise it leaves for
				// the navigation screen. Both volume keys are consumed and ignored.
				if (tradingInProgress) {
					AppUtils.showToast(MFMRTrading.this, getString(R.string.trading));
				} else {
					Intent intent = new Intent(MFMRTrading.this, UINavi.class);
					AppContext.entryMode = EntryMode.TOOL;
					startActivity(intent);
					finish();
				}
				result = true;
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				result = true;
				break;
			case KeyEvent.KEYCODE_VOLUME_UP:
				result = true;
				break;
			default:
				result = super.onKeyDown(keyCode, event);
				break;
		}
		return result;
	}

	// 交易计时器
	class CountdownTimer extends CountDownTimer {
		public CountdownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// When the full 60 s pass, the counter reads 0 and the network-timeout failure is
			// shown.
			countdownText.setText("0");
			if (timer != null) {
				timer.cancel();
			}
			showFailure(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division drops the remainder, so 59500 ms shows as "59".
			long times = millisUntilFinished / 1000;
			countdownText.setText(new StringBuilder().append(times).toString());
		}
	}
}
