/*
 * Runs a card purchase-void on its own screen. On creation it checks network and device, starts a
 * 60-second countdown and moves the work to a background thread. That thread builds an ISO 8583
 * void message from values held in AppContext, packs it with this activity as MAC provider
 * (calcMac asks the MF device and polls for the answer), sends it through TransTask and parses the
 * reply. Every outcome is posted as a numeric code to resultHandler, which stops the countdown and
 * switches the screen to a success or error view. For IC cards a finished reply is also fed back
 * to the device, and tradingInProgress, shared by all these paths, decides whether Back may close
 * the screen.
 */
package com.jalsafen.zyt.mf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.mf.mpos.lefu.CalcMacListener;
import com.mf.mpos.lefu.OnlineDataProcessResult;
import com.mf.mpos.lefu.PBOCOnlineData;
import com.mf.mpos.lefu.PBOCOnlineDataProcessListener;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.MacProvider;
import com.jalsafen.utils.iso8583.MessagePacker;
import com.jalsafen.utils.iso8583.ResponseParser;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.iso8583.common.TransactionType;
import com.jalsafen.utils.net.exception.NetworkException;
import com.jalsafen.utils.model.request.TransRequest;
import com.jalsafen.utils.phone.response.ResponseTransBean;
import com.jalsafen.utils.phone.client.TransTask;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.constant.ErrorCategory;
import com.jalsafen.zyt.util.constant.DeviceType;

import java.io.UnsupportedEncodingException;

public class MFUndoTrading extends Activity implements OnClickListener, MacProvider {

	private RelativeLayout contentLayout;
	private TextView titleView;
	private ImageView resultImage;
	private TextView countDownView;
	private TextView secondView;
	private TextView secondLabelView;
	private Button continueButton;
	private TextView failLabelView;
	private TextView failReasonView;

	/**
	 * Set only when the server tag is "00" and the reply parses; stopWithError uses its non-null
	 * state to decide whether the IC card device gets the online result.
	 */
	private String responseCode;

	/**
	 * Created only when network and device are both present, so it can stay null; each cancel
	 * checks for that.
	 */
	private TradeTimer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_layout);
		bindViews();
		// Runs after bindViews because its early failure paths call showError, which needs the
		// bound views.
		startTrade();
	}

	@Override
	protected void onDestroy() {
		resultHandler = null;
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Starts true so Back is blocked from the start; cleared by each terminal path: the handler,
	 * the timer's finish and the failed pre-checks in startTrade.
	 */
	private boolean tradingInProgress = true;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed so they have no effect on this screen.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// While the trade runs, Back only shows a toast; once a result is shown, Back closes
			// the activity.
			if (tradingInProgress) {
				AppUtils.showToast(this,
						getString(R.string.trading));
			} else {
				finish();
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * Last MAC handed out, kept across calls so the polling loop can tell a fresh device result
	 * from the previous one. The two volatile fields are written by the device listener and read
	 * by the polling thread.
	 */
	private String mac = null;
	private volatile String pendingMac = null;
	private volatile boolean macFailed = false;

	@Override
	public String calcMac(String rawData) {
		String macRawData = rawData + "0000000000000000";
		byte[] macData = AppUtils.hexStringToBytes(macRawData);
		// Only the failure flag is reset per call; pendingMac keeps its old value, which is why
		// the loop compares it with mac.
		macFailed = false;
		AppContext.mfController.MfcalculateMac(macData, new CalcMacListener() {
			@Override
			public void onError(int errorCode, String errorDescription) {
				macFailed = true;
			}

			@Override
			public void onCalcMacSucc(byte[] mac) {
				try {
					pendingMac = new String(mac, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
			}
		});
		// poll until the device delivers a MAC different from the previous one
		int i = 0;
		// A result equal to the previous MAC counts as not yet delivered. If nothing new arrives,
		// an IllegalStateException is thrown. An interrupt retries
		// without counting toward the limit.
		while (i <= 100) {
			try {
				// Each counted pass sleeps 200 ms, and i runs from 0 to 100, so with no answer the
				// wait is 101 × 200 ms, about 20 seconds, before giving up.
				Thread.sleep(200);
				// A device error becomes an unchecked exception thrown out of calcMac to whatever
				// packer or parser called it, ending the trade through sendUndoRequest's general
				// catch.
				if (macFailed) {
					throw new IllegalStateException("MfcalculateMac failed");
				}
				if (pendingMac != null && !pendingMac.equals(mac)) {
					mac = pendingMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
				continue;
			}
		}
		// i passes 100 only when the loop ran out without the break.
		if (i > 100) {
			throw new IllegalStateException("MAC not received from device");
		}
		return mac;
	}

	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any message ends the trading state and stops the countdown before the result view is
			// drawn.
			tradingInProgress = false;
			if (timer != null) {
				timer.cancel();
			}
			String reason;
			switch (msg.what) {
			// 100 is the only success code; -600 and -700 come from MacException, -101 from
			// reportOnlineData, and -100 from sendUndoRequest and its thread wrapper, with the
			// text in msg.obj.
			case 100:
				onUndoSuccess();
				break;

			case -700:
				reason = getString(R.string.error_trade, getString(R.string.error_msg_8583_mac));
				showError(reason);
				break;

			case -600:
				reason = getString(R.string.error_trade,
						getString(R.string.error_phone_mac));
				showError(reason);
				break;

			case -200:
				showError(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
				break;

			case -102:
				reason = getString(R.string.error_call_dev, "");
				// A null obj appends an empty string, so only the device-call prefix is shown.
				reason += ((msg.obj == null) ? "" : (String) msg.obj);
				showError(reason);
				break;

			case -101:
				reason = ((msg.obj == null) ? "" : (String) msg.obj);
				showError(reason);
				break;

			case -100:
				reason = ((msg.obj == null) ? "" : (String) msg.obj);
				// Only -100 goes through stopWithError; sending -101 there would start another
				// device report, since -101 itself comes from reporting.
				stopWithError(reason);
				break;
			}
		}
	};

	private void startTrade() {
		if (AppUtils.isNetworkConnected(MFUndoTrading.this)) {
			if (AppUtils.isDeviceConnected(DeviceType.MF)) {
				// 60 000 ms in total with a tick every 1000 ms that updates the seconds text.
				timer = new TradeTimer(60 * 1000, 1000);
	   	    	timer.start();
				tradingInProgress = true;
				// The request runs off the UI thread; results come back only through
				// resultHandler.
				new Thread() {
					@Override
					public void run() {
						try {
							sendUndoRequest();
						} catch (Exception e) {
							// Any exception escaping sendUndoRequest ends as -100 with the text
							// ":E54".
							HandlerUtil.sendMessage(resultHandler,
									-100, ":E54");
						}
					}
				}.start();
			} else {
				tradingInProgress = false;
				showError(getString(R.string.device_out));
			}
		} else {
			tradingInProgress = false;
			showError(getString(R.string.network_not_connected));
		}
	}

	private void sendUndoRequest() {
		Iso8583Message requestMsg = new Iso8583Message();
		UnionPayBean requestBean = new UnionPayBean();
		requestMsg.setTransType(TransactionType.PURCHASE_VOID);

		requestBean.setProcessCode("200000");
		requestBean.setAmount(AppContext.amount);
		requestBean.setSystemsTraceAuditNumber(AppContext.traceNo);
		// Card type chooses the POS entry mode; a PIN block of sixteen F characters is treated as
		// no PIN, so no PIN or security info is set. Any other cardType value sets neither mode
		// nor PIN.
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				requestBean.setPosEntryModeCode("022");
			} else {
				requestBean.setPosEntryModeCode("021");
				requestBean.setPin(AppContext.pinBlock);
				requestBean.setSecurityControlInfo("2000000000000000");
			}
		} else if ("IC_CARD".equals(AppContext.cardType)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				requestBean.setPosEntryModeCode("052");
			} else {
				requestBean.setPosEntryModeCode("051");
				requestBean.setPosPinCaptureCode("12");
				requestBean.setPin(AppContext.pinBlock);
				requestBean.setSecurityControlInfo("2000000000000000");
			}
			// PAN, expiry, card sequence number and the further fields below are filled only for
			// IC cards.
			requestBean.setPan(AppContext.pan);
			requestBean.setDateExpiration(AppContext.expiryDate);
			requestBean.setCardSequenceNumber(AppContext.cardSequenceNumber);
			requestBean.setNetMngInfoCode("000");
			requestBean.setTerminalAbility("5");
			requestBean.setCardConditionCode("0");
		}
		requestBean.setPosConditionCode("00");
		requestBean.setTrack2(AppContext.track2);
		requestBean.setRetrievalReferenceNumber(AppContext.retrievalReferenceNumber);
		requestBean.setCardAcceptorTerminalId(AppContext.getTerminalId());
		requestBean.setCardAcceptorId(AppContext.getMerchantId());
		requestBean.setCurrencyCode("156");
		requestBean.setMsgTypeCode("23");
		requestBean.setBatchNo(AppContext.batchNo);
		requestBean.setSourceBatchNo(AppContext.sourceBatchNo);
		requestBean.setSourcePosRequestId(AppContext.sourcePosRequestId);
		requestMsg.setBean(requestBean);
		try {
			// The activity is passed as MacProvider so packing can get its MAC through calcMac,
			// which blocks this worker thread while polling.
			byte[] oriMessage = MessagePacker.pack(requestMsg, this);
			TransRequest request = new TransRequest();
			request.serverUrl = AppContext.getServerUrl();
			request.loginName = AppContext.getLoginName();
			request.sessionToken = AppContext.getSessionToken();
			request.deviceSn = AppContext.getDeviceSn();
			request.key = AppContext.getLoginKey();
			request.setData(oriMessage);
			// execute is called directly, so this thread waits for the server reply.
			ResponseTransBean result = new TransTask()
					.execute(request);
			// Only tag "00" leads to parsing; the parsed response code then picks 100, or -100
			// with text looked up in AppContext.errorMessages.
			if ("00".equals(result.tag)) {
				responseCode = ResponseParser.parse(
						result.isoMessage, this).getResponseCode();
				if ("00".equals(responseCode)) {
					HandlerUtil.sendEmptyMessage(resultHandler,
							100);
				} else {
					String msg = AppContext.errorMessages
							.getMessage(responseCode, ErrorCategory.TRANS);
					HandlerUtil.sendMessage(resultHandler,
							-100, msg);
				}
			} else if ("01".equals(result.tag) || "02".equals(result.tag)) {
				HandlerUtil.sendMessage(resultHandler,
						-100, getString(R.string.error_phone_mac));
			} else {
				AppLogger.error("UndoTrading-641");
				HandlerUtil.sendMessage(resultHandler,
						-100, getString(R.string.error_other_code));
			}
		} catch (NetworkException e) {
			// No text is attached, so the -100 case shows an empty reason.
			HandlerUtil.sendEmptyMessage(resultHandler,
					-100);
		} catch (MacException e) {
			// MacException type 1 maps to -600, every other type to -700.
			if (1 == e.type) {
				HandlerUtil.sendEmptyMessage(resultHandler,
						-600);
			} else {
				HandlerUtil.sendEmptyMessage(resultHandler,
						-700);
			}
		} catch (Exception e) {
			AppLogger.error("UndoTrading-23", e);
			HandlerUtil.sendMessage(resultHandler,
					-100, getString(R.string.error_other_code));
		}
	}

	private void stopWithError(String error) {
		// responseCode is non-null only if a reply was parsed, so network or packing failures skip
		// the device report.
		if ("IC_CARD".equals(AppContext.cardType) && responseCode != null) {
			reportOnlineData();
		}
		tradingInProgress = false;
		// Both terminal paths flag the order list for refresh, whether the void succeeded or not.
		AppContext.refreshOrderList = true;
		showError(error);
	}

	private void onUndoSuccess() {
		// On success an IC card is always reported, with the "00" response code.
		if ("IC_CARD".equals(AppContext.cardType)) {
			reportOnlineData();
		}
		tradingInProgress = false;
		AppContext.refreshOrderList = true;
		showSuccess();
	}

	/**
	 * Hides the countdown, shows the failure reason and the continue button that closes the
	 * screen.
	 */
	private void showError(String reason) {
		contentLayout.setBackgroundResource(R.drawable.check_blank_bg);
		countDownView.setVisibility(View.GONE);
		secondView.setVisibility(View.GONE);
		secondLabelView.setVisibility(View.GONE);
		continueButton.setVisibility(View.VISIBLE);
		resultImage.setVisibility(View.VISIBLE);
		titleView.setText(getString(R.string.transaction_error));
		failLabelView.setVisibility(View.VISIBLE);
		failReasonView.setVisibility(View.VISIBLE);
		resultImage.setImageResource(R.drawable.wrong);
		failReasonView.setText(reason);
	}
	
	private void showSuccess() {
	contentLayout.setBackgroundResource(R.drawable.traded_success_bg);
		titleView.setText(getString(R.string.repeal_succecss));
		// The orange title colour is set only on success; showError leaves the colour unchanged.
		titleView.setTextColor(Color.rgb(0xff, 0x6c, 0x00));
		resultImage.setVisibility(View.VISIBLE);
		resultImage.setImageResource(R.drawable.success);
		countDownView.setVisibility(View.GONE);
		secondView.setVisibility(View.GONE);
		secondLabelView.setVisibility(View.GONE);
		failLabelView.setVisibility(View.GONE);
		failReasonView.setVisibility(View.GONE);
		continueButton.setVisibility(View.VISIBLE);
	}
	

	/**
	 * Runs on its own thread and passes only responseCode to the device; a successful process
	 * result is ignored and only errors reach the screen as -101.
	 */
	private void reportOnlineData() {
		new Thread() {
			public void run() {
				try {
					PBOCOnlineData pbocOnlineData = new PBOCOnlineData();
					pbocOnlineData.setAuthRespCode(responseCode);
					AppContext.mfController.MfonlineDataProcess(
							pbocOnlineData,
							new PBOCOnlineDataProcessListener() {
								@Override
								public void onError(int errorCode,
										String errorDescription) {
									HandlerUtil.sendMessage(resultHandler,
											-101, getString(R.string.error_call_dev, ":E58#") + errorCode
													+ getString(R.string.error_conform_order));

								}

								@Override
								public void onPBOCOnlineDataProcess(
										OnlineDataProcessResult result) {
								}
							});
				} catch (Exception e) {
					HandlerUtil.sendMessage(resultHandler,
							-101, getString(R.string.error_call_dev, ":E59") + getString(R.string.error_conform_order));
					AppLogger.error("onlineDataProcess error:", e);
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
		secondLabelView = (TextView) findViewById(R.id.secondLabel);
		continueButton = (Button) findViewById(R.id.swipe_continue);
		failLabelView = (TextView) findViewById(R.id.fail_label);
		failReasonView = (TextView) findViewById(R.id.fail_reason);
		// The continue button is the only click target and simply finishes the activity.
		continueButton.setOnClickListener(this);
	}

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

	/**
	 * Inner class so its callbacks can reach the activity's views and tradingInProgress; its
	 * callbacks run on the UI thread.
	 */
	class TradeTimer extends CountDownTimer {

		public TradeTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			if (timer != null) {
				timer.cancel();
			}
			tradingInProgress = false;
			// If the countdown ends first, the timeout error is shown while the worker may still
			// be running; a later handler message redraws the screen.
			showError(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, so 59 400 ms left shows 59.
			long second = millisUntilFinished / 1000;
			secondView.setText(second + "");
		}
	}
}
