/*
 * Runs one credit-card repayment on an MF card reader and shows its outcome. On creation it checks
 * the network, starts a 60-second countdown and runs the transaction on a worker thread. That
 * thread builds a UnionPayBean from the shared AppContext fields, packs it into ISO 8583 and sends
 * it through CreditCardPayBackTask. It then parses the reply, handing this activity to the packer
 * and the parser as the MacProvider, so MACs come from computeMac, which blocks the worker while
 * the device answers. Outcomes go back to the UI thread as handler message codes, where the paying
 * layout is swapped for the result layout. isTrading, cleared on every finish path, decides
 * whether the back key may leave.
 */
package com.jalsafen.zyt.mf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.mf.mpos.lefu.CalcMacListener;
import com.mf.mpos.lefu.OnlineDataProcessResult;
import com.mf.mpos.lefu.PBOCOnlineData;
import com.mf.mpos.lefu.PBOCOnlineDataProcessListener;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.iso8583.common.TransactionType;
import com.jalsafen.utils.iso8583.MacProvider;
import com.jalsafen.utils.iso8583.ResponseParser;
import com.jalsafen.utils.iso8583.MessagePacker;
import com.jalsafen.utils.model.request.TransRequest;
import com.jalsafen.utils.phone.response.ResponseTransBean;
import com.jalsafen.utils.phone.client.CreditCardPayBackTask;
import com.jalsafen.utils.phone.error.CommException;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.constant.ErrorCategory;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.util.constant.EntryMode;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.ui.common.CCPBInputAmount;
import com.jalsafen.zyt.ui.common.CCPBMain;

import java.io.UnsupportedEncodingException;

/**
 *  MF 设备信用卡交易页面 (CCPB).
 */
public class MFCCPBTrading extends Activity implements View.OnClickListener, MacProvider {

	/** 倒计时计时器. */
	private TradeCountdownTimer countDownTimer;
	/** 交易进行中页面. */
	private RelativeLayout payingLayout;
	/** 交易结果页面. */
	private RelativeLayout resultLayout;
	/** 剩余交易时间. */
	private TextView secondsText;
	/** 成功或者失败提示文本. */
	private TextView resultText;
	/** 上一次的 MAC 值. */
	private String lastMac = null;
	/** 设备返回的 MAC 值. */
	private volatile String macResult = null;
	/**
	 * Set only by the device's error callback and read on each 200 ms poll in computeMac, which
	 * returns null once it is true. Every computeMac call resets it first. It is volatile so the
	 * poll sees the callback's write.
	 */
	private volatile boolean macFailed = false;
	/** 交易状态判断标志位,true表示正在交易,false表示交易结束. */
	private boolean isTrading = true;
	/** 响应码. */
	private String responseCode = "99";

	/**
	 * 初始化界面.
	 */
	private void initViews() {

		// payingLayout is visible while the trade runs. showSuccess and showFailure hide it and
		// show resultLayout instead.
		payingLayout = (RelativeLayout) findViewById(R.id.payback_ing_layout);
		resultLayout = (RelativeLayout) findViewById(R.id.payback_result_layout);
		secondsText = (TextView) findViewById(R.id.second_change);
		resultText = (TextView) findViewById(R.id.transaction_result);

		// Both buttons are handled by onClick below.
		findViewById(R.id.swipe_continue).setOnClickListener(this);
		findViewById(R.id.result_back).setOnClickListener(this);
	}

	/**
	 * 记录请求参数.
	 */
	private void logRequestBean(TransRequest requestTransBean) {
		
		StringBuffer sb = new StringBuffer();

		// 密钥、磁道和密码数据不写入日志
		sb.append("requestTransBean.operatorCode:" + requestTransBean.operatorCode).append("  requestTransBean.macKey : " + "***")
				.append(" requestTransBean.loginKey " + "***").append(" requestTransBean.field5 " + requestTransBean.field5)
				.append(" .idNoForCCPB " + AppContext.sourceBatchNo).append(" .batchNo " + AppContext.batchNo).append(" .creditCardNoField48 " + AppContext.additionalData)
				.append(" .getStoreCode " + AppContext.getStoreCode()).append(" .getTerminalCode " + AppContext.getTerminalCode())
				.append(" .track2Data " + "***").append(" .systemTrackingNumber " + AppContext.traceNo)
				.append(" .amount " + AppContext.amount).append(" .field55 " + AppContext.field55)
				.append(" .panSerial " + AppContext.cardSequenceNumber).append(" .validity " + AppContext.expiryDate)
				.append(" .pinBlock " + "***");
		
		AppLogger.info("====================  transaction data -------> " + sb.toString());
	}
	
	/**
	 * 开始交易.
	 */
	private void startTrading() {

		// When offline, no timer or worker thread is started. isTrading is cleared at once so the
		// back key can leave the failure screen.
		if (AppUtils.isNetworkConnected((Context) this)) {
			// 60000 ms total with a 1000 ms tick. If it reaches onFinish before a handler message
			// cancels it, the timeout failure is shown.
			countDownTimer = new TradeCountdownTimer(60000, 1000);
			countDownTimer.start();
			// Network I/O and the blocking MAC poll must stay off the UI thread. Results come back
			// only through handler.
			new Thread() {
				@Override
				public void run() {
					runTransaction();
				}
			}.start();
		} else {
			isTrading = false;
			showFailure(getString(R.string.network_not_connected));
		}

	}

	/**
	 * 交易失败展示信息.
	 * 
	 * @param tips
	 *            提示语.
	 */
	private void showFailure(String tips) {

		// Cancelling the timer here keeps a later tick or onFinish from overwriting the shown
		// result.
		isTrading = false;
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		payingLayout.setVisibility(View.INVISIBLE);
		resultLayout.setVisibility(View.VISIBLE);

		// A null or empty tip is formatted as "" into the failure template.
		String text = getString(R.string.ccpb_pay_result_failed, TextUtils.isEmpty(tips) ? "" : tips);
		resultText.setText(text);
		resultText.setTextColor(getResources().getColor(R.color.black));
		resultText.setBackgroundResource(R.drawable.check_blank_bg);
	}

	/**
	 * 具体交易.
	 */
	private void runTransaction() {

		try {
		
			UnionPayBean Jtf2Bean = new UnionPayBean();
			
			// The entry mode depends on card type and on whether the PIN block is all F. For
			// example, a magnetic card with "FFFFFFFFFFFFFFFF" gets "022" and no PIN or security
			// info. When cardType matches neither string, only the common fields below are set.
			if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
					Jtf2Bean.setPosEntryModeCode("022");
				} else {
					// 022- 磁条卡不输密码
					// 021- 磁条卡输密码
					Jtf2Bean.setPosEntryModeCode("021");
					Jtf2Bean.setPin(AppContext.pinBlock);
					Jtf2Bean.setSecurityControlInfo("1000000000000000");
				}
			} else if ("IC_CARD".equals(AppContext.cardType)) {

				// The same rule applies to IC cards, giving "052" or "051". Only the PIN-entered
				// case also sets PIN capture code "12".
				if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
					Jtf2Bean.setPosEntryModeCode("052");
				} else {
					// 052- IC卡不输密码
					// 051- IC卡输密码
					Jtf2Bean.setPosEntryModeCode("051");
					Jtf2Bean.setPosPinCaptureCode("12");
					Jtf2Bean.setPin(AppContext.pinBlock);
					Jtf2Bean.setSecurityControlInfo("1000000000000000");
				}

				// Expiry, card sequence number and the field55 chip data are sent only for IC
				// cards.
				Jtf2Bean.setDateExpiration(AppContext.expiryDate);
				Jtf2Bean.setCardSequenceNumber(AppContext.cardSequenceNumber);
				Jtf2Bean.setICSystemRelated(AppContext.field55);
				Jtf2Bean.setNetMngInfoCode("000");
				Jtf2Bean.setTerminalAbility("5");
				Jtf2Bean.setCardConditionCode("0");
			}

			// These fields are set for every card type.
			Jtf2Bean.setAmount(AppContext.amount);
			Jtf2Bean.setSystemsTraceAuditNumber(AppContext.traceNo);
			Jtf2Bean.setPosConditionCode("00");
			Jtf2Bean.setTrack2(AppContext.track2);

			Jtf2Bean.setCardAcceptorTerminalId(AppContext.getTerminalCode());

			Jtf2Bean.setCardAcceptorId(AppContext.getStoreCode());
			Jtf2Bean.setAdditionalData48(AppContext.additionalData);

			Jtf2Bean.setCurrencyCode("156");
			Jtf2Bean.setProcessCode("003000");
			Jtf2Bean.setMsgTypeCode("22");

			Jtf2Bean.setBatchNo(AppContext.batchNo);
			// The source batch number is added only when AppContext flags that one exists.
			if (AppContext.hasSourceBatchNo) {
				Jtf2Bean.setSourceBatchNo(AppContext.sourceBatchNo);
			}

			Iso8583Message message = new Iso8583Message();
			message.setUnionPayBean(Jtf2Bean);
			message.setTransactionType(TransactionType.CREDIT_CARD_PAY);
			
			// Because this activity is the MacProvider, any MAC the packer requests comes from
			// computeMac. That can block this thread for about 20 s.
			byte[] msg = MessagePacker.pack(message, this);
			
			TransRequest requestTransBean = new TransRequest();
			
			requestTransBean.field5 = AppContext.getField5();
			requestTransBean.key = AppContext.getLoginKey();
			requestTransBean.macKey = AppContext.getMacKey();
			requestTransBean.operatorCode = AppContext.getOperatorCode();

			// The hex string is built but only the message length reaches the log.
			logHexData(msg, 1);
			requestTransBean.setMsg8583(msg);
			logRequestBean(requestTransBean);

			CreditCardPayBackTask queryTransferTask = new CreditCardPayBackTask();
			// Blocks until the task returns. Its tag classifies the exchange, not the host's
			// answer.
			ResponseTransBean transferQueryResultBean = queryTransferTask.execute(requestTransBean);

			// Tag "00" means a reply arrived. Only then is it parsed and its response code judged.
			if ("00".equals(transferQueryResultBean.tag)) {

				logHexData(transferQueryResultBean.isoMessage, 2);
				AppLogger.info("++++++++++++++++++ MFCCPBTrading  ------->   PosMessageDecoder.decoding ");
				UnionPayBean transBean = ResponseParser.parse(transferQueryResultBean.isoMessage, this);

				// Stored so processOnlineData can pass the host's code to the card. On the success
				// path it is "00".
				responseCode = transBean.getResponseCode();

				// "00" reports success. "A0" restarts device initialisation. Any other code is
				// turned into CCPB error text by errorMessages.
				if ("00".equals(transBean.getResponseCode())) {
					HandlerUtil.sendEmptyMessage(handler, 0);
				} else if ("A0".equals(transBean.getResponseCode())) {
					// 跳转初始化页面
					startActivity(new Intent(MFCCPBTrading.this, com.jalsafen.zyt.mf.InitializationMf.class));
					finish();
				} else {
					// 根据响应码取错误提示.
					String errorMsg = AppContext.errorMessages.getMessage(transBean.getResponseCode(), ErrorCategory.CCPB);
					HandlerUtil.sendMessage(handler, -1, errorMsg);
				}

			} else if ("01".equals(transferQueryResultBean.tag) || "02".equals(transferQueryResultBean.tag)) {
				// MAC 计算失败
				HandlerUtil.sendMessage(handler, -1, getString(R.string.error_phone_mac));
			} else if ("10".equals(transferQueryResultBean.tag)) {
				HandlerUtil.sendMessage(handler, -1, getString(R.string.error_trade_time_out));
			}  else if ("08".equals(transferQueryResultBean.tag)) {
				// Tag "08" leads to the same initialisation screen as response code "A0".
				Intent intent = new Intent(MFCCPBTrading.this, InitializationMf.class);
				startActivity(intent);
				finish();
			} else {
				// Any unlisted tag gets the same timeout text as tag "10".
				HandlerUtil.sendMessage(handler, -1, getString(R.string.error_trade_time_out));
			}

		} catch (CommException e) {
			// A communication failure maps to code -2, shown as a network timeout.
			AppLogger.error("Trading failed-2", e);
			HandlerUtil.sendEmptyMessage(handler, -2);

		} catch (MacException e) {
			AppLogger.error("Trading failed-2", e);
			// errorType 1 maps to -6, the phone-MAC message. Any other type maps to -7, the
			// 8583-MAC message.
			if (1 == e.errorType) {
				HandlerUtil.sendEmptyMessage(handler, -6);
			} else {
				HandlerUtil.sendEmptyMessage(handler, -7);
			}

		} catch (Exception e) {
			AppLogger.error("Trading failed-2", e);
			HandlerUtil.sendMessage(handler, -1, getString(R.string.error_other_code));
		}

	}

	/**
	 * 用于处理 IC卡.
	 */
	private void handleIcCard() {

		// Handling continues for chip cards only. It is reached only from message 0, after an
		// approved reply.
		if ("IC_CARD".equals(AppContext.cardType)) {
			processOnlineData();
		}
	}

	/**
	 * IC卡联机数据处理.
	 */
	private void processOnlineData() {

		new Thread() {
			public void run() {
				try {

					PBOCOnlineData onlineData = new PBOCOnlineData();
					onlineData.setAuthRespCode(responseCode);

					// The success callback only logs. An error sends -101, and because showSuccess
					// has already run, the failure screen then replaces the success screen.
					AppContext.mfController.MfonlineDataProcess(onlineData, new PBOCOnlineDataProcessListener() {

						@Override
						public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {
							Log.i("121212", "onPBOCOnlineDataProcess");
						}

						@Override
						public void onError(int errorCode, String errorMessage) {
							HandlerUtil.sendMessage(handler, -101, getString(R.string.error_call_dev, ":E58#") + errorCode + getString(R.string.error_conform_order));
						}
					});
				} catch (Exception e) {
					// E59 marks an exception thrown by the call itself, while E58 in the callback
					// carries the device's error code.
					HandlerUtil.sendMessage(handler, -101, getString(R.string.error_call_dev, ":E59#") + getString(R.string.error_conform_order));
					AppLogger.error("onlineDataProcess error:", e);
				}
			};
		}.start();
	}

	/**
	 * 用于处理页面显示,说明交易成功.
	 */
	private void showSuccess() {

		isTrading = false;
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		payingLayout.setVisibility(View.INVISIBLE);
		resultLayout.setVisibility(View.VISIBLE);

		resultText.setText(R.string.ccpb_pay_result_ok);
		resultText.setTextColor(getResources().getColor(R.color.login_orange));
		resultText.setBackgroundResource(R.drawable.traded_success_bg);
	}

	// MF 计算 MAC
	@Override
	public String computeMac(String macXORSource) {

		// The device input is the hex source plus 16 zero hex digits, converted to bytes. A
		// 16-digit source becomes 32 digits, which is 16 bytes.
		macFailed = false;
		// 米福设备MAC值是16进制的需转成文本
		AppContext.mfController.MfcalculateMac(AppUtils.hexToBytes(macXORSource + "0000000000000000"), new CalcMacListener() {

			@Override
			public void onError(int errorCode, String errorMessage) {
				macFailed = true;
			}

			@Override
			public void onCalcMacSucc(byte[] macValue) {
				try {
					// Decoding as ASCII yields a string that can be compared with lastMac and
					// returned as is.
					macResult = new String(macValue, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
					// 异常不处理
				}
			}

		});

		// Logged before waiting, so this may still be the previous call's MAC.
		AppLogger.info("++++++++++++++++++ MFCCPBTrading  oldMac -----> " + macResult);

		// 轮询等待设备回调返回新的 MAC 值
		int i = 0;
		// Waits in 200 ms steps for the device callback, at most 101 counted steps, so about 20.2
		// s. A result equal to the last accepted MAC is not taken as new. If nothing new arrives
		// in time, an IllegalStateException is thrown.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				// The failure check comes first. It returns null without touching lastMac.
				if (macFailed) {
					return null;
				}
				// macResult is not cleared at the start of a call. A value equal to lastMac is
				// treated as the previous MAC and the poll keeps waiting.
				if (macResult != null && !macResult.equals(lastMac)) {
					lastMac = macResult;
					break;
				}
				i++;
			} catch (InterruptedException e) {
				// 被中断时不计次数,继续等待
			}
		}
		// i passes 100 only when the loop ended without a break.
		if (i > 100) {
			throw new IllegalStateException("MAC not received from device");
		}

		return lastMac;
	}

	/**
	 * 记录8583 数据的长度, 并返回其十六进制字符串.
	 * 
	 * @param data
	 *            pos8583Buffer 数据.
	 * @param aType
	 *            1=request 字节;2 = response 字节.
	 * 
	 * @return 十六进制字符串.
	 */
	@SuppressLint("DefaultLocale")
	public String logHexData(byte[] data, int aType) {

		String heX = "";

		for (int i = 0; i < data.length; i++) {
			// Masking with 0xFF maps the signed byte to 0..255. Byte -1 becomes "ff", then "FF".
			// Byte 10 becomes "a", padded to "0A".
			String hex = Integer.toHexString(data[i] & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			heX += hex.toUpperCase();
		}

		// 如果是请求8583 log 出来就是1
		// 报文中含磁道、密码等数据, 只记录长度
		if (aType == 1) {
			// Both branches log only data.length. The hex string is only returned.
			AppLogger.info("====================  request 8583  data length : " + data.length);
		} else {
			AppLogger.info("====================   response 8583  data length : " + data.length);
		}

		return heX;
	}

	// 页面点击跳转.
	@Override
	public void onClick(View view) {

		Intent intent;
		// Both buttons reset the device type to MF and finish this screen after starting the next
		// one.
		switch (view.getId()) {
		// 继续刷卡
		case R.id.swipe_continue:
			// Starts a new repayment at the amount input.
			intent = new Intent(MFCCPBTrading.this, CCPBInputAmount.class);
			startActivity(intent);
			AppUtils.setDeviceType(DeviceType.MF);
			finish();
			break;
		case R.id.result_back:
			// Returns to the repayment main screen.
			intent = new Intent(MFCCPBTrading.this, CCPBMain.class);
			startActivity(intent);
			AppUtils.setDeviceType(DeviceType.MF);
			finish();
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The layout and views must exist before startTrading, because showFailure uses them at
		// once when offline.
		setContentView(R.layout.ccpb_transaction_layout);
		initViews();
		startTrading();
	}

	@Override
	protected void onDestroy() {
		// Stops the countdown so onFinish cannot update views after destruction.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		handler = null;
		super.onDestroy();
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// 交易结束
			isTrading = false;
			// Every message code, including unknown ones, clears isTrading and marks the trade
			// finished. It also flags history as updated for the card number kept in
			// additionalData.
			AppContext.tradeFinished = true;
			AppContext.historyUpdatedCardNo = AppContext.additionalData;
			AppContext.historyUpdated = true;

			switch (msg.what) {
			// Code -2 comes from CommException in runTransaction.
			case -2:
				// 显示请求超时
				showFailure(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
				break;
			case 0:
				// 交易成功
				handleIcCard();
				showSuccess();
				break;
			case -1:
				// A failure message without text shows an empty tip.
				String errorMsg1 = msg.obj == null ? "" : (String) msg.obj;
				showFailure(errorMsg1);
				break;
			case -101:
				String errorMsg101 = msg.obj == null ? "" : (String) msg.obj;
				showFailure(errorMsg101);
				break;
			// Codes -6 and -7 come from the MacException branches of runTransaction.
			case -6:
				showFailure(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
				break;
			case -7:
				showFailure(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
				break;
			default:
				break;
			}

		};
	};

	/**
	 * 监听返回键.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean eventConsumed = true;

		// Volume keys keep eventConsumed true, so they are consumed with no action.
		if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
			// 音量大小的调整，暂时没有必要处理
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			// While the trade runs, back only shows a toast. Afterwards it opens UINavi in TOOL
			// entry mode and finishes.
			if (isTrading) {
				AppUtils.showToast(this, getString(R.string.trading));
			} else {
				Intent intent = new Intent(MFCCPBTrading.this, UINavi.class);
				AppContext.entryMode = EntryMode.TOOL;
				startActivity(intent);
				finish();

			}

		} else {
			eventConsumed = super.onKeyDown(keyCode, event);
		}

		return eventConsumed;
	}

	/**
	 * 交易倒计时.
	 */
	class TradeCountdownTimer extends CountDownTimer {

		public TradeCountdownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Shows "0" because the last tick may have shown 1. Then it reports a timeout through
			// showFailure.
			secondsText.setText("0");
			if (countDownTimer != null) {
				countDownTimer.cancel();
			}
			showFailure(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division rounds down, so 59999 ms shows 59.
			long sec = millisUntilFinished / 1000;
			secondsText.setText(sec + "");
		}
	}

}
