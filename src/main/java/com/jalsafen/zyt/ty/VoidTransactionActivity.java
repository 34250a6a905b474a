/*
 * Voids an earlier card purchase. On creation it checks the network and the card reader, starts a
 * 60-second countdown, then on a worker thread packs an ISO 8583 void request from values held in
 * AppContext, sends it through TransTask and parses the host's response code. The worker never
 * touches views; it posts an outcome code to the handler, which stops the countdown, clears the
 * busy flag and switches the screen to its success or failure layout. MessagePacker is given this
 * activity as its MacProvider, and calculateMac asks the reader for a MAC and waits for its
 * asynchronous reply. For chip cards the host's response code is then passed back to the reader on
 * a further thread.
 */
package com.jalsafen.zyt.ty;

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
import com.jalsafen.utils.iso8583.MacProvider;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.iso8583.common.TransactionType;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.ResponseParser;
import com.jalsafen.utils.iso8583.MessagePacker;
import com.jalsafen.utils.model.request.TransRequest;
import com.jalsafen.utils.phone.response.ResponseTransBean;
import com.jalsafen.utils.phone.client.TransTask;
import com.jalsafen.utils.phone.error.CommException;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.constant.ErrorCategory;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.whty.lfmposlib.listener.CalcMacListener;
import com.whty.lfmposlib.listener.PBOCOnlineDataProcessListener;
import com.whty.lfmposlib.util.OnlineDataProcessResult;
import com.whty.lfmposlib.util.PBOCOnlineData;

import java.io.UnsupportedEncodingException;

public class VoidTransactionActivity extends Activity implements
		View.OnClickListener, MacProvider {

	private TextView titleText;
	private Button continueButton;

	private ImageView resultIcon;
	private TextView countDownText;
	private TimeoutTimer timer;
	private RelativeLayout contentLayout;
	private TextView secondLabel;
	private TextView secondsText;
	private TextView failLabel;
	private TextView failReasonText;

	/**
	 * mac holds the last accepted MAC and is what calculateMac returns. macResult and macFailed
	 * are written by the reader's callback and read by the polling loop on another thread, which
	 * is why those two are volatile.
	 */
	private String mac = null;
	private volatile String macResult = null;
	private volatile boolean macFailed = false;
	/**
	 * Set only when the transport tag is "00" and the reply has been unpacked. It stays null on
	 * transport, MAC or other failures, and failWithReversal relies on that to decide whether to
	 * report to the reader.
	 */
	private String authRespCode;

	/**
	 * Starts true, so Back is refused from the moment the screen opens. It is cleared by every
	 * handler message, by the timeout, and by the early failures in startTransaction.
	 */
	private boolean busy = true;

	/**
	 * Runs on the main thread. Every message, whatever its code, first ends the busy state and
	 * stops the countdown. 100 is success. -100 is a failure after a request attempt. -101 and
	 * -102 are reader errors, -200 is a timeout, and -600 and -700 are the two MacException kinds.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			busy = false;
			if (timer != null)
				timer.cancel();

			switch (msg.what) {
			case 100:
				confirmSuccess();
				break;
			case -100:
				// A null payload, as sent for CommException, is shown as an empty reason.
				failWithReversal((String) (msg.obj == null ? "" : msg.obj));
				break;
			case -101:
				showFailure((String) (msg.obj == null ? "" : msg.obj));
				break;
			case -102:
				String emsg = getString(R.string.error_call_dev, "");
				emsg += (msg.obj == null ? "" : (String) msg.obj);
				showFailure(emsg);
				break;
			case -200:
				String emsg2 = getString(R.string.error_operator_timeout,
						getString(R.string.error_net));
				showFailure(emsg2);
				break;

			case -600:
				showFailure(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));
				break;
			case -700:
				showFailure(getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));
				break;
			}
		}

	};

	/**
	 * Network is checked before the reader. Either check failing shows its message at once, with
	 * no timer and no thread started.
	 */
	private void startTransaction() {
		if (AppUtils.isNetworkConnected(VoidTransactionActivity.this)) {
			if (AppUtils.isDeviceConnected(DeviceType.TY)) {
				// 60 000 ms in total with 1 000 ms ticks, so the seconds label shows the whole
				// seconds left on each tick.
				timer = new TimeoutTimer(1000 * 60, 1000);
				timer.start();
				busy = true;
				new Thread() {
					@Override
					public void run() {
						try {
							sendVoidRequest();
						} catch (Exception e) {
							// Anything thrown past sendVoidRequest's own catch blocks ends as a
							// -100 failure carrying the ":E54" marker.
							HandlerUtil.sendMessage(handler, -100, ":E54");
						}
					}

				}.start();

			} else {
				busy = false;
				showFailure(VoidTransactionActivity.this
						.getString(R.string.device_out));
			}
		} else {
			busy = false;
			showFailure(VoidTransactionActivity.this
					.getString(R.string.network_not_connected));
		}
	}

	private void sendVoidRequest() {
		Iso8583Message iso8583Message = new Iso8583Message();
		UnionPayBean unionPayBean = new UnionPayBean();
		iso8583Message.setTransactionType(TransactionType.PURCHASE_VOID);
		unionPayBean.setProcessCode("200000");
		unionPayBean.setAmount(AppContext.amount);

		unionPayBean.setSystemsTraceAuditNumber(AppContext.traceNo);
		// A pin block of sixteen F characters takes the no-PIN branch: entry mode 022 and no PIN
		// field. Any other value sets 021 and sends the PIN together with the security control
		// info.
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				unionPayBean.setPosEntryModeCode("022");
			} else {
				unionPayBean.setPosEntryModeCode("021");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
		} else if ("IC_CARD".equals(AppContext.cardType)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				unionPayBean.setPosEntryModeCode("052");
			} else {
				unionPayBean.setPosEntryModeCode("051");
				unionPayBean.setPosPinCaptureCode("12");// 支持的最大PIN字符长度（十进制）
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}

			unionPayBean.setPan(AppContext.pan);
			unionPayBean.setDateExpiration(AppContext.expiryDate);
			unionPayBean.setCardSequenceNumber(AppContext.cardSequenceNumber);
			unionPayBean.setNetMngInfoCode("000");
			unionPayBean.setTerminalAbility("5");
			unionPayBean.setCardConditionCode("0");
		}
		unionPayBean.setPosConditionCode("00");

		unionPayBean.setTrack2(AppContext.track2);

		unionPayBean.setRetrievalReferenceNumber(AppContext.retrievalReferenceNumber);
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalId());// 商户端号
		unionPayBean.setCardAcceptorId(AppContext.getMerchantId());// 商户号
		unionPayBean.setCurrencyCode("156"); // 人民币交易设备参数
		unionPayBean.setMsgTypeCode("23");
		unionPayBean.setBatchNo(AppContext.batchNo);// 本次交易批次号
		unionPayBean.setSourceBatchNo(AppContext.sourceBatchNo);// 待撤销交易批次号
		unionPayBean.setSourcePosRequestId(AppContext.sourcePosRequestId);

		iso8583Message.setUnionPayBean(unionPayBean);

		try {
			byte[] msg8583 = MessagePacker.pack(iso8583Message,
					VoidTransactionActivity.this);
			TransRequest transRequest = new TransRequest();
			transRequest.phoneNumber = AppContext.getPhoneNumber();
			transRequest.licenseKey = AppContext.getLicenseKey();
			transRequest.workKey = AppContext.getWorkKey();
			transRequest.oc = AppContext.getOc();
			transRequest.key = AppContext.getLoginKey();
			transRequest.setMsg8583(msg8583);
			TransTask task = new TransTask();
			ResponseTransBean responseTransBean = task.execute(transRequest);

			// The tag is the transport result and comes before the ISO response code. "00" means
			// the host answered, so its response code decides between success and failure. "01"
			// and "02" are shown as a phone MAC error. Any other tag is shown as a generic error.
			if ("00".equals(responseTransBean.tag)) {
				authRespCode = ResponseParser.unpack(
						responseTransBean.isoMessage,
						VoidTransactionActivity.this).getResponseCode();
				if ("00".equals(authRespCode)) {
					HandlerUtil.sendEmptyMessage(handler, 100);
				} else {
					// A non-"00" host code is turned into readable text through the shared error
					// table under the TRANS category.
					String emsg = AppContext.errorMessages.getMessage(authRespCode,
							ErrorCategory.TRANS);
					HandlerUtil.sendMessage(handler, -100, emsg);
				}
			} else if ("01".equals(responseTransBean.tag)
					|| "02".equals(responseTransBean.tag)) {
				HandlerUtil.sendMessage(handler, -100,
						getString(R.string.error_phone_mac));
			} else {
				HandlerUtil.sendMessage(handler, -100,
						getString(R.string.error_other_code));
			}
		} catch (CommException e) {
			// No payload, so the failure screen shows an empty reason.
			HandlerUtil.sendEmptyMessage(handler, -100);
		} catch (MacException e) {
			// errorType 1 maps to the phone-MAC message (-600); every other type maps to the
			// 8583-MAC message (-700).
			if (1 == e.errorType) {
				HandlerUtil.sendEmptyMessage(handler, -600);
			} else {
				HandlerUtil.sendEmptyMessage(handler, -700);
			}
		} catch (Exception e) {
			HandlerUtil.sendMessage(handler, -100,
					getString(R.string.error_other_code));
		}
	}

	@SuppressWarnings("deprecation")
	private void failWithReversal(String errmsg) {
		// Reporting to the reader needs a host response code. It happens only for chip cards whose
		// request reached the host and came back with a non-"00" code.
		if ("IC_CARD".equals(AppContext.cardType) && authRespCode != null) {
			reportOnlineData();
		}
		busy = false;
		AppContext.tradeFinished = true;

		showFailure(errmsg);
	}

	@SuppressWarnings("deprecation")
	private void confirmSuccess() {
		// On success, every chip card's "00" code is passed back to the reader.
		if ("IC_CARD".equals(AppContext.cardType)) {
			reportOnlineData();
		}
		busy = false;
		AppContext.tradeFinished = true;

		showSuccess();
	}

	@SuppressWarnings("deprecation")
	private void showFailure(String failReason) {
		// Hides the countdown, shows the continue button and the wrong icon, and puts the reason
		// text under the failure label.
		contentLayout.setBackgroundResource(R.drawable.check_blank_bg);
		countDownText.setVisibility(View.GONE);
		secondsText.setVisibility(View.GONE);
		secondLabel.setVisibility(View.GONE);
		continueButton.setVisibility(View.VISIBLE);
		resultIcon.setVisibility(View.VISIBLE);

		titleText.setText(getString(R.string.transaction_error));
		failLabel.setVisibility(View.VISIBLE);
		failReasonText.setVisibility(View.VISIBLE);
		resultIcon.setImageResource(R.drawable.wrong);
		failReasonText.setText(failReason);
	}

	@SuppressWarnings("deprecation")
	private void showSuccess() {
		contentLayout.setBackgroundResource(R.drawable.traded_success_bg);
		titleText.setText(getString(R.string.repeal_succecss));
		titleText.setTextColor(Color.rgb(255, 108, 0));

		resultIcon.setVisibility(View.VISIBLE);
		resultIcon.setImageResource(R.drawable.success);
		countDownText.setVisibility(View.GONE);
		secondsText.setVisibility(View.GONE);
		secondLabel.setVisibility(View.GONE);

		failLabel.setVisibility(View.GONE);
		failReasonText.setVisibility(View.GONE);

		continueButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Runs the reader call off the main thread. Failures arrive as -101, which replaces whatever
	 * screen is showing with the failure view. This can happen even after success has been
	 * displayed.
	 */
	private void reportOnlineData() {
		new Thread() {
			@Override
			public void run() {
				try {
					PBOCOnlineData pbocData = new PBOCOnlineData();
					pbocData.setAuthRespCode(authRespCode);
					AppContext.tyMpos.TYMposOnlineDataProcess(pbocData,
							new PBOCOnlineDataProcessListener() {
								// A successful reader callback changes nothing on screen.
								public void onPBOCOnlineDataProcess(
										OnlineDataProcessResult arg0) {
								}

								public void onError(int errorcode, String msg) {
									// Reports the reader's error code inside the message so it can
									// be matched later, followed by the order-confirmation hint.
									HandlerUtil.sendMessage(handler, -101,
											getString(R.string.error_call_dev,
													":E58#")
													+ errorcode
													+ getString(R.string.error_conform_order));
								}
							});
				} catch (Exception e) {
					HandlerUtil.sendMessage(handler, -101, getString(
							R.string.error_call_dev, ":E59")
							+ getString(R.string.error_conform_order));
				}
			}

		}.start();
	}

	private void bindViews() {
		contentLayout = (RelativeLayout) findViewById(R.id.content);
		titleText = (TextView) findViewById(R.id.title);

		resultIcon = (ImageView) findViewById(R.id.transaction_result);
		countDownText = (TextView) findViewById(R.id.count_down);

		secondsText = (TextView) findViewById(R.id.second);
		secondLabel = (TextView) findViewById(R.id.secondLabel);
		continueButton = (Button) findViewById(R.id.swipe_continue);

		failLabel = (TextView) findViewById(R.id.fail_label);
		failReasonText = (TextView) findViewById(R.id.fail_reason);

		continueButton.setOnClickListener(this);
	}

	class TimeoutTimer extends CountDownTimer {

		public TimeoutTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// On expiry the failure view is shown directly, not through the handler. A worker
			// message that arrives later still reaches the handler and redraws the screen.
			if (timer != null)
				timer.cancel();
			busy = false;
			String emsg = getString(R.string.error_operator_timeout,
					getString(R.string.error_net));
			showFailure(emsg);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division drops the remainder, so 42 500 ms left shows "42".
			long leftSeconds = millisUntilFinished / 1000;
			secondsText.setText(leftSeconds + "");
		}

	}

	@Override
	public String calculateMac(String data) {
		// Sixteen '0' characters are appended to the hex string before it is converted and sent to
		// the reader.
		data += "0000000000000000";
		// The failure flag is reset so an error from an earlier call does not end this one.
		macFailed = false;

		AppContext.tyMpos.TYMposCalculateMac(AppUtils.hexStringToBytes(data), new CalcMacListener() {
			public void onError(int errorcode, String msg) {
				macFailed = true;
			}

			@Override
			public void onCalcMacSucc(byte[] tmac) {
				try {
					macResult = new String(tmac, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
			}
		});

		// poll for the asynchronous result until a new MAC arrives
		boolean flag = true;
		int cnt = 0;
		// The reader answers through a callback, so this polls every 200 ms for at most about 101
		// rounds (about 20 s). A result equal to the previous mac is not taken as new. If none
		// arrives in time, IllegalStateException is thrown. An
		// interrupt skips cnt++ and does not count toward the limit.
		while (flag) {
			if (cnt > 100)
				break;
			try {
				Thread.sleep(200);
				// Only InterruptedException is caught inside the loop, so this exception leaves
				// calculateMac and goes to whoever called it.
				if (macFailed)
					throw new IllegalStateException("TYMposCalculateMac failed");
				// If the reader returns the same MAC as the previous call, the loop keeps waiting
				// and may end in the timeout.
				if (macResult != null && !macResult.equals(mac)) {
					mac = macResult;
					break;
				}
			} catch (InterruptedException e) {
				continue;
			}
			cnt++;
		}
		if (cnt > 100)
			throw new IllegalStateException("MAC not received from device");
		return mac;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.swipe_continue:
			this.finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_layout);
		bindViews();
		startTransaction();
	}

	@Override
	protected void onDestroy() {
		// Messages sent later from worker threads read this field, so they pass null to
		// HandlerUtil.
		handler = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = true;
		// Volume keys are consumed and do nothing on this screen.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}
		// Back only shows a "trading" toast while a request is in progress. Once busy is cleared
		// it closes the screen.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (busy)
				AppUtils.showToast(this, this.getString(R.string.trading));
			else
				this.finish();
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}

}
