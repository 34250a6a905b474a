/*
 * Voids an earlier card purchase. On creation it checks the network and the M35 device, starts a
 * 60-second countdown and sends an ISO 8583 void request from a worker thread. The worker builds
 * the message from values held in AppContext and packs it with this activity as the MacProvider,
 * so computeMac runs on that worker while it waits for the device. It then sends the request
 * through TransTask and posts a numeric outcome code to the handler. The handler stops the
 * countdown and shows the success or error view. isTrading holds off the Back key until a result
 * or timeout arrives.
 */
package com.jalsafen.zyt.ui.landi;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.model.request.TransRequest;
import com.jalsafen.utils.phone.response.ResponseTransBean;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.iso8583.common.TransactionType;
import com.jalsafen.utils.iso8583.MacProvider;
import com.jalsafen.utils.iso8583.ResponseParser;
import com.jalsafen.utils.iso8583.MessagePacker;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.phone.client.TransTask;
import com.jalsafen.utils.phone.error.CommException;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.constant.ErrorCategory;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;

import java.io.UnsupportedEncodingException;

/**
 * 执行撤销
 */
public class LDUndoTrading extends Activity implements View.OnClickListener, MacProvider {
	private RelativeLayout contentLayout;
	private TextView titleView;
	private ImageView resultImage;
	private TextView countDownView;
	private TextView secondsView;
	private TextView secondLabelView;
	private Button continueButton;
	private TextView failLabelView;
	private TextView failReasonView;

	private UndoCountDown countDownTimer;
	private String mac = null;
	/**
	 * Written from the device callback and read by the polling loop in computeMac, hence volatile;
	 * mac keeps the value last returned.
	 */
	private volatile String oldMac = null;
	/**
	 * Set only after a host reply is parsed, so it stays null on communication or MAC failures;
	 * onUndoFailed relies on that.
	 */
	private String responseCode; // 应答码
	private boolean isTrading = true; // 是否正在交易
	/**
	 * Reset at the start of each computeMac call and set by the device error callback to end its
	 * polling early.
	 */
	private volatile boolean macFailed = false;

	/**
	 * Created on the activity's main thread, so results posted from worker threads are applied to
	 * the views there. Every message first clears isTrading and cancels the countdown, so onFinish
	 * cannot later overwrite the shown result.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			isTrading = false;
			if (countDownTimer != null) {
				countDownTimer.cancel();
			}
			switch (msg.what) {
			case 100:
				onUndoSucceeded();
				break;
			case -100:
				// A null obj, as posted after a CommException, becomes an empty reason.
				onUndoFailed(msg.obj == null ? "" : (String) msg.obj);
				break;
			case -700:
				showError(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
				break;
			case -600:
				showError(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
				break;
			case -101:
				showError(msg.obj == null ? "" : (String) msg.obj);
				break;
			case -102:
				String tip = getString(R.string.error_call_dev, "");
				showError(tip + (msg.obj == null ? "" : (String) msg.obj));
				break;
			case -200:
				showError(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
				break;
			}
		}
	};

	/**
	 * 执行撤销
	 */
	private void startUndo() {
		if (AppUtils.isNetworkConnected(this)) {
			// 调用连接
			if (AppUtils.isDeviceConnected(DeviceType.M35)) {
				// 60 000 ms total with a tick each 1000 ms; the seconds view counts down from 59.
				countDownTimer = new UndoCountDown(60 * 1000, 1000);
				countDownTimer.start();
				isTrading = true;
				new Thread() {
					public void run() {
						try {
							// Runs off the main thread because it blocks on network I/O and on
							// computeMac's polling. Any exception that escapes it is reported as a
							// failure with reason ":E54".
							sendUndoRequest();
						} catch (Exception e) {
							HandlerUtil.sendMessage(handler, -100, ":E54");
						}
					}
				}.start();
			} else {
				isTrading = false;
				showError(getString(R.string.device_out));
			}
		} else {
			isTrading = false;
			showError(getString(R.string.network_not_connected));
		}
	}

	/**
	 * 发送撤销消息
	 */
	private void sendUndoRequest() {
		Iso8583Message oldMessage = new Iso8583Message();
		UnionPayBean body = new UnionPayBean();

		oldMessage.setTransactionType(TransactionType.PURCHASE_VOID);
		body.setProcessCode("200000");
		body.setAmount(AppContext.amount);// [金额] 交易金额
		body.setSystemsTraceAuditNumber(AppContext.traceNo);// [凭证号] 系统参考凭证号
		// Each card type picks its entry mode by whether the pin block equals the all-F string.
		// Only the other branch adds the PIN and security control fields. Card number, expiry and
		// sequence number are sent for IC cards only.
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				body.setPosEntryModeCode("022");// [支持PIN的输入能力] 磁条卡无密码
			} else {
				body.setPosEntryModeCode("021");// [PIN输入模式] 磁条卡输入PIN
				body.setPin(AppContext.pinBlock);
				body.setSecurityControlInfo("2000000000000000");
			}
		} else if ("IC_CARD".equals(AppContext.cardType)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				body.setPosEntryModeCode("052");// [支持PIN的输入能力] IC卡无密码
			} else {
				body.setPosEntryModeCode("051");
				body.setPosPinCaptureCode("12");
				body.setPin(AppContext.pinBlock);
				body.setSecurityControlInfo("2000000000000000");
			}
			body.setPan(AppContext.pan);// [主账号] 交易卡号
			body.setDateExpiration(AppContext.expiryDate);// [有效期] 主账号有效期
			body.setCardSequenceNumber(AppContext.cardSequenceNumber);// [IC卡序列号] 卡片序列号
			body.setNetMngInfoCode("000");// [网络管理信息码] 000
			body.setTerminalAbility("5");// [终端性能] 5
			body.setCardConditionCode("0");// [终端状况码] 0
		}
		body.setPosConditionCode("00");// [POS条件码] 00
		body.setTrack2(AppContext.track2);
		body.setRetrievalReferenceNumber(AppContext.retrievalReferenceNumber);
		body.setCardAcceptorTerminalId(AppContext.getTerminalId());
		body.setCardAcceptorId(AppContext.getMerchantId());
		body.setCurrencyCode("156");
		body.setMsgTypeCode("23");
		body.setBatchNo(AppContext.batchNo);// [批次号]
		body.setSourceBatchNo(AppContext.sourceBatchNo);
		body.setSourcePosRequestId(AppContext.sourcePosRequestId);
		oldMessage.setBody(body);
		try {
			// Passing this activity as MacProvider makes the packer obtain the MAC through
			// computeMac, which may block for about 20 seconds.
			byte[] msgbyte = MessagePacker.pack(oldMessage, this);
			// 安全认证
			TransRequest request = new TransRequest();
			request.appVersion = AppContext.getAppVersion();
			request.deviceId = AppContext.getPhoneId();
			request.mobileNo = AppContext.getMobileNo();
			request.sessionId = AppContext.getSessionId();
			request.key = AppContext.getLoginKey();
			request.setMsg8583(msgbyte);
			TransTask asi = new TransTask();
			ResponseTransBean resp = asi.execute(request);
			// The tag is checked before parsing: only "00" carries an ISO message whose field 39
			// decides success, and "01"/"02" are shown as a phone MAC error.
			if ("00".equals(resp.tag)) {
				UnionPayBean responseBody = ResponseParser.parse(resp.isoMessage, this);
				responseCode = responseBody.getResponseCode();
				if ("00".equals(responseCode)) {// 交易成功
					HandlerUtil.sendMessage(handler, 100);
				} else {// 交易失败
					String tip = AppContext.errorMessages.getMessage(responseCode, ErrorCategory.TRANS);
					HandlerUtil.sendMessage(handler, -100, tip);
				}
			} else if ("01".equals(resp.tag) || "02".equals(resp.tag)) { // 01、02: MAC错误
				HandlerUtil.sendMessage(handler, -100, getString(R.string.error_phone_mac));
			} else {
				AppLogger.error("UndoTrading-641");
				HandlerUtil.sendMessage(handler, -100, getString(R.string.error_other_code));
			}
		} catch (CommException e) {
			HandlerUtil.sendMessage(handler, -100);
		} catch (MacException e) {
			// A MacException of type 1 maps to -600 (phone MAC text); any other type maps to -700
			// (8583 MAC text).
			if (1 == e.type) {
				HandlerUtil.sendMessage(handler, -600);
			} else {
				HandlerUtil.sendMessage(handler, -700);
			}
		} catch (Exception e) {
			AppLogger.error("UndoTrading-23", e);
			HandlerUtil.sendMessage(handler, -100, getString(R.string.error_other_code));
		}
	}

	/**
	 * 撤销失败
	 * 
	 * @param tip
	 *            异常信息
	 */
	private void onUndoFailed(String tip) {
		// The device is notified only for IC cards whose host reply was parsed; responseCode is
		// null for communication or MAC failures.
		if ("IC_CARD".equals(AppContext.cardType) && responseCode != null) {
			reportOnlineData();
		}
		isTrading = false;
		AppContext.tradeFinished = true;
		showError(tip);
	}

	/**
	 * 撤销成功
	 */
	private void onUndoSucceeded() {
		// 执行脚本通知
		if ("IC_CARD".equals(AppContext.cardType)) {
			reportOnlineData();
		}
		isTrading = false;
		AppContext.tradeFinished = true;
		// 跳刷卡成功页面
		showSuccessView();
	}

	/**
	 * 显示错误信息
	 * 
	 * @param tip
	 *            错误信息
	 */
	private void showError(String tip) {
		contentLayout.setBackgroundResource(R.drawable.check_blank_bg);
		countDownView.setVisibility(View.GONE);
		secondsView.setVisibility(View.GONE);
		secondLabelView.setVisibility(View.GONE);
		continueButton.setVisibility(View.VISIBLE);
		resultImage.setVisibility(View.VISIBLE);
		titleView.setText(getString(R.string.transaction_error));
		failLabelView.setVisibility(View.VISIBLE);
		failReasonView.setVisibility(View.VISIBLE);
		resultImage.setImageResource(R.drawable.wrong);
		failReasonView.setText(tip);
	}

	/**
	 * 跳转刷卡成功页面
	 */
	private void showSuccessView() {
		contentLayout.setBackgroundResource(R.drawable.traded_success_bg);
		titleView.setText(getString(R.string.repeal_succecss));
		titleView.setTextColor(Color.rgb(255, 108, 0));
		resultImage.setVisibility(View.VISIBLE);
		resultImage.setImageResource(R.drawable.success);
		countDownView.setVisibility(View.GONE);
		secondsView.setVisibility(View.GONE);
		secondLabelView.setVisibility(View.GONE);
		failLabelView.setVisibility(View.GONE);
		failReasonView.setVisibility(View.GONE);
		continueButton.setVisibility(View.VISIBLE);
	}

	class UndoCountDown extends CountDownTimer {
		public UndoCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// onFinish fires after the full 60 s only if no handler message cancelled the timer
			// first. It then shows the timeout text and clears isTrading so Back can close the
			// screen.
			if (countDownTimer != null) {
				countDownTimer.cancel();
			}
			isTrading = false;
			showError(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates; for example, 59 500 ms left shows 59.
			long second = millisUntilFinished / 1000;
			secondsView.setText(second + "");
		}
	}

	/**
	 * 上送脚本通知
	 */
	private void reportOnlineData() {
		// Runs on its own thread and does not wait for the device. A failure callback or an
		// exception posts -101, which replaces whatever result view is showing with the error
		// text.
		new Thread() {
			public void run() {
				try {
					com.landicorp.a.a.a.a.c dr = new com.landicorp.a.a.a.a.c();
					// The code sent is the host's responseCode, encoded by AppUtils.
					dr.a(AppUtils.encodeResponseCode(responseCode));
					AppLogger.info("undo trading, responseCode:" + responseCode);
					AppContext.deviceController.a(dr, new com.landicorp.a.a.a.b_2() {
						public void a(com.landicorp.a.a.a.a.b_2 response) {
						}

						@Override
						public void a(int errorCode, String arg1) {
							HandlerUtil.sendMessage(handler, -101, getString(R.string.error_call_dev, ":E58#")
									+ errorCode + getString(R.string.error_conform_order));
						}
					});
				} catch (Exception e) {
					HandlerUtil.sendMessage(handler, -101,
							getString(R.string.error_call_dev, ":E59") + getString(R.string.error_conform_order));
					AppLogger.error("onlineDataProcess error:", e);
				}
			}
		}.start();
	}

	private void initViews() {
		contentLayout = (RelativeLayout) findViewById(R.id.content);
		titleView = (TextView) findViewById(R.id.title);
		resultImage = (ImageView) findViewById(R.id.transaction_result);
		countDownView = (TextView) findViewById(R.id.count_down);
		secondsView = (TextView) findViewById(R.id.second);
		secondLabelView = (TextView) findViewById(R.id.secondLabel);
		continueButton = (Button) findViewById(R.id.swipe_continue);
		failLabelView = (TextView) findViewById(R.id.fail_label);
		failReasonView = (TextView) findViewById(R.id.fail_reason);

		// The continue button is the only view with a listener; onClick finishes the activity.
		continueButton.setOnClickListener(this);
	}

	@Override
	public String computeMac(String seed) {
		// 末尾补8字节0
		String info = new StringBuilder(String.valueOf(seed)).append("0000000000000000").toString();
		macFailed = false;
		// The result arrives asynchronously. The success callback stores it in oldMac as ASCII,
		// and the error callback sets macFailed. The caller's thread then polls for it below.
		AppContext.deviceController.a(AppUtils.hexToBytes(info), new com.landicorp.b.a.e.l() {
			@Override
			public void a(int errorCode, String arg1) {
				AppLogger.info("计算mac失败:" + errorCode + "," + arg1);
				macFailed = true;
			}

			@Override
			public void a(byte[] data) {
				try {
					LDUndoTrading.this.oldMac = new String(data, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
				AppLogger.info("get mac:" + LDUndoTrading.this.oldMac);
			}
		});
		// 轮询等待设备返回新的MAC
		int count = 0;
		// Checks every 200 ms for up to 101 misses, about 20 seconds. A miss is counted while
		// oldMac is null or still equals mac, so a value left from an earlier call is not taken as
		// new. After 101 misses count is 101 and the method throws. An interrupt retries without
		// counting.
		while (count <= 100) {
			try {
				Thread.sleep(200);
				AppLogger.info("sleep oldMac" + oldMac + ",mac:" + mac);
				if (macFailed) {
					return null;
				}
				if (oldMac == null || oldMac.equals(mac)) {
					count++;
					continue;
				}
				// Recording the new value in mac lets the next call tell a fresh MAC from this
				// one.
				mac = oldMac;
			} catch (InterruptedException e) {
				continue;
			}
			break;
		}
		if (count > 100) {
			throw new IllegalStateException("MAC not received from device");
		}
		AppLogger.info("generate mac: " + mac);
		return mac;
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.swipe_continue:
			// Finishes only through the continue button, which the result views make visible.
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_layout);
		initViews();
		startUndo();
	}

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed, so true is returned without further handling.
		boolean flag = true;
		if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
			// 音量键不处理
		} else if (4 == keyCode) {
			if (isTrading) {
				AppUtils.showMessage(LDUndoTrading.this, getString(R.string.trading));
			} else {
				finish();
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

}
