/*
 * Runs a purchase void on one screen. After checking network and card reader it starts a 60-second
 * countdown and, on a worker thread, builds an ISO 8583 void request from the transaction data in
 * AppContext, packs it, sends it and reads the response code. Packing gets this activity as
 * MacProvider, so calculateMac blocks that worker thread while waiting for the reader's MAC. Each
 * outcome, worker errors included, reaches the UI thread as a Handler message whose code selects
 * the success view or an error view. The first message stops the countdown.
 */
package com.jalsafen.zyt.qpos;

import android.app.Activity;
import android.content.Context;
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
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.MacProvider;
import com.jalsafen.utils.iso8583.MessagePacker;
import com.jalsafen.utils.iso8583.ResponseParser;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.iso8583.common.TransactionType;
import com.jalsafen.utils.phone.client.TransTask;
import com.jalsafen.utils.phone.error.CommException;
import com.jalsafen.utils.model.request.TransRequest;
import com.jalsafen.utils.phone.response.ResponseTransBean;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.util.constant.ErrorCategory;

import java.io.UnsupportedEncodingException;

public class QPUndoTrading extends Activity implements View.OnClickListener,
														MacProvider {

	private RelativeLayout contentLayout;
	private TextView titleView;
	private ImageView resultImage;
	private TextView countDownView;
	private TextView secondView;
	private TextView secondLabel;
	private Button continueButton;
	private TextView failLabel;
	private TextView failReasonView;
	
	private String responseCode;

	/**
	 * mac计算中间值
	 */
	private String calculatedMac = null;
	/**
	 * Written by the reader callbacks and polled by the loop in calculateMac; volatile keeps each
	 * write visible to the polling thread.
	 */
	private volatile String receivedMac = null;
	private volatile boolean macFailed = false;
	/**
	 * While true the back key only shows a toast; cleared by the timeout, by every handler message
	 * and by the failed checks in startTrading.
	 */
	private boolean tradingActive = true;

	class TimeoutTimer extends CountDownTimer {

		public TimeoutTimer(long millisUntilFinished, long countDown) {
			super(millisUntilFinished, countDown);
		}

		@Override
		public void onFinish() {
			if (timer != null) {
				timer.cancel();
			}
			// The worker thread is not stopped here, so a reply arriving later still goes through
			// the handler and replaces this view.
			tradingActive = false;
			QPUndoTrading.this.showError(getString(R.string.error_operator_timeout,getString(R.string.error_net)));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates: 59,400 ms left shows as 59.
			long second = millisUntilFinished / 1000;
			QPUndoTrading.this.secondView.setText(new StringBuilder().append(
					second).toString());
		}
	};

	private TimeoutTimer timer;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.swipe_continue:
			finish();
			break;
		default:
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_layout);
		// Views must be bound first because startTrading may call showError at once when the
		// network or reader is missing.
		bindViews();
		startTrading();
	}

	private void startTrading() {
		if (AppUtils.isNetworkAvailable((Context) this)) {
			if (AppUtils.isDeviceConnected(DeviceType.Qpos)) {
				timer = new TimeoutTimer(60 * 1000, 1 * 1000);
				timer.start();
				tradingActive = true;
				new Thread() {
					public void run() {
						try {
							performUndoRequest();
						} catch (Exception e) {
							// An exception escaping performUndoRequest still ends as a failure
							// view, with ":E54" as the reason.
							HandlerUtil.sendMessage(handler,
									-100, ":E54");
						}
					}
				}.start();
			} else {
				tradingActive = false;
				showError(getString(R.string.device_out));
			}
		} else {
			tradingActive = false;
			showError(getString(R.string.network_not_connected));
		}

	}

	private void performUndoRequest() {
		final Iso8583Message requestMessage = new Iso8583Message();
		final UnionPayBean bean = new UnionPayBean();
		requestMessage.setTransactionType(TransactionType.PURCHASE_VOID);
		bean.setProcessCode("200000");
		bean.setAmount(AppContext.amount);
		bean.setSystemsTraceAuditNumber(AppContext.traceNo);
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			// an all-F PIN block means no PIN was entered
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				bean.setPosEntryModeCode("022");
			} else {
				bean.setPosEntryModeCode("021");
				bean.setPin(AppContext.pinBlock);
				bean.setSecurityControlInfo("2000000000000000");
			}
		} else if ("IC_CARD".equals(AppContext.cardType)) {
			// The same all-F test picks "052" or "051" for an IC card; with a PIN it also sets a
			// PIN capture code, the PIN block and security control info.
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				bean.setPosEntryModeCode("052");
			} else {
				bean.setPosEntryModeCode("051");
				bean.setPosPinCaptureCode("12");
				bean.setPin(AppContext.pinBlock);
				bean.setSecurityControlInfo("2000000000000000");
			}
			// These card fields and the three fixed codes below are set only for IC cards; track
			// 2, set next for every card type, is all a magnetic card sends of its card data.
			bean.setPan(AppContext.pan);
			bean.setDateExpiration(AppContext.expiryDate);
			bean.setCardSequenceNumber(AppContext.cardSequenceNumber);
			bean.setNetMngInfoCode("000");
			bean.setTerminalAbility("5");
			bean.setCardConditionCode("0");
		}
		bean.setPosConditionCode("00");
		bean.setTrack2(AppContext.track2);
		bean.setRetrievalReferenceNumber(AppContext.retrievalReferenceNumber);
		bean.setCardAcceptorTerminalId(AppContext.getTerminalId());
		bean.setCardAcceptorId(AppContext.getMerchantId());
		bean.setCurrencyCode("156");
		bean.setMsgTypeCode("23");
		bean.setBatchNo(AppContext.batchNo);
		bean.setSourceBatchNo(AppContext.sourceBatchNo);
		bean.setSourcePosRequestId(AppContext.sourcePosRequestId);
		requestMessage.setBean(bean);
		try {
			// Because this activity is passed as MacProvider, the MAC comes from calculateMac,
			// which may sleep-poll for about 20 seconds.
			byte[] msg8583 = MessagePacker.pack(requestMessage, this);
			TransRequest request = new TransRequest();
			request.account = AppContext.getAccount();
			request.deviceId = AppContext.getPhoneId();
			request.version = AppContext.getVersion();
			request.token = AppContext.getToken();
			request.key = AppContext.getLoginKey();
			request.setMsg8583(msg8583);
			ResponseTransBean responseBean = new TransTask().execute(request);
			// Only tag "00" leads to parsing the ISO response, and within it only response code
			// "00" counts as a successful void; other codes become text through the TRANS error
			// table.
			if ("00".equals(responseBean.tag)) {
				// Stored in the field because showFailure and confirmDeviceOrder read it later; it
				// stays null whenever no response was parsed.
				responseCode = ResponseParser.parse(
						responseBean.isoMessage, this).getResponseCode();
				if ("00".equals(responseCode)) {
					HandlerUtil.sendMessage(handler, 100);
				} else {
					String error = AppContext.errorMessages.getMessage(responseCode,ErrorCategory.TRANS);
					HandlerUtil.sendMessage(handler, -100, error);
				}
			} else if("01".equals(responseBean.tag) || "02".equals(responseBean.tag)) {
				HandlerUtil.sendMessage(handler, -100, getString(R.string.error_phone_mac));
			} else {
				HandlerUtil.sendMessage(handler, -100, getString(R.string.error_other_code));
			}
		} catch (CommException e2) {
			// No text is attached, so the failure view shows an empty reason.
			HandlerUtil.sendMessage(handler, -100);
		} catch (MacException e1) {
			// errorType 1 goes to -600 and every other type to -700; the handler picks the fixed
			// message.
			if (1 == e1.errorType) {
				HandlerUtil.sendMessage(handler,
						-600);
			} else {
				HandlerUtil.sendMessage(handler,
						-700);
			}
		} catch (Exception e) {
			HandlerUtil.sendMessage(handler, -100, getString(R.string.error_other_code));
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Whatever the code, the countdown stops and the back key is freed first, so onFinish
			// cannot later overwrite a shown result with the timeout error.
			tradingActive = false;
			if (timer != null) {
				timer.cancel();
			}
			switch (msg.what) {
			// undo succeeded
			case 100: {
				onSuccess();
				break;
			}
			// undo failed
			case -100: {
				// Only -100 goes through showFailure; the other error codes call showError
				// directly.
				showFailure(msg.obj == null ? "" : (String) msg.obj);
				break;
			}
			// MAC error on the phone side
			case -600: {
				showError(getString(R.string.error_trade,getString(R.string.error_phone_mac)));
				break;
			}
			// MAC error in the 8583 response
			case -700: {
				showError(getString(R.string.error_trade,getString(R.string.error_msg_8583_mac)));
				break;
			}
			// device call failed
			case -102: {
				String error = getString(R.string.error_call_dev, "");
				showError(error + (msg.obj == null ? "" : (String) msg.obj));
				break;
			}

			// order confirmation on the device failed
			case -101: {
				// Sent by confirmDeviceOrder; going straight to showError, a failed confirmation
				// never triggers another one through showFailure.
				showError(msg.obj == null ? "" : (String) msg.obj);
				break;
			}
			// timeout
			case -200: {
				showError(getString(R.string.error_operator_timeout,getString(R.string.error_net)));
				break;
			}
			default:
				break;
			}
		};
	};

	private void showFailure(String error) {
		// Confirmation runs only for IC cards with a parsed response code; a communication failure
		// or a tag other than "00" leaves responseCode null and skips it.
		if ("IC_CARD".equals(AppContext.cardType) && responseCode != null) {
			confirmDeviceOrder();
		}
		tradingActive = false;
		AppContext.refreshOrderList = true;
		showError(error);
	}

	private void onSuccess() {
		// On success responseCode is "00", so IC cards always confirm.
		if ("IC_CARD".equals(AppContext.cardType)) {
			confirmDeviceOrder();
		}
		tradingActive = false;
		AppContext.refreshOrderList = true;
		showSuccess();
	}

	private void showError(String error) {
		// The countdown is hidden and the continue button shown, whose click finishes the
		// activity.
		contentLayout.setBackgroundResource(R.drawable.check_blank_bg);
		countDownView.setVisibility(View.GONE);
		secondView.setVisibility(View.GONE);
		secondLabel.setVisibility(View.GONE);
		continueButton.setVisibility(View.VISIBLE);

		resultImage.setVisibility(View.VISIBLE);
		titleView.setText(getString(R.string.transaction_error));
		failLabel.setVisibility(View.VISIBLE);
		failReasonView.setVisibility(View.VISIBLE);
		resultImage.setImageResource(R.drawable.wrong);
		failReasonView.setText(error);
	}

	private void showSuccess() {
		contentLayout.setBackgroundResource(R.drawable.traded_success_bg);
		titleView.setText(getString(R.string.repeal_succecss));
		titleView.setTextColor(Color.rgb(255, 108, 0));
		resultImage.setVisibility(View.VISIBLE);
		resultImage.setImageResource(R.drawable.success);
		countDownView.setVisibility(View.GONE);
		secondView.setVisibility(View.GONE);
		secondLabel.setVisibility(View.GONE);
		failLabel.setVisibility(View.GONE);
		failReasonView.setVisibility(View.GONE);
		continueButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Runs on its own thread and reports only trouble: the success callback does nothing, while
	 * the error callback posts -101 with ":E58#" and the error code, and an exception posts -101
	 * with ":E59".
	 */
	private void confirmDeviceOrder() {
		new Thread() {
			public void run() {
				try {
					com.landicorp.a.a.a.a.c request = new com.landicorp.a.a.a.a.c();
					request.a(AppUtils.toBytes(responseCode));						
					AppLogger.info("undo trading, responseCode:" + responseCode);
					AppContext.qposService.a(request,new com.landicorp.a.a.a.b_2() {

								//表示请求设备受理成功
								@Override
								public void a(com.landicorp.a.a.a.a.b_2 response) {

								}

								@Override
								public void a(int errorCode, String message) {
									HandlerUtil
											.sendMessage(handler,-101,
													getString(R.string.error_call_dev, ":E58#")
															+ errorCode
															+ getString(R.string.error_conform_order));
								}
							});
				} catch (Exception e) {
					HandlerUtil.sendMessage(handler,
							-101, getString(R.string.error_call_dev, ":E59")
									+ getString(R.string.error_conform_order));
				}

			}
		}.start();

	}

	private void bindViews() {
		contentLayout = (RelativeLayout) findViewById(R.id.content);
		titleView = (TextView) findViewById(R.id.title);
		resultImage = (ImageView) findViewById(R.id.transaction_result);
		countDownView = (TextView) findViewById(R.id.count_down);
		secondView = (TextView) findViewById(R.id.second);
		secondLabel = (TextView) findViewById(R.id.secondLabel);
		continueButton = (Button) findViewById(R.id.swipe_continue);
		failLabel = (TextView) findViewById(R.id.fail_label);
		failReasonView = (TextView) findViewById(R.id.fail_reason);
		continueButton.setOnClickListener(this);
	}

	@Override
	public String calculateMac(String str) {
		// Sixteen '0' digits, eight zero bytes once converted, are appended to the hex input
		// before it goes to qposService with a callback.
		final String originData = new StringBuilder(String.valueOf(str)).append("0000000000000000").toString();
		// Reset each call so a failure from an earlier request does not end this wait at once.
		macFailed = false;
		AppContext.qposService.a(AppUtils.hexToBytes(originData), new com.landicorp.b.a.e.l() {

					@Override
					public void a(int errorCode, String message) {
						AppLogger.info("计算mac失败:" + errorCode + "," + message);
						macFailed = true;
					}

					@Override
					public void a(byte[] data) {
						try {
							receivedMac = new String(data, "US-ASCII");
						} catch (UnsupportedEncodingException e) {
						}
						AppLogger.info("get mac:" + receivedMac);
					}
				});
		// wait for the device to deliver a new mac
		int i = 0;
		// Polls every 200 ms for at most 101 counted attempts, about 20 seconds, stopping early
		// once the error callback sets macFailed.
		while (i <= 100 && !macFailed) {
			try {
				Thread.sleep(200);
				AppLogger.info("sleep oldMac" + receivedMac + ",mac:" + calculatedMac);
				// receivedMac is never cleared, so a value equal to the last result counts as
				// stale; only a different value is accepted and kept as calculatedMac for the next
				// call's comparison.
				if (receivedMac != null && !receivedMac.equals(calculatedMac)) {
					calculatedMac = receivedMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
				// an interrupted wait does not count as an attempt
			}
		}
		// After 101 counted attempts i is 101; that or a device error throws rather than returning
		// a stale MAC.
		if (macFailed || i > 100) {
			throw new IllegalStateException("device mac calculation failed");
		}
		AppLogger.info("generate mac: " + calculatedMac);
		return calculatedMac;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 屏蔽音量加减键
		boolean ret = true;
		switch (keyCode) {
		// Volume keys are consumed by returning true and doing nothing.
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			break;
		case KeyEvent.KEYCODE_BACK: {
			if (tradingActive) {
				AppUtils.showToast(this, getString(R.string.trading));
			} else {
				finish();
			}
			break;
		}
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops ticks and onFinish from updating this screen after it is destroyed.
		if (timer != null) {
			timer.cancel();
		}
		handler = null;
		super.onDestroy();

	}
}
