/*
 * Runs a purchase-void (undo) transaction through the ME11 card reader and shows its result on one
 * screen. onCreate binds the views and calls startTrade, which checks network and device, starts a
 * 60-second countdown and sends the request on a background thread. sendUndoRequest builds the ISO
 * 8583 message from card and trace data held in AppContext and packs it, passing this activity as
 * the MacProvider so getMac can supply the MAC. It sends the message through TransTask and parses
 * the reply. Every outcome is posted as an integer code to the handler, which stops the timer,
 * clears isTrading and redraws the screen; isTrading also decides whether Back may leave.
 */
package com.jalsafen.zyt.ui.me11;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lefu8.jtf.R;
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
import com.jalsafen.zyt.util.constant.ErrorCategory;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.ui.common.OrderScreen;

public class ME11UndoTrading extends Activity implements View.OnClickListener, MacProvider {
	private ImageView resultImage;
	private TextView titleView, secondLabel;
	private TextView countDownView, secondsView, failLabel,failReason;
	private TradeCountDown timer;
	private Button continueButton;
	private RelativeLayout layout;
	/**
	 * Starts true so Back is refused until an outcome arrives; the handler, the timeout and both
	 * pre-check failures in startTrade set it false.
	 */
	private boolean isTrading = true;
	/**
	 * Volatile because the reader's MAC callback writes it on another thread while getMac's
	 * polling loop reads it.
	 */
	private volatile String newMacValue = null;
	/**
	 * The MAC returned by the previous getMac call; a polled value counts as new only when it
	 * differs from this.
	 */
	private String macValue=null;
	private String responseCode;

	/**
	 * Created on the main thread, so handleMessage touches views safely even though codes are
	 * posted from the worker thread. Each message first ends trading and cancels the countdown.
	 * Only -100 and 100 set AppContext.tradeFinished; -101 shows the same kind of text message
	 * without setting it.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			isTrading = false;
			if (timer != null) {
				timer.cancel();
			}
			switch (msg.what) {
			case -700://mac校验不一致
				showError(getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));
				break;
			case -600:// 读卡器MAC异常
				showError(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));
				break;
			case -200:// 通信异常
				showError(getString(R.string.error_operator_timeout,
						getString(R.string.error_net)));
				break;
			case -101:
				String errorMsg1 = msg.obj == null ? "" : (String) msg.obj;
				showError(errorMsg1);
				break;
			case -100:// 交易失败
				AppContext.tradeFinished = true;
				String errorMsg = msg.obj == null ? "" : (String) msg.obj;
				showError(errorMsg);
				break;
			case 100:
				AppContext.tradeFinished = true;// 撤销成功
				showSuccess();
				break;
			}
		}
	};
	/**
	 * Network is checked before the device; if either check fails an error is shown at once and no
	 * timer or thread is started.
	 */
	private void startTrade() {
		if (AppUtils.isNetworkConnected(this)) {
			if (AppContext.deviceConnected) {				
				timer = new TradeCountDown(60000, 1000);
				timer.start();
				isTrading = true;
				new Thread() {
					public void run() {
						try {
							sendUndoRequest();//消费撤销
						} catch (Exception e) {
							// Catches exceptions from building the bean, which happens before
							// sendUndoRequest's own try block.
							HandlerUtil.sendMessage(handler, -100,":T54");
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
	private void sendUndoRequest() {
		// 组织8583
		Iso8583Message message8583 = new Iso8583Message();
		UnionPayBean bean = new UnionPayBean();
		message8583.setTransactionType(TransactionType.PURCHASE_VOID);
		bean.setProcessCode("200000");
		bean.setAmount(AppContext.amount);
		bean.setSystemsTraceAuditNumber(AppContext.traceNo);

		// An all-F pin block is treated as no PIN entered, and this picks the entry mode. For
		// example, an IC card with a PIN gets entry mode "051", PIN capture code "12", the pin
		// block and security info; without a PIN it gets only "052". Any other cardType sets no
		// entry mode.
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {// 刷卡(磁条卡)

			if (!"FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {// 输入密码
				bean.setPosEntryModeCode("021");
				bean.setPin(AppContext.pinBlock);
				bean.setSecurityControlInfo("2000000000000000");
			} else {// 未输入密码
				bean.setPosEntryModeCode("022");
			}
		} else if ("IC_CARD".equals(AppContext.cardType)) {// 插卡(IC卡)
			if (!"FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {// 输入密码
				bean.setPosEntryModeCode("051");
				bean.setPosPinCaptureCode("12");
				bean.setPin(AppContext.pinBlock);
				bean.setSecurityControlInfo("2000000000000000");
			} else {// 未输入密码
				bean.setPosEntryModeCode("052");
			}
				// Only IC cards add PAN, expiry, card sequence number and the chip condition
				// fields; both card types send track 2.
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
		bean.setCardAcceptorId(AppContext.getMerchantCode());
		bean.setCurrencyCode("156");
		bean.setMsgTypeCode("23");
		bean.setBatchNo(AppContext.batchNo);
		bean.setSourceBatchNo(AppContext.sourceBatchNo);
		bean.setSourcePosRequestId(AppContext.sourcePosRequestId);
		message8583.setBean(bean);

		try {
			// Packing may call getMac on this worker thread, blocking it for up to about 20 s; a
			// MacException from there is handled by the catch below.
			byte[] iso8583 = MessagePacker.pack(message8583, this);
			TransRequest request = new TransRequest();
			request.terminalSerial = AppContext.getTerminalSerial();
			request.operatorId = AppContext.getOperatorId();
			request.deviceSn = AppContext.getDeviceSn();
			request.merchantId = AppContext.getMerchantId();
			request.key = AppContext.getLoginKey();
			request.setMsg8583(iso8583);
			ResponseTransBean response = new TransTask().execute(request);

			// 判断响应码
			String resultCode = response.tag;
			// Two levels are checked: the transport tag first, then the ISO response code. For
			// example, tag "00" with any response code other than "00" posts -100 with the text
			// that errorMessages gives for that code.
			if ("00".equals(resultCode)) {
				// 解析返回的8583数据
				responseCode = ResponseParser.parse(
						response.isoMessage, this).getResponseCode();
				if ("00".equals(responseCode)) {// 撤销成功
					HandlerUtil.sendMessage(handler, 100);
				} else {// 交易失败
					String errMsg = AppContext.errorMessages.describe(
							responseCode, ErrorCategory.TRANS);
					HandlerUtil.sendMessage(handler, -100, errMsg);
				}
			} else if ("01".equals(resultCode)|| "02".equals(resultCode)) {// 终端到POS中心交易失败：set msg为MAC校验异常
				HandlerUtil.sendMessage(handler, -100,getString(R.string.error_phone_mac));
			} else {// 终端到POS中心交易失败：其他错误
				AppLogger.error("UndoTrading-641");
				HandlerUtil.sendMessage(handler, -100,getString(R.string.error_other_code));
			}

		} catch (CommException e) {
			HandlerUtil.sendMessage(handler, -200);// 通信异常
		} catch (MacException e) {
			// Code 1 is what getMac throws after its polling times out, so it maps to the reader
			// MAC error (-600); any other code maps to -700.
			if (1 == e.code) {
				HandlerUtil.sendMessage(handler, -600);// 手机或终端MAC异常
			} else {
				HandlerUtil.sendMessage(handler, -700);// 8583返回mac校验不一致
			}

		} catch (Exception e) {
			AppLogger.error("UndoTrading-23",e);
			HandlerUtil.sendMessage(handler, -100,getString(R.string.error_other_code));
		}

	}

	/**
	 * Used both by the handler and by the countdown timeout; it hides the countdown and shows the
	 * reason and the continue button.
	 */
	private void showError(String msg) {
		layout.setBackgroundResource(R.drawable.check_blank_bg);
		countDownView.setVisibility(View.GONE);
		secondsView.setVisibility(View.GONE);
		secondLabel.setVisibility(View.GONE);
		continueButton.setVisibility(View.VISIBLE);
		resultImage.setVisibility(View.VISIBLE);
		titleView.setText(getString(R.string.transaction_error));
		failLabel.setVisibility(View.VISIBLE);
		failReason.setVisibility(View.VISIBLE);
		resultImage.setImageResource((R.drawable.wrong));
		failReason.setText(msg);
		
	}

	private void showSuccess() {
		layout.setBackgroundResource(R.drawable.traded_success_bg);
		titleView.setText(getString(R.string.repeal_succecss));
		titleView.setTextColor(Color.rgb(255, 108, 0));
		resultImage.setVisibility(View.VISIBLE);
		resultImage.setImageResource(R.drawable.success);
		countDownView.setVisibility(View.GONE);
		secondsView.setVisibility(View.GONE);
		secondLabel.setVisibility(View.GONE);
		failLabel.setVisibility(View.GONE);
		failReason.setVisibility(View.GONE);
		continueButton.setVisibility(View.VISIBLE);
	}

	private void bindViews() {
		layout = (RelativeLayout) findViewById(R.id.content);
		titleView = (TextView) findViewById(R.id.title);
		resultImage = (ImageView) findViewById(R.id.transaction_result);
		countDownView = (TextView) findViewById(R.id.count_down);
		secondsView = (TextView) findViewById(R.id.second);
		secondLabel = (TextView) findViewById(R.id.secondLabel);
		continueButton = (Button) findViewById(R.id.swipe_continue);
		failLabel = (TextView) findViewById(R.id.fail_label);
		failReason = (TextView) findViewById(R.id.fail_reason);
		continueButton.setOnClickListener(this);
	}

	@Override
	public String getMac(String pData) {
		// The reader computes the MAC asynchronously. On failure the callback only logs, so the
		// loop below keeps waiting until it times out.
		AppContext.me11Controller.adGetMAC(pData, new GetMACListener() {
			
			@Override
			public void result(String mac, int errCode) {
				
				if (errCode==0) {
					newMacValue=mac;
					AppLogger.info("get mac:"+newMacValue);
				} else {
					AppLogger.info("计算mac失败:"+AppContext.errorMessages.describe(errCode, ErrorCategory.NL));
					
				}
			}

		});
		
		// Polls every 200 ms for up to 101 rounds, about 20.2 s. A MAC counts as new only if it
		// differs from the last one returned, so the same MAC twice in a row is not detected. On
		// timeout, MacException(1) is thrown.
		int i=0;
		while(i<=100){
			try {
				Thread.sleep(200);
				AppLogger.info("sleep oldMac"+newMacValue+",mac:"+macValue);
				if (null!=newMacValue&&!newMacValue.equals(macValue)) {
					macValue=newMacValue;
					break;
			
				}
				i++;
			} catch (InterruptedException e) {
			}	
		}
		
		// i passes 100 only when all rounds ran without the break, so a found MAC never reaches
		// the throw.
		if (i > 100) {
			throw new MacException(1);
		}
		AppLogger.info("generate mac: " + macValue);
		return macValue;

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.swipe_continue:
			// Continue always goes to the order screen and closes this one.
			startActivity(new Intent(this, OrderScreen.class));
			finish();
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_layout);
		bindViews();
		startTrade();

	}

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}

	/**
	 * The volume keys are consumed and do nothing. Key code 4 is Back: while trading it shows a
	 * message and stays, otherwise it opens UINavi. Other keys use the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			break;
		default:
			if (4 == keyCode) {
				if (isTrading) {
					AppUtils.showMessage(this, getString(R.string.trading));
				} else {
					startActivity(new Intent(this, UINavi.class));
					finish();
				}
			} else {
				flag = super.onKeyDown(keyCode, event);
			}

			break;
		}
		return flag;
	}

	class TradeCountDown extends CountDownTimer {
		/**
		 * @see android.os.CountDownTimer#CountDownTimer(long, long)
		 */

		public TradeCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		/**
		 * Fires after 60 s without a result. The request thread is not stopped, so a result posted
		 * later still reaches the handler and redraws the screen.
		 */
		public void onFinish() {
			if (timer != null) {
				timer.cancel();
			}
			isTrading = false;
			showError(getString(R.string.error_operator_timeout,
					getString(R.string.error_net)));
		}

		public void onTick(long millisUntilFinished) {
			// Integer division truncates; for example, 59,999 ms left shows 59.
			long seconds = millisUntilFinished / 1000;
			secondsView.setText(new StringBuilder(String.valueOf(seconds))
					.toString());
		}

	}

}
