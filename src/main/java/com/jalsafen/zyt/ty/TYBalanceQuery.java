/*
 * Runs a bank-card balance inquiry through a TY card reader. On create it checks the network and
 * the device, starts a 60-second countdown and builds an ISO 8583 balance message on a background
 * thread from card data held in AppContext. MessagePacker calls back into calculateMac, which asks
 * the device for a MAC and polls until it answers. The server reply is parsed, and the outcome is
 * posted as a numeric code to the main-thread handler, which stops the timer and switches to a
 * result or failure page. For IC cards the response code is also handed back to the device, and
 * isTrading blocks the back key while the query runs.
 */
package com.jalsafen.zyt.ty;

import android.app.Activity;
import android.content.Context;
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
import com.jalsafen.utils.model.request.TransRequest;
import com.jalsafen.utils.phone.client.BalanceSearchTask;
import com.jalsafen.utils.phone.error.CommException;
import com.jalsafen.utils.phone.response.ResponseTransBean;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.iso8583.MacProvider;
import com.jalsafen.utils.iso8583.MessagePacker;
import com.jalsafen.utils.iso8583.ResponseParser;
import com.jalsafen.utils.iso8583.common.TransactionType;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.util.constant.EntryMode;
import com.jalsafen.zyt.util.constant.ErrorCategory;
import com.jalsafen.zyt.ui.UINavi;
import com.whty.lfmposlib.listener.CalcMacListener;
import com.whty.lfmposlib.listener.PBOCOnlineDataProcessListener;
import com.whty.lfmposlib.util.OnlineDataProcessResult;
import com.whty.lfmposlib.util.PBOCOnlineData;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TYBalanceQuery extends Activity implements View.OnClickListener, MacProvider {
	// 插入卡、刷卡、挥卡、查询中页面布局
	private RelativeLayout ingLayout;
	// 交易结果页面布局
	private RelativeLayout resultLayout;
	// 交易进行倒数秒
	private TextView secondText;
	private QueryTimer timer;
	// 交易结果
	private TextView resultText;
	private Button backButton;
	// 返回码
	private String responseCode = "99", balance;
	/**
	 * Written by the device callback thread and polled by calculateMac; lastMacResult keeps the
	 * MAC returned by the previous call, so a value left over in macResult is not taken as a new
	 * reply.
	 */
	private volatile String macResult = null;
	private String lastMacResult = null;
	private volatile String macError = null;
	// 是否正在交易，正在交易时，activity中不接受任何操作
	private boolean isTrading = false;

	/**
	 * Created with the activity on the main thread, so every posted code is handled there. Each
	 * message clears isTrading and cancels the countdown before the matching page is shown.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			isTrading = false;
			if (timer != null) {
				timer.cancel();
			}
			switch (msg.what) {
			case 0:// 余额查询成功
				showSuccess();
				break;
			case -1:// 错误信息显示
				// Code -1 goes through showError, which for IC cards also calls processOnlineData.
				// Code -101 comes from processOnlineData itself, so it goes straight to
				// showFailure and does not start another device call.
				showError(msg.obj == null ? "" : (String) msg.obj);
				break;
			case -101:// 错误信息显示
				showFailure(msg.obj == null ? "" : (String) msg.obj);
				break;
			case -2:// 余额查询失败
				showFailure(getString(R.string.balance_out));
				break;
			case -6:// mac校验失败
				showFailure(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
				break;
			case -7:// 8583报文mac校验失败
				showFailure(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
				break;
			}
		}

	};

	/** 格式化交易金额，￥0.00格式 */
	private String formatAmount(String oldAmount) {
		StringBuilder newAmount = new StringBuilder();
		newAmount.append("￥");
		// Uses only the last 12 characters and throws if the string is shorter. For example
		// "...000000012345" becomes 12345 / 100 = 123.45, which is shown as "￥123.45".
		String dataAmount = oldAmount.substring(oldAmount.length() - 12, oldAmount.length());
		double dba = Double.parseDouble(dataAmount) / 100.0;
		String strba = String.format("%.2f", dba);
		newAmount.append(strba);
		return newAmount.toString();
	}

	private void initViews() {
		ingLayout = (RelativeLayout) findViewById(R.id.balance_ing_layout);
		resultLayout = (RelativeLayout) findViewById(R.id.balance_result_layout);
		secondText = (TextView) findViewById(R.id.second_change);
		resultText = (TextView) findViewById(R.id.transaction_result);
		backButton = (Button) findViewById(R.id.result_back);
		// Leaving sets entryMode to TOOL before opening UINavi, the same as the other two exits in
		// onClick and onKeyDown.
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(TYBalanceQuery.this, UINavi.class);
				AppContext.entryMode = EntryMode.TOOL;
				startActivity(intent);
				TYBalanceQuery.this.finish();
			}
		});
	}

	private void startQuery() {
		if (AppUtils.isNetworkAvailable((Context) this)) {
			if (AppUtils.isDeviceConnected(DeviceType.TY)) {
				// A 60 s countdown ticking each second. If it finishes first, QueryTimer.onFinish
				// shows a timeout page, but the worker thread is not stopped.
				timer = new QueryTimer(1000 * 60, 1000);
				timer.start();
				isTrading = true;
				new Thread() {
					public void run() {
						try {
							runTransaction();
						} catch (Exception e) {
							// Any exception that escapes runTransaction is reported as E27 through
							// the -1 path.
							HandlerUtil.sendObjectMessage(handler, -1, ":E27");
						}
					}
				}.start();
			} else {
				// Failures found before the thread starts are shown directly: no timer is created
				// and isTrading stays false.
				showFailure(getString(R.string.device_out));
			}
		} else {
			showFailure(getString(R.string.network_not_connected));
		}
	}

	/**
	 * 余额查询渠道，执行失败
	 * 
	 * @param error
	 *            错误信息
	 */
	private void showError(String error) {
		isTrading = false;
		timer.cancel();
		// IC card transactions hand the response code back to the card device. responseCode is
		// still "99" if no response was parsed.
		if ("IC_CARD".equals(AppContext.cardType)) {
			processOnlineData();
		}
		showFailure(error);
	}

	/**
	 * 余额查询成功
	 */
	private void showSuccess() {
		isTrading = false;
		timer.cancel();
		if ("IC_CARD".equals(AppContext.cardType)) {
			processOnlineData();
		}
		showResultPage();
	}

	/**
	 * 余额查询失败，显示失败信息
	 * 
	 * @param error
	 *            错误信息
	 */
	private void showFailure(String error) {
		// The progress layout is inflated again and the views are rebound, because showResultPage
		// may have replaced the content view and the old field references would no longer be on
		// screen.
		setContentView(R.layout.balance_query);
		initViews();
		ingLayout.setVisibility(View.INVISIBLE);
		resultLayout.setVisibility(View.VISIBLE);

		String str = getResources().getString(R.string.balance_failed, error);
		resultText.setText(str);// 交易失败
		resultText.setTextColor(getResources().getColor(R.color.black));
	}

	/**
	 * Runs on its own thread and sends responseCode to the device as the authorization response
	 * code. The success callback does nothing; device errors post -101 with E30# plus the error
	 * number, and exceptions post E31.
	 */
	private void processOnlineData() {
		new Thread() {
			public void run() {
				try {
					PBOCOnlineData pbocOnlineData = new PBOCOnlineData();
					pbocOnlineData.setAuthRespCode(responseCode);
					AppContext.tyMpos.TYMposOnlineDataProcess(pbocOnlineData, new PBOCOnlineDataProcessListener() {
						public void onPBOCOnlineDataProcess(OnlineDataProcessResult results) {
						}

						public void onError(int error, String message) {
							HandlerUtil.sendObjectMessage(handler, -101, getString(R.string.error_call_dev, ":E30#") + error);
						}
					});
				} catch (Exception e) {
					HandlerUtil.sendObjectMessage(handler, -101, getString(R.string.error_call_dev, ":E31"));
				}
			};
		}.start();
	}

	/**
	 * 余额查询渠道，执行成功，显示查询结果
	 */
	private void showResultPage() {
		setContentView(R.layout.balance_query_result);
		((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.yecx_result_title));
		((TextView) findViewById(R.id.balance)).setText(balance);
		// The time shown is the phone's clock when the page opens, not a time taken from the
		// server reply.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		((TextView) findViewById(R.id.balance_time)).setText(format.format(new Date()));
		((TextView) findViewById(R.id.balance_cardno)).setText(AppContext.cardNo);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.balance_return).setOnClickListener(this);
	}

	@Override
	public String calculateMac(String message) {
		// Adds 8 zero bytes (16 hex digits) to the hex message before it is converted to bytes for
		// the device.
		message += "0000000000000000";
		byte[] sourceMac = AppUtils.hexStringToBytes(message);
		// Cleared before each request so an error from an earlier call does not end this wait.
		macError = null;
		AppContext.tyMpos.TYMposCalculateMac(sourceMac, new CalcMacListener() {

			@Override
			public void onError(int errorCode, String errorMessage) {
				macError = errorCode + ":" + errorMessage;
			}

			@Override
			public void onCalcMacSucc(byte[] macBytes) {
				try {
					macResult = new String(macBytes, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}

			}
		});
		// 等待设备返回新的mac结果，被中断时不计入等待次数
		for (int i = 0; i <= 100;) {
			try {
				Thread.sleep(200);
				if (macError != null) {
					break;
				}
				if (macResult != null && !macResult.equals(lastMacResult)) {
					lastMacResult = macResult;
					break;
				}
				i++;
			} catch (InterruptedException e) {
			}

		}
		if (macError != null) {
			// The exception propagates out to whichever caller, MessagePacker or ResponseParser,
			// requested the MAC.
			throw new RuntimeException("calculate mac error " + macError);
		}
		return lastMacResult;
	};

	/**
	 * Runs on the worker thread and reports every outcome only through handler codes. When
	 * pinBlock equals the all-F value, no PIN or security control info is set and the entry mode
	 * ends in 2; otherwise it ends in 1 and the PIN block is sent.
	 */
	public void runTransaction() {
		UnionPayBean unionPayBean = new UnionPayBean();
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
				unionPayBean.setPosPinCaptureCode("12");
				unionPayBean.setPin(AppContext.pinBlock);
				unionPayBean.setSecurityControlInfo("2000000000000000");
			}
			// Only IC cards send the PAN, expiry, sequence number and field 55 data; the magnetic
			// path relies on track 2.
			unionPayBean.setPan(AppContext.pan);
			unionPayBean.setDateExpiration(AppContext.expiryDate);
			unionPayBean.setCardSequenceNumber(AppContext.cardSequenceNumber);
			unionPayBean.setICSystemRelated(AppContext.field55);
			unionPayBean.setNetMngInfoCode("000");
			unionPayBean.setTerminalAbility("5");
			unionPayBean.setCardConditionCode("0");
		}
		unionPayBean.setProcessCode("310000");
		unionPayBean.setSystemsTraceAuditNumber(AppContext.traceNo);
		unionPayBean.setPosConditionCode("00");
		unionPayBean.setTrack2(AppContext.track2);
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalId());
		unionPayBean.setCardAcceptorId(AppContext.getMerchantId());
		unionPayBean.setCurrencyCode("156");
		unionPayBean.setMsgTypeCode("01");
		unionPayBean.setBatchNo(AppContext.batchNo);
		// The operator value is three characters, including the trailing space.
		unionPayBean.setOperator("01 ");
		Iso8583Message iso8583Message = new Iso8583Message();
		iso8583Message.setUnionPayBean(unionPayBean);
		TransactionType transactionType = TransactionType.BALANCE;
		iso8583Message.setTransactionType(transactionType);
		byte[] packet;
		try {
			// Passing this as the MacProvider makes the packer call calculateMac here, which
			// blocks this thread while the device computes the MAC.
			packet = MessagePacker.pack(iso8583Message, this);
			TransRequest request = new TransRequest();
			request.serverAddress = AppContext.getServerAddress();
			request.userId = AppContext.getCustomerNo();
			request.token = AppContext.getToken();
			request.sessionId = AppContext.getSessionId();
			request.key = AppContext.getLoginKey();
			request.setPacket(packet);
			BalanceSearchTask balanceSearchTask = new BalanceSearchTask();
			ResponseTransBean response = balanceSearchTask.execute(request);
			// Tag "00" means the exchange succeeded, so only then is the ISO reply parsed, with
			// this again used for MAC checking. Any other response code is turned into text from
			// errorMessages under the BALANCE category.
			if ("00".equals(response.tag)) {
				UnionPayBean bean = ResponseParser.parse(response.isoMessage, this);
				responseCode = bean.getResponseCode();
				if ("00".equals(responseCode)) {
					balance = formatAmount(bean.getAdditionalAmount());
					HandlerUtil.sendMessage(handler, 0);
				} else {
					String errorMsg = AppContext.errorMessages.getMessage(responseCode, ErrorCategory.BALANCE);
					HandlerUtil.sendObjectMessage(handler, -1, errorMsg);
				}
			} else if ("01".equals(response.tag) || "02".equals(response.tag)) {
				HandlerUtil.sendObjectMessage(handler, -1, getString(R.string.error_phone_mac));
			} else if ("10".equals(response.tag)) {
				HandlerUtil.sendObjectMessage(handler, -1, getString(R.string.error_trade_time_out));
			} else {
				HandlerUtil.sendObjectMessage(handler, -1, getString(R.string.error_other_code));
			}
		} catch (CommException e) {
			HandlerUtil.sendMessage(handler, -2);
		} catch (MacException e) {
			// An errorType of 1 maps to the phone MAC message (-6); any other value maps to the
			// ISO 8583 MAC message (-7).
			if (1 == e.errorType) {
				HandlerUtil.sendMessage(handler, -6);
			} else {
				HandlerUtil.sendMessage(handler, -7);
			}
		} catch (Exception e) {
			HandlerUtil.sendObjectMessage(handler, -1, getString(R.string.error_other_code));
		}
	}

	@Override
	public void onClick(View v) {
		// Both buttons on the result page lead to the same UINavi exit.
		switch (v.getId()) {
		case R.id.main_head_back:
			Intent intent = new Intent(this, UINavi.class);
			AppContext.entryMode = EntryMode.TOOL;
			startActivity(intent);
			finish();
			break;
		case R.id.balance_return:
			Intent intent1 = new Intent(this, UINavi.class);
			AppContext.entryMode = EntryMode.TOOL;
			startActivity(intent1);
			finish();
			break;
		}
	}

	/**
	 * Its callbacks run on the main thread, so they can touch views and share isTrading with the
	 * handler.
	 */
	class QueryTimer extends CountDownTimer {

		public QueryTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			secondText.setText("0");
			isTrading = false;
			if (timer != null) {
				timer.cancel();
			}
			// Shows a timeout page, and clearing isTrading first lets the back key leave even
			// though the worker thread may still post a result later.
			showFailure(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Shows whole seconds remaining; for example 59,999 ms left displays 59.
			long sec = millisUntilFinished / 1000;
			secondText.setText(sec + "");
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.balance_query);
		initViews();
		startQuery();
	}

	protected void onDestroy() {
		// Cancelling here keeps onFinish from calling showFailure on a destroyed activity.
		if (timer != null) {
			timer.cancel();
		}
		handler = null;
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are always consumed. Back is refused with a toast while isTrading is true;
		// otherwise it returns to UINavi.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			return true;
		case KeyEvent.KEYCODE_BACK:
			if (isTrading) {
				AppUtils.showToast(this, getString(R.string.trading));
			} else {
				Intent intent = new Intent(this, UINavi.class);
				AppContext.entryMode = EntryMode.TOOL;
				startActivity(intent);
				finish();
			}
			return true;

		default:
			return super.onKeyDown(keyCode, event);
		}
	}

}
