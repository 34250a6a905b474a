/*
 * Runs one credit-card repayment online. It builds an ISO 8583 request from the card, PIN and
 * amount data that earlier screens left in AppContext, sends it on a worker thread, and shows
 * success or failure on the result layout. onCreate binds the views, then starts a 60-second
 * countdown alongside the worker. doTrade reports back only by posting what-codes to the handler,
 * which runs on the main thread and picks the text to show. MAC values come from generateMac,
 * which hands data to the card device and polls volatile fields until its callback answers. For IC
 * cards, most outcomes also start undoTrade, which may post a further failure.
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
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.iso8583.common.TransactionType;
import com.jalsafen.utils.iso8583.MacProvider;
import com.jalsafen.utils.iso8583.ResponseParser;
import com.jalsafen.utils.iso8583.MessagePacker;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.phone.client.CreditCardPayBackTask;
import com.jalsafen.utils.phone.error.CommException;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.constant.ErrorCategory;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.ui.common.CCPBInputAmount;
import com.jalsafen.zyt.ui.common.CCPBMain;

import java.io.UnsupportedEncodingException;

/**
 * 信用卡还款结果页.
 * 联机交易处理
 */
public class STCCPBTrading extends Activity implements View.OnClickListener, MacProvider {
	/**
	 * The progress layout is visible while trading; showFailure and showSuccess hide it and reveal
	 * the result layout.
	 */
	private RelativeLayout progressLayout;
	private RelativeLayout resultLayout;
	private TextView countdownText;
	private TextView resultText;
	/**
	 * Only created when the network is available, so it can be null in showFailure and onDestroy,
	 * hence the null checks.
	 */
	private CcpbTimeoutTimer timer;
	/**
	 * Holds the MAC accepted by the latest generateMac call, and is compared against new device
	 * answers to tell a fresh one from a stale one.
	 */
	private String currentMac = null;
	/**
	 * Written by the device callback thread and read by the polling loop in generateMac, which is
	 * why it is volatile.
	 */
	private volatile String pendingMac = null;
	private volatile boolean macFailed = false;
	/**
	 * Blocks the back key while true; each handler message and both result views clear it.
	 */
	private boolean inProgress = true;
	/**
	 * Holds the code from the parsed reply and stays at its initial value when nothing was parsed,
	 * which makes undoTrade show the warning prompt on the device.
	 */
	private String responseCode = "99";

	/**
	 * Created while the activity is constructed, so messages posted from the worker and device
	 * threads are handled on the main thread, where the views can be changed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			inProgress = false;
			// Any delivered message marks the trade finished and flags the history of the card
			// data in additionalData for refresh.
			AppContext.tradeFinished = true;
			AppContext.historyUpdatedCardNo = AppContext.additionalData;
			AppContext.historyUpdated = true;

			// Negative codes are failures and 0 is success; for IC cards every listed code except
			// -101 also starts undoTrade.
			switch (msg.what) {
			case -7:
				showFailure(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
				reverseIfNeeded();
				break;
			case -6:
				showFailure(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
				reverseIfNeeded();
				break;
			case -2:
				showFailure(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
				reverseIfNeeded();
				break;
			case -1:
				String str1 = msg.obj == null ? "" : (String) msg.obj;
				showFailure(str1);
				reverseIfNeeded();
				break;
			// Code -101 is what undoTrade itself posts, so starting no second undo here keeps the
			// device call from repeating.
			case -101:
				String str2 = msg.obj == null ? "" : (String) msg.obj;
				showFailure(str2);
				break;
			// undoTrade starts before the success view; with responseCode "00" its callback shows
			// the success prompt on the device instead of the warning.
			case 0:
				reverseIfNeeded();
				showSuccess();
				break;
			default:
				break;
			}
		}
	};

	private void initViews() {
		progressLayout = (RelativeLayout) this.findViewById(R.id.payback_ing_layout);
		resultLayout = (RelativeLayout) this.findViewById(R.id.payback_result_layout);
		countdownText = (TextView) this.findViewById(R.id.second_change);
		resultText = (TextView) this.findViewById(R.id.transaction_result);
		this.findViewById(R.id.swipe_continue).setOnClickListener(this);
		this.findViewById(R.id.result_back).setOnClickListener(this);
	}

	/**
	 * With no network, no thread starts and the failure view appears at once. Otherwise the 60 000
	 * ms timer ticks every 1 000 ms while doTrade blocks off the main thread on the network and on
	 * MAC polling.
	 */
	private void startTrading() {
		if (AppUtils.isNetworkAvailable(this)) {
			timer = new CcpbTimeoutTimer(60000, 1000);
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
	 * Every failure path ends here, including the timer running out; it can run twice, timeout
	 * first and then a late handler message, and the last call's text stays.
	 */
	private void showFailure(String errorMessage) {
		inProgress = false;
		if (timer != null) {
			timer.cancel();
		}
		progressLayout.setVisibility(View.INVISIBLE);
		resultLayout.setVisibility(View.VISIBLE);
		// A null or empty message fills the failure template with an empty string.
		String tips = getString(R.string.ccpb_pay_result_failed, TextUtils.isEmpty(errorMessage) ? "" : errorMessage);
		resultText.setText(tips);
		resultText.setTextColor(getResources().getColor(R.color.black));
		resultText.setBackgroundResource(R.drawable.check_blank_bg);
	}

	/**
	 * 联机交易处理
	 */
	private void doTrade() {
		// Runs on the worker thread; each outcome except the two that jump to initialisation
		// reaches the UI only through a handler message.
		try {
			UnionPayBean trData = new UnionPayBean();
			// Entry mode depends on card type and on whether the PIN block equals the placeholder
			// constant; the PIN and security control info are set only when it differs, and other
			// card types set neither.
			if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
				// 如果是磁条卡交易
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
					trData.setPosEntryModeCode("022");
				} else {
					trData.setPosEntryModeCode("021");
					trData.setPin(AppContext.pinBlock);
					trData.setSecurityControlInfo("1000000000000000");
				}
			} else if ("IC_CARD".equals(AppContext.cardType)) {
				// 如果是ic卡交易
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
					// 无密码
					trData.setPosEntryModeCode("052");
				} else {
					// 有密码
					trData.setPosEntryModeCode("051");
					trData.setPosPinCaptureCode("12");
					trData.setPin(AppContext.pinBlock);
					trData.setSecurityControlInfo("1000000000000000");
				}
				// These fields are sent only for IC cards, including the chip data taken from
				// field55.
				trData.setDateExpiration(AppContext.expiryDate);
				trData.setCardSequenceNumber(AppContext.cardSequenceNumber);
				trData.setICSystemRelated(AppContext.field55);
				trData.setNetMngInfoCode("000");
				trData.setTerminalAbility("5");
				trData.setCardConditionCode("0");
			}
			trData.setAmount(AppContext.amount);
			trData.setSystemsTraceAuditNumber(AppContext.traceNo);
			trData.setPosConditionCode("00");
			trData.setTrack2(AppContext.track2);
			trData.setCardAcceptorTerminalId(AppContext.getTerminalId());
			trData.setCardAcceptorId(AppContext.getMerchantId());
			trData.setAdditionalData48(AppContext.additionalData);
			trData.setCurrencyCode("156");
			trData.setProcessCode("003000");
			trData.setMsgTypeCode("22");
			trData.setBatchNo(AppContext.batchNo);
			// The source batch number is added only when an earlier screen flagged one.
			if (AppContext.hasSourceBatchNo) {
				trData.setSourceBatchNo(AppContext.sourceBatchNo);
			}

			Iso8583Message trDatabody = new Iso8583Message();
			trDatabody.setUnionPayBean(trData);
			trDatabody.setTransactionType(TransactionType.CREDIT_CARD_PAY);

			// Passes this activity as the MacProvider, so any MAC the packer needs is requested
			// through generateMac on this worker thread.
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
			AppLogger.info("ccpb trading send..");

			CreditCardPayBackTask task = new CreditCardPayBackTask();
			// Blocks until the repayment task returns; its tag chooses the branch, and only tag
			// "00" carries a message to parse.
			ResponseTransBean response = task.execute(request);

			if ("00".equals(response.tag)) {
				UnionPayBean trResult = ResponseParser.parse(response.isoMessage, this);
				// Stored before branching so that undoTrade can choose its device prompt.
				responseCode = trResult.getResponseCode();
				if ("00".equals(trResult.getResponseCode())) {
					HandlerUtil.sendMessage(handler, 0);
				} else if ("A0".equals(trResult.getResponseCode())) {
					// Response code A0, like tag 08 below, opens the initialisation screen without
					// posting any message, so the countdown keeps running until onDestroy cancels
					// it.
					Intent it = new Intent(this, InitializationCenterm.class);
					startActivity(it);
					finish();
				} else {
					// Other response codes are turned into text through the CCPB error category.
					String errorMessage = AppContext.errorMessages.getMessage(trResult.getResponseCode(), ErrorCategory.CCPB);
					HandlerUtil.sendMessage(handler, -1, errorMessage);
				}
			} else if ("01".equals(response.tag) || "02".equals(response.tag)) {
				// 01、02: MAC校验失败
				HandlerUtil.sendMessage(handler, -1, getString(R.string.error_phone_mac));
			} else if ("10".equals(response.tag)) {
				// 10: 操作超时
				HandlerUtil.sendMessage(handler, -1, getString(R.string.error_trade_time_out));
			} else if ("08".equals(response.tag)) {
				// 08: 转入初始化界面
				Intent it = new Intent(this, InitializationCenterm.class);
				startActivity(it);
				finish();
			} else {
				// Any unlisted tag gets the same timeout text as tag 10.
				HandlerUtil.sendMessage(handler, -1, getString(R.string.error_trade_time_out));
			}
		} catch (CommException e) {
			// Communication failures become code -2, which is shown as a network timeout.
			AppLogger.error("Trading failed-2", e);
			HandlerUtil.sendMessage(handler, -2);
		} catch (MacException e) {
			AppLogger.error("Trading failed-2", e);
			// errorType 1 maps to code -6, and any other type maps to code -7.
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

	private void reverseIfNeeded() {
		if ("IC_CARD".equals(AppContext.cardType)) {
			// 仅IC卡交易需要通知设备
			undoTrade();
		}
	}

	/**
	 * 撤销操作
	 */
	private void undoTrade() {
		// Runs on its own thread; results come back only as device prompts and handler code -101.
		new Thread() {
			public void run() {
				try {
					AppLogger.info("undo trading, responseCode:" + responseCode);
					// 撤销
					AppContext.c821Controller.a(0, new com.centerm.c.b_2() {
						@Override
						public void a(int resultCode, String message) {
							// On failure, warns on the device and posts -101 with the F66 tag in
							// the message.
							AppUtils.showOnDevice(getString(R.string.pos_show_warning_04), getString(R.string.pos_show_warning_05), 3);
							HandlerUtil.sendMessage(handler, -101, getString(R.string.error_call_dev, ":F66") + getString(R.string.error_conform_order));
						}

						@Override
						public void g() {
							// "00" gets one prompt; anything else, including the initial "99",
							// gets the warning.
							if ("00".equals(responseCode)) {
								AppUtils.showOnDevice(getString(R.string.pos_show_warning_03), getString(R.string.pos_show_warning_05), 3);
							} else {
								AppUtils.showOnDevice(getString(R.string.pos_show_warning_04), getString(R.string.pos_show_warning_05), 3);
							}
						}
					});
				} catch (Exception e) {
					// 撤销失败
					AppUtils.showOnDevice(getString(R.string.pos_show_warning_04), getString(R.string.pos_show_warning_05), 3);
					// A thrown exception gives the same device warning but carries the F59 tag, so
					// the two failure sources can be told apart.
					HandlerUtil.sendMessage(handler, -101, getString(R.string.error_call_dev, ":F59") + getString(R.string.error_conform_order));
					AppLogger.error("onlineDataProcess error:", e);
				}
			}
		}.start();
	}

	// 显示交易成功
	private void showSuccess() {
		// Mirrors showFailure: stops the countdown, swaps the layouts and applies the success text
		// and colours.
		inProgress = false;
		if (timer != null) {
			timer.cancel();
		}
		progressLayout.setVisibility(View.INVISIBLE);
		resultLayout.setVisibility(View.VISIBLE);
		resultText.setText(R.string.ccpb_pay_result_ok);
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
		// Reset so that a failure left by an earlier call cannot end this wait at once.
		macFailed = false;
		// The call returns before the MAC is known; the overrides below set macFailed or
		// pendingMac from another thread, and the loop that follows polls them.
		AppContext.c821Controller.d(0, data, new com.centerm.c.b_2() {

			@Override
			public void a(int callResult, String errMessage) {
				AppLogger.info("计算mac失败:" + callResult + "," + errMessage);
				macFailed = true;
			}

			@Override
			public void a(byte[] lastMac) {
				// On an encoding error pendingMac keeps its previous value.
				try {
					pendingMac = new String(lastMac, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
				AppLogger.info("get mac:" + pendingMac);
			}

		});
		// 中断时不计入等待次数
		int i = 0;
		// Each round sleeps 200 ms before checking, so i from 0 to 100 gives 101 rounds, about
		// 20.2 s, before it gives up.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				AppLogger.info("sleep oldMac" + pendingMac + ",mac:" + currentMac);
				if (macFailed) {
					break;
				}
				// A pendingMac equal to currentMac is treated as left over from an earlier call
				// and waited past.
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
		// Null signals a device failure; after a timeout with no new answer, the MAC from the
		// previous call, or null on the first call, is returned.
		return macFailed ? null : currentMac;
	}

	@Override
	public void onClick(View v) {
		// Both buttons release the C821 device before finishing: one goes back to amount entry,
		// the other to the repayment main screen.
		switch (v.getId()) {
		case R.id.swipe_continue:
			// 继续刷卡
			Intent it = new Intent(this, CCPBInputAmount.class);
			startActivity(it);
			AppUtils.releaseDevice(DeviceType.C821);
			finish();
			break;
		case R.id.result_back:
			// 返回首页
			Intent intent = new Intent(this, CCPBMain.class);
			startActivity(intent);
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
		this.setContentView(R.layout.ccpb_transaction_layout);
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
		// Keys 24 and 25 are consumed so they do nothing on this screen.
		if (keyCode == 25) {
			return true;
		}

		if (keyCode == 24) {
			return true;
		}

		// Back is refused with a toast while the trade runs and closes the screen once a result is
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
	 * Created on the main thread, so its callbacks may update the views directly.
	 */
	class CcpbTimeoutTimer extends CountDownTimer {
		public CcpbTimeoutTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Shows the timeout failure but does not stop the worker thread; a handler message
			// arriving later replaces the result text.
			countdownText.setText("0");
			if (STCCPBTrading.this.timer != null) {
				STCCPBTrading.this.timer.cancel();
			}
			showFailure(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Shows whole seconds left, truncated: 59 500 ms shows 59.
			long current = millisUntilFinished / 1000;
			countdownText.setText(current + "");
		}
	}
}
