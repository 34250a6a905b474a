/*
 * Runs a card balance query on the Qpos reader and shows the result. onCreate shows the progress
 * layout and calls startQuery, which checks the network and device, starts a 60-second countdown
 * and runs runQuery on a worker thread. runQuery builds and sends an ISO 8583 balance message,
 * with this activity as the MacProvider, and reports back by posting integer codes to handler. The
 * handler, on the UI thread, swaps in the success or failure layout. The worker thread writes
 * balance and responseCode before posting, and queryInProgress blocks the back key until a result,
 * error or timeout arrives.
 */
package com.jalsafen.zyt.qpos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landicorp.a.a.a.a.c;
import com.landicorp.a.a.a.b_2;
import com.landicorp.b.a.e;
import com.lefu8.jtf.R;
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

public class QPBalanceQuery extends Activity implements OnClickListener, MacProvider {

	private Button backButton;
	private RelativeLayout balanceProgressLayout;
	private RelativeLayout balanceResultLayout;
	private TextView countdownText;
	private TextView resultText;
	private BalanceCountdownTimer timer;
	private String balance;
	private String responseCode;
	private volatile String receivedMac = null;
	private String mac = null;
	private boolean queryInProgress = true;
	private volatile boolean macFailed = false;

	private String formatBalance(String balance) {
		String balance1 = balance.substring(balance.length() - 12, balance.length());
		AppLogger.info("balance1=" + balance1);
		double balance2 = Double.parseDouble(balance1) / 100;
		return("\uffe5" + String.format("%.2f", balance2));
	}
	/**
	 * Must run again after every setContentView, because the fields would otherwise still point at
	 * views of the previous layout.
	 */
	private void bindViews() {
		balanceProgressLayout = (RelativeLayout)findViewById(R.id.balance_ing_layout);
		balanceResultLayout = (RelativeLayout)findViewById(R.id.balance_result_layout);
		countdownText = (TextView)findViewById(R.id.second_change);
		resultText = (TextView)findViewById(R.id.transaction_result);
		backButton = (Button)findViewById(R.id.result_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(QPBalanceQuery.this, UINavi.class);
				AppContext.entryMode = EntryMode.TOOL;
				startActivity(intent);
				QPBalanceQuery.this.finish();
			}
		});
	}

	private void startQuery() {
		// 看下是否有网络
		if(AppUtils.isNetworkConnected(this)) {
			if(AppUtils.isDeviceConnected(DeviceType.Qpos)) {
				// 60000 ms total with a 1000 ms tick; onFinish shows a timeout failure if no
				// result cancels the timer first.
				timer = new BalanceCountdownTimer(60000, 1000);
				timer.start();

				queryInProgress = true;

				// Catches anything thrown outside runQuery's own try block, such as while the
				// message is being filled in, and reports it as error E27.
				new Thread() {
					public void run() {
						try {
							runQuery();
						} catch(Exception e) {
							HandlerUtil.sendMessage(handler, -1, ":E27");
						}
					}
				}.start();
			} else {
				queryInProgress = false;
				showFailure(getString(R.string.device_out));
			}
		}else{
			queryInProgress = false;
			showFailure(getString(R.string.network_not_connected));
		}
	}
	/**
	 * timer is always non-null here, because -1 messages come only from the worker thread started
	 * after the timer is created.
	 */
	private void onQueryError(String msg) {
		queryInProgress = false;
		timer.cancel();

		// 如果是IC卡则冲正返回应答
		if("IC_CARD".equals(AppContext.cardType)){
			undoTrade();
		}
		showFailure(msg);
	}
	private void onQuerySuccess() {
		queryInProgress = false;
		timer.cancel();

		// 如果是IC卡则冲正返回应答
		if("IC_CARD".equals(AppContext.cardType)){
			undoTrade();
		}
		showSuccess();
	}
	private void showFailure(String msg) {
		if(timer != null) {
			timer.cancel();
		}
		// Re-inflates the progress layout because showSuccess or an earlier failure may have
		// replaced it, then shows only its result part.
		this.setContentView(R.layout.balance_query);
		bindViews();
		this.balanceProgressLayout.setVisibility(View.INVISIBLE);
		this.balanceResultLayout.setVisibility(View.VISIBLE);
		String toString = this.getResources().getString(R.string.balance_failed, msg);
		this.resultText.setText(toString );
		this.resultText.setTextColor(this.getResources().getColor(R.color.black));
	}

	/**
	 * Runs on its own thread and sends the bytes of responseCode to the device. Neither the
	 * device's error callback nor a thrown exception leads to a second undo: both post -101, which
	 * goes straight to showFailure.
	 */
	private void undoTrade(){
		new Thread(){
			@Override
			public void run() {
				try{
					c request = new c();
					request.a(AppUtils.hexToBytes(responseCode));
					AppLogger.info("undo trading, responseCode:" + responseCode);

					AppContext.qposService.a(request, new b_2() {
						@Override
						public void a(com.landicorp.a.a.a.a.b_2 response) {
							// do nothing
						}

						@Override
						public void a(int errorCode, String message) {
							HandlerUtil.sendMessage(handler, -101, getString(R.string.error_call_dev, ":E30#") + errorCode);
						}

					});
				}catch(Exception e){
					HandlerUtil.sendMessage(handler, -101, getString(R.string.error_call_dev, ":E31"));
				}
			}
		}.start();
	}

	private void showSuccess() {
		this.setContentView(R.layout.balance_query_result);
		((TextView) findViewById(R.id.main_head_title)).setText(this.getString(R.string.yecx_result_title));
		((TextView)findViewById(R.id.balance)).setText(balance);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		((TextView)findViewById(R.id.balance_time)).setText(sdf.format(new Date()));
		((TextView)findViewById(R.id.balance_cardno)).setText(AppContext.cardNo);

		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.balance_return).setOnClickListener(this);
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Any message ends the query, so the back key works again whatever the outcome.
			queryInProgress = false;
			switch(msg.what) {
			// -101 comes from undoTrade and skips onQueryError, so it cannot start another undo.
			case -101:
				String message = msg.obj == null ? "" : (String) msg.obj;
				showFailure(message);
				break;
			case -1:
				String truh = msg.obj == null ? "" : (String) msg.obj;
				onQueryError(truh);
				break;
			case 0:
				onQuerySuccess();
				break;
			case -2:
				showFailure(QPBalanceQuery.this.getString(R.string.balance_out));
				break;
			case -6:
				showFailure(QPBalanceQuery.this.getString(R.string.error_trade, QPBalanceQuery.this.getString(R.string.error_phone_mac)));
				break;
			case -7:
				showFailure(QPBalanceQuery.this.getString(R.string.error_trade, QPBalanceQuery.this.getString(R.string.error_msg_8583_mac)));
				break;
			}
		};
	};

	/**
	 * Sends data followed by 16 zeros to the device and then polls every 200 ms, at most 101
	 * counted sleeps (about 20 seconds). The loop returns null as soon as the error callback sets
	 * macFailed. receivedMac is not cleared between calls, so a value counts as new only when it
	 * differs from the mac returned last time. If no new value arrives in time, the previous mac
	 * is returned, which is null on the first call.
	 */
	@Override
	public String generateMac(String data) {
		macFailed = false;
		AppContext.qposService.a(AppUtils.toBytes(data+"0000000000000000"), new e.l() {
			@Override
			public void a(byte[] mac1) {
				try {
					// Called on the device's callback thread; receivedMac is volatile so the
					// polling loop below sees the write.
					receivedMac = new String(mac1, "US-ASCII");
				} catch (UnsupportedEncodingException e) {

				}
				AppLogger.info("get mac:" + receivedMac);
			}

			@Override
			public void a(int arg0, String arg1) {
				AppLogger.info("计算mac失败:"+arg0+","+arg1);
				macFailed = true;
			}
		});
		// an interrupted sleep is retried without counting as an attempt
		for(int i=0;i<=100;){
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				continue;
			}
			AppLogger.info("sleep oldMac"+receivedMac+",mac:"+mac);
			if(macFailed){
				return null;
			}
			if(receivedMac!=null && !receivedMac.equals(mac)){
				mac=receivedMac;
				break;
			}
			i++;
		}
		AppLogger.info("generate mac: " + mac);
		return mac;
	}

	/**
	 * Runs on the worker thread and ends every path by posting exactly one handler code: 0 on
	 * success, -1 with a message on a declined or failed reply, -2 on CommException, and -6 or -7
	 * on MacException.
	 */
	public void runQuery() {
		// 1.组装8583报文
		UnionPayBean msg8583 = new UnionPayBean();
		// A pinBlock of "FFFFFFFFFFFFFFFF" selects entry mode 022 or 052 and sends no PIN. Any
		// other value sends the PIN with security info and mode 021 or 051. Card types other than
		// these two get no entry mode at all.
		if("MAGNETIC_CARD".equals(AppContext.cardType)){
			if("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)){
				msg8583.setPosEntryModeCode("022");
			} else {
				msg8583.setPosEntryModeCode("021");
				msg8583.setPin(AppContext.pinBlock);
				msg8583.setSecurityControlInfo("2000000000000000");
			}
		}else if("IC_CARD".equals(AppContext.cardType)){
			if("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)){
				msg8583.setPosEntryModeCode("052");
			} else {
				msg8583.setPosEntryModeCode("051");
				msg8583.setPosPinCaptureCode("12");
				msg8583.setPin(AppContext.pinBlock);
				msg8583.setSecurityControlInfo("2000000000000000");
			}  
			msg8583.setPan(AppContext.pan);
			msg8583.setDateExpiration(AppContext.expiryDate);
			msg8583.setCardSequenceNumber(AppContext.cardSequenceNumber);
			msg8583.setICSystemRelated(AppContext.field55);
			msg8583.setNetMngInfoCode("000");
			msg8583.setTerminalAbility("5");
			msg8583.setCardConditionCode("0");
		}
		msg8583.setProcessCode("310000");
		msg8583.setSystemsTraceAuditNumber(AppContext.traceNo);
		msg8583.setPosConditionCode("00");
		msg8583.setTrack2(AppContext.track2);
		msg8583.setCardAcceptorTerminalId(AppContext.getTerminalId());
		msg8583.setCardAcceptorId(AppContext.getMerchantId());
		msg8583.setCurrencyCode("156");
		msg8583.setMsgTypeCode("01");
		msg8583.setBatchNo(AppContext.batchNo);
		msg8583.setOperator("01 ");// 操作员号
		Iso8583Message msg = new Iso8583Message();
		msg.setBody(msg8583);
		msg.setTransType(TransactionType.BALANCE);
		try {

			// 2. 组装bodyDatagram
			byte[] msg8583Data = MessagePacker.pack(msg, this);
			TransRequest transBean = new TransRequest();
			transBean.mobile = AppContext.getMobile();
			transBean.deviceId = AppContext.getPhoneId();
			transBean.deviceKey = AppContext.getDeviceKey();
			transBean.sessionId = AppContext.getSessionId();
			transBean.key = AppContext.getLoginKey();
			transBean.setMsg8583(msg8583Data);			
			BalanceSearchTask task = new BalanceSearchTask();
			// 3. 调用通信接口
			ResponseTransBean responseBean = task.execute(transBean);
			if("00".equals(responseBean.tag)){
				// The reply is parsed with this as MacProvider. responseCode is kept in a field
				// because undoTrade reads it later on another thread.
				UnionPayBean responseMsg = ResponseParser.parse(responseBean.isoMessage, this);
				responseCode = responseMsg.getResponseCode();
				if("00".equals(responseCode)){
					balance = this.formatBalance(responseMsg.getAdditionalAmount());
					HandlerUtil.sendMessage(handler, 0);
					return;
				}else{
					String errorMsg = AppContext.errorMessages.getMessage(responseCode, ErrorCategory.BALANCE);
					HandlerUtil.sendMessage(handler, -1, errorMsg);
					return;
				}
			}else if("01".equals(responseBean.tag) || "02".equals(responseBean.tag)){
				HandlerUtil.sendMessage(handler, -1, getString(R.string.error_phone_mac));
				return;
			}else if("10".equals(responseBean.tag)){
				HandlerUtil.sendMessage(handler, -1, getString(R.string.error_trade_time_out));
				return;
			}else{
				HandlerUtil.sendMessage(handler, -1, getString(R.string.error_other_code));
				return;
			}
		} catch (CommException e) {
			HandlerUtil.sendMessage(handler, -2);
		} catch (MacException e) {
			// errorType 1 maps to the phone MAC error (-6); every other type maps to the 8583 MAC
			// error (-7).
			if(1 == e.errorType){
				HandlerUtil.sendMessage(handler, -6);
			}else{
				HandlerUtil.sendMessage(handler, -7);
			}
		} catch (Exception e) {
			HandlerUtil.sendMessage(handler, -1, getString(R.string.error_other_code));
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		// Both buttons do the same as the result-layout back button: return to UINavi in TOOL
		// entry mode and finish.
		case R.id.balance_return:
			Intent intent = new Intent(this, UINavi.class);
			AppContext.entryMode = EntryMode.TOOL;
			startActivity(intent);
			finish();
			break;
		case R.id.main_head_back:
			intent = new Intent(this, UINavi.class);
			AppContext.entryMode = EntryMode.TOOL;
			startActivity(intent);
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.balance_query);
		bindViews();
		startQuery();
	}
	@Override
	protected void onDestroy() {
		if(timer != null) {
			timer.cancel();
		}
		// Clearing the handler drops this activity's reference to it once the screen is destroyed.
		handler = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = true;
		// Volume keys return true without reaching super, so they are consumed here.
		if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
				&& keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
			if (KeyEvent.KEYCODE_BACK == keyCode) {
				// Back is refused while the query runs; afterwards it navigates to UINavi rather
				// than just closing.
				if (queryInProgress) {
					// 交易进行中,不允许退出
					AppUtils.showToast(this, getString(R.string.trading));
				} else {
					Intent intent = new Intent(this, UINavi.class);
					AppContext.entryMode = EntryMode.TOOL;
					startActivity(intent);
					finish();
				}
			} else {
				b = super.onKeyDown(keyCode, event);
			}
		}
		return b;
	}
	class BalanceCountdownTimer extends CountDownTimer {
		public BalanceCountdownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Reached only if no handler message cancelled the timer within 60 seconds. It shows a
			// network timeout; the worker thread itself is not stopped.
			queryInProgress = false;
			countdownText.setText("0");
			if(timer != null) {
				timer.cancel();
			}

			String errorMsg = getString(R.string.error_operator_timeout, getString(R.string.error_net));
			showFailure(errorMsg);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Shows whole seconds left, truncated, e.g. 59400 ms shows 59.
			long leaveTime = millisUntilFinished/1000;
			countdownText.setText(new StringBuilder().append(leaveTime).toString());
		}
	};
}
