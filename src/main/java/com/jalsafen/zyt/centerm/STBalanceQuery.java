/*
 * Runs one balance query. startQuery checks the network and reader, starts a 60-second
 * BalanceTimer and runs sendBalanceQuery on a worker thread. That method builds the ISO 8583
 * message from the card data left in AppContext, packs it with this screen passed as MacProvider,
 * sends it, and posts one result code to handler. The handler stops the timer, calls endPboc, and
 * shows either the balance or a failure text. tradingInProgress decides whether Back is refused or
 * leads to the tools menu.
 */
package com.jalsafen.zyt.centerm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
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
import com.jalsafen.utils.model.request.TransRequest;
import com.jalsafen.utils.phone.client.BalanceSearchTask;
import com.jalsafen.utils.phone.error.CommException;
import com.jalsafen.utils.phone.response.ResponseTransBean;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.util.constant.EntryMode;
import com.jalsafen.zyt.util.constant.ErrorCategory;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 余额查询(C821): sends the balance query for the card read by STSwipAndPIN and shows the balance.
 */
public class STBalanceQuery extends Activity implements View.OnClickListener, MacProvider {

	private RelativeLayout ingLayout;
	private RelativeLayout resultLayout;
	private TextView countdownText;
	private TextView resultText;
	private BalanceTimer timer;
	/**
	 * Formatted text, written on the worker thread before it posts 0 and read by showResult on the
	 * UI thread.
	 */
	private String balance;
	/**
	 * The last MAC accepted by generateMac; it stays null until the first one arrives, and a
	 * callback value equal to it is not taken as new.
	 */
	private String currentMac = null;
	/**
	 * Written in the reader callback and read by the polling loop in generateMac.
	 */
	private volatile String pendingMac = null;
	/**
	 * Reset at the start of each generateMac call and set by the error callback.
	 */
	private volatile boolean macFailed = false;
	/**
	 * Starts true so Back is refused from the start; any handler message clears it, and so does
	 * showFailure, including on timeout.
	 */
	private boolean tradingInProgress = true;

	/**
	 * Codes: 0 success, -1 failure with message text in obj, -2 communication error, -6/-7
	 * MacException by type. Every message clears tradingInProgress so Back can leave the screen.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			tradingInProgress = false;
			if (timer != null) {
				timer.cancel();
			}
			// endPboc runs for every result, failures included, and does nothing unless the card
			// type is IC_CARD.
			endPboc();
			switch (message.what) {
			case 0:
				showResult();
				break;
			case -1:
				showFailure(message.obj == null ? "" : (String) message.obj);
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
	 * IC卡交易结束时通知设备
	 */
	private void endPboc() {
		if ("IC_CARD".equals(AppContext.cardType)) {
			AppContext.c821Controller.a(0, new com.centerm.c.b_2() {
			});
		}
	}

	/**
	 * 取最后12位（单位为分），并转换成人民币格式, e.g. "...000000012345" gives "￥123.45".
	 */
	private String formatBalance(String b) {
		// Only the last 12 characters are parsed, so any prefix in the field is dropped, and a
		// value shorter than 12 characters throws, which the generic catch in sendBalanceQuery
		// turns into error_other_code. Example: a 20-character value ending in 000000010000 gives
		// 10000 fen, shown as ￥100.00.
		double fen = Double.parseDouble(b.substring(b.length() - 12));
		return "￥" + String.format("%.2f", fen / 100);
	}

	private void initViews() {
		ingLayout = (RelativeLayout) findViewById(R.id.balance_ing_layout);
		resultLayout = (RelativeLayout) findViewById(R.id.balance_result_layout);
		countdownText = (TextView) findViewById(R.id.second_change);
		resultText = (TextView) findViewById(R.id.transaction_result);
		findViewById(R.id.result_back).setOnClickListener(this);
	}

	private void startQuery() {
		// Either check can fail before any timer or thread starts; showFailure then clears
		// tradingInProgress itself, so Back works.
		if (!AppUtils.isNetworkConnected(this)) {
			showFailure(getString(R.string.network_not_connected));
			return;
		}
		if (!AppUtils.isDeviceConnected(DeviceType.C821)) {
			showFailure(getString(R.string.device_out));
			return;
		}
		// 60 s overall limit with a tick every second for the countdown text.
		timer = new BalanceTimer(60000, 1000);
		timer.start();
		// The request waits for its reply, and generateMac sleeps in a loop, so both run here
		// rather than on the UI thread.
		new Thread() {
			public void run() {
				try {
					sendBalanceQuery();
				} catch (Exception e) {
					HandlerUtil.sendMessage(handler, -1, getString(R.string.error_call_dev, ":D28"));
				}
			}
		}.start();
	}

	private void showFailure(String errorMsg) {
		tradingInProgress = false;
		ingLayout.setVisibility(View.INVISIBLE);
		resultLayout.setVisibility(View.VISIBLE);
		resultText.setText(getString(R.string.balance_failed, errorMsg));
		resultText.setTextColor(getResources().getColor(R.color.black));
	}

	private void showResult() {
		// The result layout replaces the whole content view, so the countdown and failure views
		// from initViews leave the screen, and the new layout's back and return buttons are wired
		// here.
		setContentView(R.layout.balance_query_result);
		((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.yecx_result_title));
		((TextView) findViewById(R.id.balance)).setText(balance);
		((TextView) findViewById(R.id.balance_time)).setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		((TextView) findViewById(R.id.balance_cardno)).setText(AppContext.cardNo);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.balance_return).setOnClickListener(this);
	}

	/**
	 * 通过设备计算MAC
	 */
	@Override
	public String generateMac(String macData) {
		// Reset first so an error left over from an earlier call cannot end this poll at once.
		macFailed = false;
		AppContext.c821Controller.d(0, com.centerm.mpos.b.d.a(macData), new com.centerm.c.b_2() {

			@Override
			public void a(int callResult, String errMessage) {
				AppLogger.info("计算mac失败:" + callResult + "," + errMessage);
				macFailed = true;
			}

			@Override
			public void a(byte[] lastMac) {
				try {
					pendingMac = new String(lastMac, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
			}
		});
		// 轮询等待设备返回新的MAC, about 20 s at most.
		int i = 0;
		// The loop makes up to 101 passes of 200 ms and leaves early on an error or when
		// pendingMac differs from currentMac. Example: a MAC that arrives after 1.1 s is seen on
		// the sixth check.
		while (i <= 100) {
			try {
				Thread.sleep(200);
				if (macFailed) {
					break;
				}
				if (pendingMac != null && !pendingMac.equals(currentMac)) {
					currentMac = pendingMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
			}
		}
		// On an error the method returns null; on a timeout it returns the previous currentMac,
		// which is null on the first call.
		return macFailed ? null : currentMac;
	}

	private void sendBalanceQuery() {
		UnionPayBean bean = new UnionPayBean();
		// The entry mode, PIN and security control fields are set only when the PIN block differs
		// from the all-F value. IC cards also carry the PAN, expiry, sequence number and field55
		// data. For any other card type none of these fields are set.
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

		Iso8583Message iso8583Message = new Iso8583Message();
		iso8583Message.setBean(bean);
		iso8583Message.setTransactionType(TransactionType.BALANCE);
		try {
			// Packing and parsing both happen inside this try, so a MacException from either maps
			// to -6 or -7.
			byte[] msg = MessagePacker.pack(iso8583Message, this);
			TransRequest request = new TransRequest();
			request.signature = AppContext.getSignature();
			request.simId = AppContext.getSimId();
			request.productId = AppContext.getProductId();
			request.version = AppContext.getVersion();
			request.key = AppContext.getLoginKey();
			request.setData(msg);
			ResponseTransBean resp = new BalanceSearchTask().execute(request);
			// Tag 00 means a reply came back; only then is the ISO response code checked, and a
			// non-00 code is looked up in the BALANCE error table.
			if ("00".equals(resp.tag)) {
				UnionPayBean oRes = ResponseParser.parse(resp.isoMessage, this);
				if ("00".equals(oRes.getResponseCode())) {
					balance = formatBalance(oRes.getAdditionalAmount());
					HandlerUtil.sendEmptyMessage(handler, 0);
				} else {
					HandlerUtil.sendMessage(handler, -1,
							AppContext.errorMessages.getMessage(oRes.getResponseCode(), ErrorCategory.BALANCE));
				}
			} else if ("01".equals(resp.tag) || "02".equals(resp.tag)) {
				HandlerUtil.sendMessage(handler, -1, getString(R.string.error_phone_mac));
			} else {
				HandlerUtil.sendMessage(handler, -1, getString(R.string.error_trade_time_out));
			}
		} catch (CommException e) {
			AppLogger.error("Trading failed-2", e);
			HandlerUtil.sendEmptyMessage(handler, -2);
		} catch (MacException e) {
			// errorType 1 maps to -6 and every other type to -7.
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

	private void backToTools() {
		// Used by all three buttons and by Back once the query has ended.
		AppContext.entryMode = EntryMode.TOOL;
		startActivity(new Intent(this, UINavi.class));
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.result_back:
		case R.id.balance_return:
		case R.id.main_head_back:
			backToTools();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.balance_query);
		initViews();
		startQuery();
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
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Back is blocked with a notice while the query is in progress.
			if (tradingInProgress) {
				AppUtils.showMessage(this, getString(R.string.trading));
			} else {
				backToTools();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	class BalanceTimer extends CountDownTimer {

		public BalanceTimer(long m, long i) {
			super(m, i);
		}

		@Override
		public void onFinish() {
			// The countdown ends at 0 and the failure text replaces the waiting view. A reply that
			// arrives later still reaches the handler and overwrites it.
			countdownText.setText("0");
			showFailure(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}

		@Override
		public void onTick(long ms) {
			// Integer division truncates, so 59,400 ms remaining shows 59.
			countdownText.setText(String.valueOf(ms / 1000));
		}
	}
}
