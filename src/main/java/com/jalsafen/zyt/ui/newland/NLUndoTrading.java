/*
 * Runs a purchase void on the ME30 reader. startUndo checks the network and the device, then
 * starts a 60 s countdown and a worker thread. That thread builds an ISO 8583 void message from
 * the card and order data in AppContext, packs it with a MAC computed by the device through
 * getMac, and sends it. The worker reports through the handler with 100 for approval, -100 with a
 * reason for failure, and -600 or -700 for the two kinds of MAC error. The handler stops the
 * countdown, tells the reader the IC session is over on most outcomes, and switches the screen to
 * success or error. isTrading decides whether Back may close the screen.
 */
package com.jalsafen.zyt.ui.newland;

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
import com.newland.controller.Listener.EndPBOCListener;
import com.newland.controller.Listener.GetMACListener;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.MacProvider;
import com.jalsafen.utils.iso8583.MessagePacker;
import com.jalsafen.utils.iso8583.ResponseParser;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.iso8583.common.TransactionType;
import com.jalsafen.utils.model.request.TransRequest;
import com.jalsafen.utils.phone.client.TransTask;
import com.jalsafen.utils.phone.error.CommException;
import com.jalsafen.utils.phone.response.ResponseTransBean;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.util.constant.ErrorCategory;

/**
 * 执行撤销(ME30): voids the order chosen in OrderScreen with the card read by NLSwipAndPIN.
 */
public class NLUndoTrading extends Activity implements View.OnClickListener, MacProvider {
	private RelativeLayout contentLayout;
	private TextView titleView;
	private ImageView resultImage;
	private TextView countDownView;
	private TextView secondsView;
	private TextView secondLabelView;
	private Button continueButton;
	private TextView failLabelView;
	private TextView failReasonView;

	/**
	 * Created only when both checks in startUndo pass, so it may still be null in the handler and
	 * in onDestroy.
	 */
	private UndoCountDown countDownTimer;
	/**
	 * The MAC last accepted by getMac. The poll takes pendingMac only when it differs from this
	 * value.
	 */
	private String currentMac = null;
	/**
	 * Volatile so that values written by the device listener callback are seen by the polling loop
	 * in getMac on the worker thread.
	 */
	private volatile String pendingMac = null;
	private volatile boolean macFailed = false;
	private boolean isTrading = true; // 是否正在交易

	/**
	 * Every result ends the trade: it clears isTrading, so Back can close the screen, and stops
	 * the countdown before the screen changes.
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
				endPboc();
				showSuccessView();
				break;
			case -100:
				endPboc();
				// A missing reason gives an empty fail text instead of null.
				showError(msg.obj == null ? "" : (String) msg.obj);
				break;
			case -700:
				endPboc();
				showError(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
				break;
			// Type 1 MAC exceptions end here, and, unlike the other cases, the IC session is not
			// ended.
			case -600:
				showError(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
				break;
			}
		}
	};

	/**
	 * 执行撤销
	 */
	private void startUndo() {
		// Either failed check shows the error at once, without a countdown or worker thread, and
		// clears isTrading so Back can close the screen.
		if (!AppUtils.isNetworkConnected(this)) {
			isTrading = false;
			showError(getString(R.string.network_not_connected));
		} else if (!AppUtils.isDeviceConnected(DeviceType.ME30)) {
			isTrading = false;
			showError(getString(R.string.device_out));
		} else {
			// 60000 ms ticking every 1000 ms; onTick shows whole seconds left, so 59500 ms left
			// shows "59".
			countDownTimer = new UndoCountDown(60 * 1000, 1000);
			countDownTimer.start();
			new Thread() {
				public void run() {
					try {
						// generateMac blocks while polling the device, so this runs off the UI
						// thread.
						sendUndoRequest();
					} catch (Exception e) {
						// Reached by exceptions that sendUndoRequest does not catch itself, such
						// as ones raised while filling the message before packing.
						HandlerUtil.sendMessage(handler, -100, ":E54");
					}
				}
			}.start();
		}
	}

	/**
	 * 发送撤销消息
	 */
	private void sendUndoRequest() {
		Iso8583Message message = new Iso8583Message();
		UnionPayBean body = new UnionPayBean();
		// Marked as a purchase void with processing code 200000. Amount, trace number and
		// reference number come from the sale chosen earlier.
		message.setTransactionType(TransactionType.PURCHASE_VOID);
		body.setProcessCode("200000");
		body.setAmount(AppContext.amount);
		body.setSystemsTraceAuditNumber(AppContext.traceNo);
		// The entry mode depends on the card type and on whether a PIN was entered. A pinBlock of
		// all F digits counts as no PIN, so no PIN or security info is sent. Magnetic cards use
		// 022 or 021, and IC cards use 052 or 051 with PIN capture code 12. Any other card type
		// sets no entry mode.
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				body.setPosEntryModeCode("022");
			} else {
				body.setPosEntryModeCode("021");
				body.setPin(AppContext.pinBlock);
				body.setSecurityControlInfo("2000000000000000");
			}
		} else if ("IC_CARD".equals(AppContext.cardType)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				body.setPosEntryModeCode("052");
			} else {
				body.setPosEntryModeCode("051");
				body.setPosPinCaptureCode("12");
				body.setPin(AppContext.pinBlock);
				body.setSecurityControlInfo("2000000000000000");
			}
			// Only IC card voids carry the PAN, expiry, card sequence number and the chip-related
			// codes.
			body.setPan(AppContext.pan);
			body.setDateExpiration(AppContext.expiryDate);
			body.setCardSequenceNumber(AppContext.cardSequenceNumber);
			body.setNetMngInfoCode("000");
			body.setTerminalAbility("5");
			body.setCardConditionCode("0");
		}
		body.setPosConditionCode("00");
		body.setTrack2(AppContext.track2);
		body.setRetrievalReferenceNumber(AppContext.retrievalReferenceNumber);
		body.setCardAcceptorTerminalId(AppContext.getTerminalId());
		body.setCardAcceptorId(AppContext.getMerchantId());
		body.setCurrencyCode("156");
		body.setMsgTypeCode("23");
		// The current batch plus the source batch and request id tie this void to the sale being
		// reversed.
		body.setBatchNo(AppContext.batchNo);
		body.setSourceBatchNo(AppContext.sourceBatchNo);
		body.setSourcePosRequestId(AppContext.sourcePosRequestId);
		message.setBody(body);
		try {
			// Passing this as the MacProvider makes the packer call getMac on this worker thread,
			// which blocks until the reader answers.
			byte[] data = MessagePacker.pack(message, this);
			TransRequest request = new TransRequest();
			request.orderNo = AppContext.getOrderNo();
			request.merchantNo = AppContext.getMerchantNo();
			request.terminalNo = AppContext.getTerminalNo();
			request.userKey = AppContext.getUserKey();
			request.key = AppContext.getLoginKey();
			request.setData(data);
			ResponseTransBean resp = new TransTask().execute(request);
			// Tag "00" means a reply message came back. It is parsed with this as MacProvider, and
			// only response code "00" counts as success. Other codes are turned into text through
			// the TRANS error category.
			if ("00".equals(resp.tag)) {
				UnionPayBean responseBody = ResponseParser.parse(resp.isoMessage, this);
				if ("00".equals(responseBody.getResponseCode())) {// 交易成功
					HandlerUtil.sendMessage(handler, 100);
				} else {// 交易失败
					HandlerUtil.sendMessage(handler, -100,
							AppContext.errorMessages.getMessage(responseBody.getResponseCode(), ErrorCategory.TRANS));
				}
			} else if ("01".equals(resp.tag) || "02".equals(resp.tag)) { // 01、02: MAC错误
				HandlerUtil.sendMessage(handler, -100, getString(R.string.error_phone_mac));
			} else {
				HandlerUtil.sendMessage(handler, -100, getString(R.string.error_other_code));
			}
		} catch (CommException e) {
			HandlerUtil.sendMessage(handler, -100, getString(R.string.network_not_connected));
		} catch (MacException e) {
			// Type 1 becomes -600 (phone MAC error); every other type becomes -700, which also
			// ends the IC session.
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
	 * IC卡交易结束时通知设备
	 */
	private void endPboc() {
		// Only IC card trades open a session on the reader, so magnetic cards skip this. The
		// listener ignores the result.
		if ("IC_CARD".equals(AppContext.cardType)) {
			AppContext.me30Controller.endPBOC(new EndPBOCListener() {
				public void result(int eventId) {
				}
			});
		}
	}

	/**
	 * 显示错误信息
	 */
	private void showError(String tip) {
		// Hides the countdown and shows the fail label, the reason and the continue button, which
		// closes the screen.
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
	 * 跳转撤销成功页面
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

		/**
		 * Timeout clears isTrading so Back works again. A handler message that arrives later still
		 * replaces this error view.
		 */
		@Override
		public void onFinish() {
			isTrading = false;
			showError(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			secondsView.setText(millisUntilFinished / 1000 + "");
		}
	}

	/**
	 * Must run before startUndo, whose error path writes to these views at once.
	 */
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
		continueButton.setOnClickListener(this);
	}

	/**
	 * 通过设备计算MAC
	 */
	@Override
	public String getMac(String macData) {
		// Reset before each request so a failure from an earlier call cannot end this poll.
		macFailed = false;
		AppContext.me30Controller.getMAC(macData, new GetMACListener() {
			public void result(String mac, int errCode) {
				if (errCode == 0x00) {
					pendingMac = mac;
				} else {
					AppLogger.info("计算mac失败:" + errCode);
					macFailed = true;
				}
			}
		});
		// 轮询等待设备返回新的MAC, about 20 s at most.
		int i = 0;
		// Each round sleeps 200 ms, and i runs from 0 to 100, so the wait is at most 101 rounds.
		while (i <= 100 && !macFailed) {
			try {
				Thread.sleep(200);
				if (pendingMac != null && !pendingMac.equals(currentMac)) {
					currentMac = pendingMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
			}
		}
		// i above 100 means the poll timed out. Both timeout and device failure throw instead of
		// returning a MAC.
		if (macFailed || i > 100) {
			throw new IllegalStateException("device mac calculation failed");
		}
		return currentMac;
	}

	@Override
	public void onClick(View v) {
		// The continue button is shown only on the success and error views, and it closes the
		// screen in both cases.
		if (v.getId() == R.id.swipe_continue) {
			finish();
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
		// Cancelling keeps onTick and onFinish from writing to the views of a destroyed screen.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		handler = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Back is refused while the void is running.
			if (isTrading) {
				AppUtils.showMessage(this, getString(R.string.trading));
			} else {
				finish();
			}
			return true;
		}
		// Keys other than Back get the default handling.
		return super.onKeyDown(keyCode, event);
	}
}
