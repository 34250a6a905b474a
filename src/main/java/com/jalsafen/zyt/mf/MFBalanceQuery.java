/*
 * Activity that runs one bank-card balance inquiry and shows either the balance or a failure
 * message. onCreate shows the waiting layout and calls startQuery, which checks the network and
 * the MF reader, starts a 60-second countdown and runs queryBalance on a worker thread.
 * queryBalance builds an ISO 8583 request from card data held in AppContext, signs it through
 * calcMac, sends it and parses the reply. Outcomes reach the main thread only as messageHandler
 * codes, and the handler switches layouts. responseCode and balance are written on the worker
 * thread before the message is posted and read afterwards on the main thread.
 */
package com.jalsafen.zyt.mf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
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
import com.jalsafen.utils.phone.client.BalanceSearchTask;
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

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *  Balance Query
 *
 */
public class MFBalanceQuery extends Activity implements View.OnClickListener, MacProvider {

	private RelativeLayout balanceIngLayout;
	private RelativeLayout balanceResultLayout;
	private TextView secondChange;
	private TextView transactionResult;
	private Button resultBackButton;
	private BalanceCountDownTimer countDownTimer;
	/**
	 * Stays "99" until a reply is parsed, so an IC-card failure before that reports "99" to the
	 * reader through reportOnlineData.
	 */
	private String responseCode = "99";
	private String balance;

	/**
	 * Volatile because the reader's callback thread writes these while calcMac's polling loop
	 * reads them.
	 */
	private volatile String macResult = null;
	private volatile boolean macFailed = false;
	/**
	 * The MAC accepted by the previous calcMac call; macResult is never cleared, so comparing
	 * against this tells a fresh MAC from a stale one.
	 */
	private String lastMacResult = null;

	//Trading is in progress
	private boolean tradingInProgress = true;
	/**
	 * Message codes: -101 is a reader error while reporting, -1 a failure with text in obj, 0
	 * success, -2 a CommException, -6 a MacException with code 1 and -7 any other MacException.
	 * Every handled code clears tradingInProgress so the back key works again.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			tradingInProgress = false;
			switch (msg.what) {
			case -101:
				showFailure(msg.obj == null ? "" : (String) msg.obj);
				break;
			//Trading failed
			case -1:
				onBalanceFailed(msg.obj == null ? "" : (String) msg.obj);
				break;
			case 0:
				onBalanceReceived();
				break;
			case -2:
				showFailure(getString(R.string.balance_out));
				break;
			case -6:
				showFailure(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
				break;
			case -7:
				showFailure(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The amount is the last 12 characters in cents, e.g. "...000000012345" gives 123.45 and
	 * "￥123.45". Fewer than 12 characters makes substring throw, which queryBalance's generic
	 * catch turns into error_other_code.
	 */
	private String formatBalance(final String balance) {
		String temp = balance.substring(balance.length() - 12, balance.length());
		double value = Double.parseDouble(temp) / 100;
		return "￥" + String.format("%.2f", value);
	};

	/**
	 * Re-run after every setContentView, since the view references belong to the layout just
	 * inflated.
	 */
	private void initViews() {
		balanceIngLayout = (RelativeLayout) findViewById(R.id.balance_ing_layout);
		balanceResultLayout = (RelativeLayout) findViewById(R.id.balance_result_layout);
		secondChange = (TextView) findViewById(R.id.second_change);
		transactionResult = (TextView) findViewById(R.id.transaction_result);
		resultBackButton = (Button) findViewById(R.id.result_back);
		resultBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MFBalanceQuery.this, UINavi.class);
				AppContext.entryMode = EntryMode.TOOL;
				startActivity(intent);
				MFBalanceQuery.this.finish();
			}
		});
	}

	/**
	 * The network and reader checks fail before the timer exists, which is why showFailure
	 * null-checks countDownTimer.
	 */
	private void startQuery() {
		if (!AppUtils.isNetworkConnected(this)) {
			showFailure(getString(R.string.network_not_connected));
			return;
		}
		//Check that the MF card reader is available
		if (!AppUtils.isDeviceReady(DeviceType.MF)) {
			showFailure(getString(R.string.device_out));
			return;
		}
		//Start counting
		countDownTimer = new BalanceCountDownTimer(1000 * 60, 1000);
		countDownTimer.start();
		tradingInProgress = true;

		//Trading query
		new Thread() {
			public void run() {
				try {
					queryBalance();
				} catch (Exception e) {
					// queryBalance catches its own send and parse errors, so this only sees
					// exceptions thrown while the request bean is being built.
					HandlerUtil.sendMessage(messageHandler, -1, ":E27");
				}
			}
		}.start();
	}

	/**
	 * For IC cards the response code goes back to the reader on its own thread; the failure screen
	 * is shown without waiting for it.
	 */
	private void onBalanceFailed(String desc) {
		tradingInProgress = false;
		countDownTimer.cancel();
		if ("IC_CARD".equals(AppContext.cardType)) {
			//Report the trading result[Do not wait for the reply]
			reportOnlineData();
		}
		showFailure(desc);
	}

	private void onBalanceReceived() {
		tradingInProgress = false;
		countDownTimer.cancel();
		if ("IC_CARD".equals(AppContext.cardType)) {
			reportOnlineData();
		}
		showResult();
	}

	/**
	 * Rebuilds the balance_query layout, hides the progress panel and shows the result panel with
	 * the message filled into the balance_failed string.
	 */
	private void showFailure(String desc) {
		tradingInProgress = false;
		if (countDownTimer != null) countDownTimer.cancel();
		setContentView(R.layout.balance_query);
		initViews();
		balanceIngLayout.setVisibility(View.INVISIBLE);
		balanceResultLayout.setVisibility(View.VISIBLE);
		String str = getResources().getString(R.string.balance_failed, desc);
		transactionResult.setText(str);
		transactionResult.setTextColor(getResources().getColor(R.color.black));
	}

	/**
	 * Hands the host's response code to the reader as PBOCOnlineData. The success callback is
	 * ignored, and reader errors or thrown exceptions appear as code -101 failures.
	 */
	private void reportOnlineData() {
		new Thread() {
			public void run() {
				try {
					PBOCOnlineData onlineData = new PBOCOnlineData();
					onlineData.setAuthRespCode(responseCode);
					AppContext.mfController.MfonlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {

						@Override
						public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {
						}

						@Override
						public void onError(int errorCode, String errorMsg) {
							HandlerUtil.sendMessage(messageHandler, -101, getString(R.string.error_call_dev, ":E30#") + errorCode);
						}
					});
				} catch (Exception e) {
					HandlerUtil.sendMessage(messageHandler, -101, getString(R.string.error_call_dev, ":E31"));
					AppLogger.error("onlineDataProcess error:", e);
				}
			}
		}.start();
	}

	/**
	 * balance was formatted on the worker thread before message 0 was posted, so it is set by the
	 * time this runs.
	 */
	private void showResult() {
		//Switch layout
		setContentView(R.layout.balance_query_result);
		((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.yecx_result_title));
		((TextView) findViewById(R.id.balance)).setText(balance);
		SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		((TextView) findViewById(R.id.balance_time)).setText(formater.format(new Date()));
		((TextView) findViewById(R.id.balance_cardno)).setText(AppContext.cardNo);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.balance_return).setOnClickListener(this);
	}

	/**
	 * Appends sixteen '0' characters to the data before converting it to bytes, and resets
	 * macFailed so an error from an earlier call does not end this one.
	 */
	@Override
	public String calcMac(String msgTmp) {
		byte[] msg = AppUtils.toBytes(msgTmp + "0000000000000000");
		macFailed = false;

		AppContext.mfController.MfcalculateMac(msg, new CalcMacListener() {
			@Override
			public void onError(int errorCode, String errorMsg) {
				macFailed = true;
			}

			@Override
			public void onCalcMacSucc(byte[] mac) {
				try {
					macResult = new String(mac, "US-ASCII");
				} catch (UnsupportedEncodingException e) {

				}
			}
		});
		// Poll until the device delivers a new MAC; an interrupted sleep is not counted
		for (int i = 0; i <= 100;) {
			try {
				Thread.sleep(200);
				// A reader error ends the wait at once with null.
				if (macFailed) {
					return null;
				}
				if (macResult == null) {
					i++;
				} else if (macResult.equals(lastMacResult)) {
					i++;
				} else {
					// Remembering the accepted MAC lets the next call ignore this value while it
					// stays in macResult.
					lastMacResult = macResult;
					break;
				}

			} catch (InterruptedException e) {
			}
		}
		// After 101 counted 200 ms waits (about 20 seconds) with no new MAC, this returns the
		// previous call's MAC, or null if there has been none.
		return lastMacResult;
	}

	/**
	 * Balance Query
	 */
	public void queryBalance() {
		// The PIN block "FFFFFFFFFFFFFFFF" selects the no-PIN entry modes "022" or "052"; any
		// other block selects "021" or "051" and sends the PIN with security info. Card types
		// other than MAGNETIC_CARD and IC_CARD set no entry mode.
		UnionPayBean bean = new UnionPayBean();
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				bean.setPosEntryModeCode("022");
			} else {
				bean.setPosEntryModeCode("021");
				bean.setPin(AppContext.pinBlock);
				bean.setSecurityControlInfo("2000000000000000");
			}
		} else if ("IC_CARD".equals(AppContext.cardType)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				bean.setPosEntryModeCode("052");
			} else {
				bean.setPosEntryModeCode("051");
				bean.setPosPinCaptureCode("12");
				bean.setPin(AppContext.pinBlock);
				bean.setSecurityControlInfo("2000000000000000");
			}
			bean.setPan(AppContext.pan);
			bean.setDateExpiration(AppContext.expiryDate);
			bean.setCardSequenceNumber(AppContext.cardSequenceNumber);
			bean.setICSystemRelated(AppContext.field55);
			bean.setNetMngInfoCode("000");
			bean.setTerminalAbility("5");
			bean.setCardConditionCode("0");
		}
		bean.setProcessCode("310000");
		bean.setSystemsTraceAuditNumber(AppContext.traceNo);
		bean.setPosConditionCode("00");
		bean.setTrack2(AppContext.track2);
		bean.setCardAcceptorTerminalId(AppContext.getTerminalId());
		bean.setCardAcceptorId(AppContext.getMerchantId());
		bean.setCurrencyCode("156");
		bean.setMsgTypeCode("01");
		bean.setBatchNo(AppContext.batchNo);
		bean.setOperator("01 ");

		Iso8583Message message = new Iso8583Message();
		message.setBean(bean);
		//设置交易类型
		message.setTransactionType(TransactionType.BALANCE);
		try {
			// The packer gets this activity as its MacProvider, so signing goes through calcMac
			// and can block this worker thread while it polls.
			byte[] msg = MessagePacker.pack(message, this);
			TransRequest req = new TransRequest();
			req.appKey = AppContext.getAppKey();
			req.serialNumber = AppContext.getSerialNumber();
			req.operatorId = AppContext.getOperatorId();
			req.deviceSn = AppContext.getDeviceSn();
			req.key = AppContext.getLoginKey();
			req.setMsg8583(msg);
			//Query balance.
			ResponseTransBean rsp = new BalanceSearchTask().execute(req);

			//Trading has application
			if ("00".equals(rsp.tag)) {
				UnionPayBean responseBean = ResponseParser.parse(rsp.isoMessage, this);
				// Kept in the field so reportOnlineData can later give the host's answer to the IC
				// card.
				responseCode = responseBean.getResponseCode();
				if ("00".equals(responseCode)) {

					balance = formatBalance(responseBean.getAdditionalAmount());
					HandlerUtil.sendMessage(messageHandler, 0);
				} else {
					String error = AppContext.errorMessages.getErrorMessage(responseCode, ErrorCategory.BALANCE);
					HandlerUtil.sendMessage(messageHandler, -1, error);
				}
			} else if ("01".equals(rsp.tag) || "02".equals(rsp.tag)) {
				HandlerUtil.sendMessage(messageHandler, -1, getString(R.string.error_phone_mac));
			} else if ("10".equals(rsp.tag)) {
				HandlerUtil.sendMessage(messageHandler, -1, getString(R.string.error_trade_time_out));
			} else {
				HandlerUtil.sendMessage(messageHandler, -1, getString(R.string.error_other_code));
			}

		} catch (CommException e) {
			AppLogger.error("Trading failed-2", e);
			HandlerUtil.sendMessage(messageHandler, -2);
		} catch (MacException e) {
			AppLogger.error("Trading failed-2", e);
			// Code 1 gives the phone-MAC message (-6) and any other code gives the 8583-MAC
			// message (-7).
			if (1 == e.code) {
				HandlerUtil.sendMessage(messageHandler, -6);
			} else {
				HandlerUtil.sendMessage(messageHandler, -7);
			}
		} catch (Exception e) {
			AppLogger.error("Trading failed-2", e);
			HandlerUtil.sendMessage(messageHandler, -1, getString(R.string.error_other_code));
		}
	}

	/**
	 * 按钮点击事件
	 * 
	 * @param v
	 */
	public void onClick(View v) {
		// Both the header back arrow and the return button go back to UINavi in TOOL entry mode.
		switch (v.getId()) {
		case R.id.main_head_back:
		case R.id.balance_return:
			Intent intent = new Intent(MFBalanceQuery.this, UINavi.class);
			AppContext.entryMode = EntryMode.TOOL;
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.balance_query);
		//Initialization control
		initViews();
		//Start inquiry.
		startQuery();
	}

	protected void onDestroy() {
		// Cancelling stops ticks and onFinish from updating views after the activity is destroyed.
		if (countDownTimer != null) countDownTimer.cancel();
		messageHandler = null;
		super.onDestroy();
	}

	/**
	 * Volume and back presses return true, so the system does not handle them. Back is ignored
	 * with a toast while a trade is running.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// Volume keys are consumed and ignored
		if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
			;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Click the Return key, but the transaction is in progress, then prompt the user
			if (tradingInProgress) {
				AppUtils.showToast(this, getString(R.string.trading));
			} else {
				Intent intent = new Intent(MFBalanceQuery.this, UINavi.class);
				AppContext.entryMode = EntryMode.TOOL;
				startActivity(intent);
				finish();
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * Inner class, so its callbacks reach the activity's views and showFailure directly; they run
	 * on the thread that started the timer.
	 */
	class BalanceCountDownTimer extends CountDownTimer {
		public BalanceCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		public void onFinish() {
			secondChange.setText("0");
			if (MFBalanceQuery.this.countDownTimer != null) {
				countDownTimer.cancel();
			}
			// showFailure also clears tradingInProgress, so the back key leaves the screen after a
			// timeout.
			showFailure(getString(R.string.error_operator_timeout,
					getString(R.string.error_net)));
		}

		public void onTick(long millisUntilFinished) {
			long time = millisUntilFinished / 1000;
			secondChange.setText(time + "");
		}
	}
}
