/*
 * Runs one mobile top-up online. It builds an ISO 8583 request from the card, PIN and amount data
 * that earlier screens stored in AppContext, sends it on a worker thread, and shows the outcome on
 * the result layout. onCreate binds the views, then starts a 60-second countdown alongside the
 * worker. doTrade reports through what-codes posted to the main-thread handler, and the countdown
 * shows a timeout failure if it ends first. MAC values come from generateMac, which passes data to
 * the card device and polls volatile fields filled in by its callback.
 */
package com.jalsafen.zyt.centerm;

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
import com.jalsafen.utils.model.request.TransRequest;
import com.jalsafen.utils.phone.response.ResponseTransBean;
import com.jalsafen.utils.phone.client.MobileRechargeTask;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.iso8583.common.TransactionType;
import com.jalsafen.utils.iso8583.MacProvider;
import com.jalsafen.utils.iso8583.ResponseParser;
import com.jalsafen.utils.iso8583.MessagePacker;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.phone.error.CommException;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.constant.ErrorCategory;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.ui.common.MobileRechargeScreen;

import java.io.UnsupportedEncodingException;

/**
 * 手机充值结果页.
 */
public class STMRTrading extends Activity implements View.OnClickListener, MacProvider {
	private RelativeLayout progressLayout;
	private RelativeLayout resultLayout;
	private TextView countdownText;
	private TextView resultText;
	/**
	 * Null when no network was found, which is why showFailure and onDestroy check it.
	 */
	private MrTimeoutTimer timer;
	private String currentMac = null;
	/**
	 * Written by the device callback thread and polled by generateMac, while currentMac holds the
	 * last value that call accepted.
	 */
	private volatile String pendingMac = null;
	private volatile boolean macFailed = false;
	/**
	 * Gates the back key; each handler message and both result views clear it.
	 */
	private boolean inProgress = true;

	/**
	 * Built while the activity is constructed, so posted messages run on the main thread and may
	 * change the views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			inProgress = false;
			// No outcome here starts a device undo or sets AppContext flags; the handler only
			// picks the text to show.
			switch (msg.what) {
			case -7:
				showFailure(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
				break;
			case -6:
				showFailure(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
				break;
			case -2:
				showFailure(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
				break;
			case -1:
				String str = msg.obj == null ? "" : (String) msg.obj;
				showFailure(str);
				break;
			case -101:
				String str2 = msg.obj == null ? "" : (String) msg.obj;
				showFailure(str2);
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
		progressLayout = (RelativeLayout) this.findViewById(R.id.sjcz_ing_layout);
		resultLayout = (RelativeLayout) this.findViewById(R.id.sjcz_result_layout);
		countdownText = (TextView) this.findViewById(R.id.second_change);
		resultText = (TextView) this.findViewById(R.id.sjcz_result_001);
		this.findViewById(R.id.swipe_continue).setOnClickListener(this);
		this.findViewById(R.id.result_back).setOnClickListener(this);
	}

	/**
	 * With no network, the failure view appears at once and no thread starts. Otherwise the 60 000
	 * ms timer ticks every 1 000 ms while doTrade blocks off the main thread.
	 */
	private void startTrading() {
		if (AppUtils.isNetworkAvailable(this)) {
			timer = new MrTimeoutTimer(60000, 1000);
			timer.start();
			new Thread() {
				public void run() {
					doTrade();
				}
			}.start();
		} else {
			inProgress = false;
			showFailure(getString(R.string.network_not_connected));
		}
	}

	/**
	 * Reached from the handler and from the timer, possibly both; the later call's text is the one
	 * left on screen.
	 */
	private void showFailure(String errorMessage) {
		inProgress = false;
		if (timer != null) {
			timer.cancel();
		}
		progressLayout.setVisibility(View.INVISIBLE);
		resultLayout.setVisibility(View.VISIBLE);
		String tips = getString(R.string.cz_result_failed, TextUtils.isEmpty(errorMessage) ? "" : errorMessage);
		resultText.setText(tips);
		resultText.setTextColor(getResources().getColor(R.color.black));
		resultText.setBackgroundResource(R.drawable.check_blank_bg);
	}

	/**
	 * 提交交易请求
	 */
	private void doTrade() {
		// Runs on the worker thread; every result reaches the UI through the handler, except the
		// two cases that jump to initialisation.
		try {
			UnionPayBean trData = new UnionPayBean();
			// The PIN and security control info are set only when the PIN block differs from the
			// placeholder constant; this screen has no card-type branch.
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				// 无密码
				trData.setPosEntryModeCode("022");
			} else {
				// 有密码
				trData.setPosEntryModeCode("021");
				trData.setPin(AppContext.pinBlock);
				trData.setSecurityControlInfo("2600000000000000");
			}
			trData.setAmount(AppContext.amount);
			trData.setSystemsTraceAuditNumber(AppContext.traceNo);
			trData.setPosConditionCode("00");
			trData.setTrack2(AppContext.track2);
			// Unlike the repayment request, this one carries the retrieval reference number from
			// AppContext.
			trData.setRetrievalReferenceNumber(AppContext.retrievalReferenceNumber);
			trData.setCardAcceptorTerminalId(AppContext.getTerminalId());
			trData.setCardAcceptorId(AppContext.getMerchantId());
			trData.setAdditionalData48(AppContext.additionalData);
			trData.setCurrencyCode("156");
			trData.setProcessCode("003000");
			trData.setMsgTypeCode("22");
			trData.setBatchNo(AppContext.batchNo);

			Iso8583Message trDatabody = new Iso8583Message();
			trDatabody.setUnionPayBean(trData);
			trDatabody.setTransactionType(TransactionType.MOBILE_CHARGE);

			// This activity is the MacProvider, so any MAC the packer asks for is computed by
			// generateMac on this worker thread.
			byte[] sendData = MessagePacker.pack(trDatabody, this);
			// 报文含磁道和密码数据，只记录长度
			AppLogger.info("sendData length:" + sendData.length);

			TransRequest request = new TransRequest();
			request.signature = AppContext.getSignature();
			request.simId = AppContext.getSimId();
			request.productId = AppContext.getProductId();
			request.version = AppContext.getVersion();
			request.key = AppContext.getLoginKey();
			request.setData(sendData);

			MobileRechargeTask task = new MobileRechargeTask();
			// Blocks until the top-up task returns; only tag "00" carries a message to parse.
			ResponseTransBean responseTransBean = task.execute(request);
			AppLogger.info("mobile recharge trading receive,responseTransBean.tag:" + responseTransBean.tag);
			if ("00".equals(responseTransBean.tag)) {
				UnionPayBean trResult = ResponseParser.parse(responseTransBean.isoMessage, this);
				// Success is posted with sendEmptyMessage(0) directly rather than through
				// HandlerUtil.
				if ("00".equals(trResult.responseCode)) {
					handler.sendEmptyMessage(0);
				} else if ("A0".equals(trResult.responseCode)) {
					// Response code A0 and tag 08 both open the initialisation screen without
					// posting anything, so the countdown runs until onDestroy cancels it.
					Intent it = new Intent(this, InitializationCenterm.class);
					startActivity(it);
					finish();
				} else {
					// Other response codes get their text from the recharge error category.
					String errorMessage = AppContext.errorMessages.getMessage(trResult.getResponseCode(), ErrorCategory.RCG);
					HandlerUtil.sendMessage(handler, -1, errorMessage);
				}
			} else if ("01".equals(responseTransBean.tag) || "02".equals(responseTransBean.tag)) {
				// 01、02: MAC校验失败
				HandlerUtil.sendMessage(handler, -1, getString(R.string.error_phone_mac));
			} else if ("10".equals(responseTransBean.tag)) {
				// 10: 操作超时
				HandlerUtil.sendMessage(handler, -1, getString(R.string.error_trade_time_out));
			} else if ("08".equals(responseTransBean.tag)) {
				// 08: 转入初始化界面
				Intent it = new Intent(this, InitializationCenterm.class);
				startActivity(it);
				finish();
			} else {
				// Unlisted tags reuse the timeout text of tag 10.
				HandlerUtil.sendMessage(handler, -1, getString(R.string.error_trade_time_out));
			}
		} catch (CommException e) {
			// Communication errors become code -2, which is shown as a network timeout.
			AppLogger.error("Trading failed-2", e);
			HandlerUtil.sendMessage(handler, -2);
		} catch (MacException e) {
			AppLogger.error("Trading failed-2", e);
			// errorType 1 gives code -6, and any other type gives code -7.
			if (1 == e.errorType) {
				HandlerUtil.sendMessage(handler, -6);
			} else {
				HandlerUtil.sendMessage(handler, -7);
			}
		} catch (Exception e) {
			AppLogger.error("Trading failed-2", e);
			HandlerUtil.sendMessage(handler, -1, getString(R.string.error_other_code));
		}
	}

	/**
	 * Stops the countdown, swaps to the result layout and shows the success text in success
	 * colours.
	 */
	private void showSuccess() {
		inProgress = false;
		if (timer != null) {
			timer.cancel();
		}
		progressLayout.setVisibility(View.INVISIBLE);
		resultLayout.setVisibility(View.VISIBLE);
		resultText.setText(R.string.sjcz_pay_result_ok);
		resultText.setTextColor(getResources().getColor(R.color.login_orange));
		resultText.setBackgroundResource(R.drawable.traded_success_bg);
	}

	/**
	 * 通过设备计算MAC
	 * @param mobileMac
	 *            输入原数据
	 * @return MAC结果
	 */
	@Override
	public String generateMac(String mobileMac) {
		byte[] data = com.centerm.mpos.b.d.a(mobileMac);
		// Cleared so that a failure left by a previous call cannot end this wait early.
		macFailed = false;
		// The call returns before the MAC exists; the callback overrides write macFailed or
		// pendingMac from another thread.
		AppContext.c821Controller.d(0, data, new com.centerm.c.b_2() {

			@Override
			public void a(int callResult, String errMessage) {
				AppLogger.info("计算mac失败:" + callResult + "," + errMessage);
				macFailed = true;
			}

			@Override
			public void a(byte[] lastMac) {
				try {
					pendingMac = new String(lastMac, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
				AppLogger.info("get mac:" + pendingMac);
			}

		});
		// 中断时不计入等待次数
		int i = 0;
		// The sleep comes before each check, so i from 0 to 100 gives 101 rounds of 200 ms,
		// roughly 20.2 s.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				AppLogger.info("sleep oldMac" + pendingMac + ",mac:" + currentMac);
				if (macFailed) {
					break;
				}
				// A pendingMac equal to currentMac is taken as stale from an earlier call and is
				// not accepted.
				if (pendingMac != null && !pendingMac.equals(currentMac)) {
					currentMac = pendingMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
				inProgress = false;
			}
		}
		AppLogger.info("generate mac: " + currentMac);
		// Null means the device reported failure; on timeout, the previously accepted MAC, or null
		// if there is none, is returned.
		return macFailed ? null : currentMac;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Finishes without releasing the device; only the continue button below releases the C821
		// device.
		case R.id.result_back:
			finish();
			break;
		// Continue releases the device and reopens the recharge screen.
		case R.id.swipe_continue:
			Intent it = new Intent(this, MobileRechargeScreen.class);

			startActivity(it);
			AppUtils.releaseDevice(DeviceType.C821);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.sjcz_sending_layout);
		initViews();
		startTrading();
	}

	@Override
	protected void onDestroy() {
		if (timer != null) {
			timer.cancel();
		}
		handler = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys 24 and 25 are swallowed on this screen.
		if (keyCode == 25) {
			return true;
		}

		if (keyCode == 24) {
			return true;
		}

		// Back is refused with a toast while trading and finishes the screen once a result is
		// shown.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (inProgress) {
				AppUtils.showToast(this, getString(R.string.trading));
			} else {
				this.finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A 60-second countdown created on the main thread, so its callbacks can set the views.
	 */
	class MrTimeoutTimer extends CountDownTimer {
		public MrTimeoutTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Shows the timeout failure, but the worker thread keeps going and a later handler
			// message replaces this text.
			countdownText.setText("0");
			if (STMRTrading.this.timer != null) {
				STMRTrading.this.timer.cancel();
			}
			showFailure(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Shows whole seconds, truncated: 30 999 ms shows 30.
			long current = millisUntilFinished / 1000;
			countdownText.setText(current + "");
		}
	}

}
