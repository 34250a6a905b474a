/*
 * Runs a card balance inquiry and shows either the balance or an error page. onCreate calls
 * startQuery, which checks the network and the card reader, starts a 60-second countdown and calls
 * queryBalance on a worker thread. queryBalance builds a UnionPayBean from AppContext card data,
 * packs it as an ISO 8583 balance message with this activity as the MacProvider, sends it through
 * BalanceSearchTask and posts a result code to handler. The handler, created on the main thread,
 * clears tradingInProgress and calls onQuerySucceeded, onQueryFailed or showError; for IC cards
 * the first two also run undoTrade, which sends responseCode back to the card reader. balance and
 * responseCode are written by the worker and read later on the main thread or the undoTrade
 * thread.
 */
package com.jalsafen.zyt.ui.landi;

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

import com.landicorp.a.a.a.b_2;
import com.landicorp.a.a.a.a.c;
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

/**
 * 余额查询界面
 *
 */
public class LDBalanceQuery extends Activity implements View.OnClickListener,
		MacProvider {
	private RelativeLayout ingLayout;
	private RelativeLayout resultLayout;
	private TextView secondsText;
	private TextView resultText;
	private Button backButton;
	private BalanceCountdown countdown;
	/**
	 * mac keeps the last MAC accepted by calculateMac; receivedMac is written by the device
	 * callback. Both are volatile so that the polling loop sees the callback's writes.
	 */
	private volatile String mac = null, receivedMac = null;
	private volatile boolean macFailed = false;
	/**
	 * Stays "99" until a server reply has been parsed; undoTrade sends whatever value this holds.
	 */
	private String responseCode = "99";
	private String balance;

	/**
	 * 标记是否正在交易 标记是否正在交易，如果正在交易且退出，给出提示
	 */
    private boolean tradingInProgress = false;

    private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			tradingInProgress = false;
			switch (msg.what) {
			case MSG_SUCCESS:
				onQuerySucceeded();
				break;
			case MSG_FAIL:
				onQueryFailed(null == msg.obj ? "" : (String) msg.obj);
				break;

			case MSG_BALANCE_ERROR_MAC:
				onQueryFailed(getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));
				break;

			case MSG_BALANCE_USE_BAD_MAC:
				onQueryFailed(getString(
						R.string.error_trade,
						getString(R.string.error_phone_mac)));
				break;

			case MSG_BALANCE_IO_ERROR:
				onQueryFailed(getString(R.string.balance_out));
				break;

			// Device-call errors from undoTrade go straight to showError rather than
			// onQueryFailed, so they do not start a second undoTrade or touch the countdown.
			case MSG_BALANCE_CALLDEV_ERROR:
				showError(null == msg.obj ? "" : (String) msg.obj);

				break;
			}
		}
	};

    /**
	 * 当要显示的信息来自于后台时。实际显示金额单位为元
	 */
	private String formatBalance(String balance) {

        // Keeps the last 12 characters as an amount in fen, e.g. "000000012345" gives 12345 / 100
        // = 123.45, shown as "￥123.45". A string shorter than 12 characters throws here;
        // queryBalance's generic catch reports that as error_other_code.
        String balance1 = balance.substring(balance.length() - 12,
				balance.length());

		AppLogger.info("balance1=" + balance1);
		double temp = (Double.parseDouble(balance1)) / 100;
		balance1 = "￥" + String.format("%.2f", temp);
		return balance1;
	}

	// 初始化一些控件
	private void initViews() {
		// 倒计时布局
		ingLayout = (RelativeLayout) this.findViewById(R.id.balance_ing_layout);
		resultLayout = (RelativeLayout) this
				.findViewById(R.id.balance_result_layout);
		secondsText = (TextView) this.findViewById(R.id.second_change);
		resultText = (TextView) this.findViewById(R.id.transaction_result);
		backButton = (Button) this.findViewById(R.id.result_back);

		// This button is in the error layout; it returns to UINavi in TOOL entry mode and closes
		// this screen.
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                Intent intent = new Intent(LDBalanceQuery.this, UINavi.class);
				AppContext.entryMode = EntryMode.TOOL;
				startActivity(intent);
				finish();
			}
		});
	}

	// 启动查询
	private void startQuery() {
		// If either check fails, the error page is shown, and no countdown or worker thread is
		// started.
		if (!AppUtils.isNetworkAvailable(this)) {
			showError(getString(R.string.network_not_connected));
			return;
		}
		if (!AppUtils.isDeviceConnected(DeviceType.M35)) {
			showError(getString(R.string.device_out));
			return;
		}

		// 60 000 ms total with a tick every 1 000 ms; onTick shows the whole seconds left.
		countdown = new BalanceCountdown(60 * 1000, 1000);
		countdown.start();
		tradingInProgress = true;
		// The network and device calls block, so they run off the main thread and report back only
		// through handler. This catch covers exceptions thrown before queryBalance's own try
		// block, for example while the bean is filled.
		new Thread() {

			public void run() {
				try {
					queryBalance();
				} catch (Exception e) {
					HandlerUtil.sendMessage(handler, MSG_FAIL,
							":E27");

				}
			};
		}.start();

	}

	/**
	 * 当查询失败时调用
	 */
	private void onQueryFailed(String msg) {
		tradingInProgress = false;
		// Cancelling stops onFinish from later replacing the result with a timeout page.
		countdown.cancel();
		// IC cards run undoTrade after either outcome, using the last responseCode. That code is
		// "99" if the server never answered.
		if ("IC_CARD".equals(AppContext.cardType)) {
			undoTrade();
		}
		showError(msg);
	}

	/**
	 * 当查询成功时调用
	 */
	private void onQuerySucceeded() {
		tradingInProgress = false;
		countdown.cancel();
        if ("IC_CARD".equals(AppContext.cardType)) {
            undoTrade();
        }
        showResult();
	}

	/**
	 * 展示错误页面
	 */
	private void showError(String msg) {
		// Re-inflates the query layout and calls initViews again, because showResult or an earlier
		// showError may have replaced the content view; afterwards the view fields point at the
		// new layout.
		setContentView(R.layout.balance_query);
		initViews();
		ingLayout.setVisibility(View.INVISIBLE);
		resultLayout.setVisibility(View.VISIBLE);
		String resultMessage = getResources()
				.getString(R.string.balance_failed, msg);
		resultText.setText(resultMessage);
		resultText.setTextColor(getResources().getColor(R.color.black));
	}

	/**
	 * 接卡交易取消 联机数据处理（返回数据包）
	 */
	private void undoTrade() {
		// Runs on its own thread so the device call does not block the UI. It sends the encoded
		// responseCode. The success callback is empty, and a device error replaces whatever page
		// is showing with an error page carrying ":E30#" and the error code.
		new Thread() {

			@Override
			public void run() {
				try {
					c request = new c();
					request.a(AppUtils
							.encodeResponseCode(responseCode));
					AppLogger.info("undo trading, responseCode:" + responseCode);
					AppContext.deviceController.a(request,
							new b_2() {

								@Override
								public void a(int errorCode,
										String message) {
									HandlerUtil.sendMessage(handler,
											MSG_BALANCE_CALLDEV_ERROR,
											getString(R.string.error_call_dev,
													":E30#")
													+ errorCode);

								}

								@Override
								public void a(com.landicorp.a.a.a.a.b_2 response) {

								}
							});
				} catch (Exception e) {
					// Any exception while building or sending the device request is reported with
					// ":E31".
					HandlerUtil.sendMessage(handler,
							MSG_BALANCE_CALLDEV_ERROR,
							getString(R.string.error_call_dev, ":E31"));
					AppLogger.error("onlineDataProcess error:", e);
				}
			}
		}.start();
	}

	private void showResult() {
		// The time shown is the phone's clock when the page is drawn, not a time taken from the
		// server reply.
		setContentView(R.layout.balance_query_result);
		TextView headTitle = (TextView) findViewById(R.id.main_head_title);
		headTitle.setText(getString(R.string.yecx_result_title));

		TextView balanceText = (TextView) findViewById(R.id.balance);
		balanceText.setText(balance);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		TextView tvTime = (TextView) findViewById(R.id.balance_time);
		tvTime.setText(df.format(new Date()));
		TextView tvCardNo = (TextView) findViewById(R.id.balance_cardno);
		tvCardNo.setText(AppContext.cardNo);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.balance_return).setOnClickListener(this);
	}

	/**
	 * Pads the hex input with 16 hex zeros (8 zero bytes), sends the bytes to the card reader,
	 * then blocks the calling thread and polls the callback fields every 200 ms. A result counts
	 * as new only when it differs from mac. Up to 101 uninterrupted polls, about 20.2 s, are made
	 * before giving up.
	 */
	@Override
	public String calculateMac(String destStr) {
		String destStr2 = destStr + "0000000000000000";

		byte[] orgDat = AppUtils.hexToBytes(destStr2);
		// Resets the flag before the request, so a failure from an earlier call cannot end this
		// wait.
		macFailed = false;
		AppContext.deviceController.a(orgDat,
                new e.l() {
					@Override
					public void a(int index,
							String message) {
						AppLogger.info("计算mac失败:" + index + ","
								+ message);
						macFailed = true;
					};

					@Override
					public void a(byte[] mac) {
						try {
							// US-ASCII is supported on every Java platform, so this catch is never
							// reached in practice.
							receivedMac = new String(mac, "US-ASCII");
						} catch (UnsupportedEncodingException e) {
						}

						AppLogger.info("get mac:"
								+ receivedMac);

					}
				});

		// 等待设备回调返回新的mac，被中断时不计入等待次数
        for (int i = 0; i <= 100;) {
			try {
				Thread.sleep(200);
				AppLogger.info("sleep oldMac" + receivedMac
						+ ",mac:" + mac);
				// A device failure ends the wait at once, and the method then returns null.
				if (macFailed) {
					break;
				}
				if (receivedMac == null || receivedMac.equals(mac)) {
					i++;
					continue;
				}
				mac = receivedMac;
				break;
			} catch (InterruptedException e) {
			}
		}

		AppLogger.info("generate mac: " + mac);
		return macFailed ? null : mac;

	}

	/**
	 * 查余整个流程： 
	 * 1.组包 
	 * 2.计算消费的手机安全认证码 
	 * 3.发送请求清单到服务器
	 * 4.解析处理后台返回的应答清单 5.展示查余结果
	 */

	public void queryBalance() {
        UnionPayBean bean = new UnionPayBean();
        // An all-F pinBlock means no PIN was entered: it selects the entry-mode codes ending in 2
        // and leaves the PIN fields unset. Otherwise the codes ending in 1 are used, and the PIN
        // block and security control info are added. Card types other than these two get no entry
        // mode or PIN.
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
            // Only IC cards carry the PAN, expiry, sequence number and field 55 chip data.
            bean.setPan(AppContext.pan);
            bean.setDateExpiration(AppContext.expiryDate);
            bean.setCardSequenceNumber(AppContext.cardSequenceNumber);
            bean.setICSystemRelated(AppContext.field55);
			bean.setNetMngInfoCode("000");
			bean.setTerminalAbility("5");
			bean.setCardConditionCode("0");
		}
		// These fields are set for every card type.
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
		Iso8583Message msg = new Iso8583Message();
		msg.setBean(bean);
		msg.setTransactionType(TransactionType.BALANCE);
		try {
			// This activity is passed as the MacProvider; ResponseParser.parse below gets it as
			// well.
			byte[] result1 = MessagePacker.pack(msg, this);
			TransRequest request = new TransRequest();
            request.loginName = (AppContext.getLoginName());
            request.phoneId = (AppContext.getPhoneId());
            request.readerId = (AppContext.getReaderId());
            request.token = (AppContext.getToken());
            request.key = AppContext.getLoginKey();

			request.setData(result1);

			BalanceSearchTask task = new BalanceSearchTask();
			ResponseTransBean tradeResult = task
					.execute(request);
			// Result codes other than 00, 01, 02 and 10 are reported as error_other_code.
			if ("00".equals(tradeResult.tag)) {
				UnionPayBean responseBean = ResponseParser
						.parse(tradeResult.isoMessage, this);
				// Saved in the field so that a later undoTrade reports the server's actual answer.
				responseCode = responseBean.getResponseCode();
				if ("00".equals(responseCode)) {
					balance = formatBalance(responseBean
							.getAdditionalAmount());
					HandlerUtil.sendMessage(handler, MSG_SUCCESS);
				} else {
					// A non-approval code is turned into text through errorMessages in the BALANCE
					// category.
					String errMsg = AppContext.errorMessages.getMessage(responseCode,
							ErrorCategory.BALANCE);
					HandlerUtil.sendMessage(handler, MSG_FAIL,
							errMsg);
				}
			} else if ("01".equals(tradeResult.tag)
					|| "02".equals(tradeResult.tag)) {

				HandlerUtil.sendMessage(handler, MSG_FAIL,
						getString(R.string.error_phone_mac));
			} else if ("10".equals(tradeResult.tag)) {

				HandlerUtil.sendMessage(handler, MSG_FAIL,
						getString(R.string.error_trade_time_out));
			} else {
				HandlerUtil.sendMessage(handler, MSG_FAIL,
						getString(R.string.error_other_code));
			}
		} catch (CommException e) {
			// CommException becomes the balance_out message; a MacException of type 1 becomes
			// error_phone_mac, and any other type becomes error_msg_8583_mac.
			AppLogger.error("Trading failed-2", e);
			HandlerUtil.sendMessage(handler, MSG_BALANCE_IO_ERROR);
		} catch (MacException e) {
			AppLogger.error("Trading failed-2", e);
			if (1 == e.type) {
				HandlerUtil.sendMessage(handler,
						MSG_BALANCE_USE_BAD_MAC);
			} else {
				HandlerUtil.sendMessage(handler,
						MSG_BALANCE_ERROR_MAC);
			}

		} catch (Exception e) {
			AppLogger.error("Trading failed-2", e);
			HandlerUtil.sendMessage(handler,
                    MSG_FAIL,
					getString(R.string.error_other_code));
		}

	}

	// 查询倒计时
	class BalanceCountdown extends CountDownTimer {
		public BalanceCountdown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
            // The worker thread is not stopped here, so a later result message still reaches the
            // handler and redraws the page.
            secondsText.setText("0");
            tradingInProgress = false;
            if (countdown != null) {
                countdown.cancel();
            }

            showError(getString(R.string.error_operator_timeout,
                    getString(R.string.error_net)));
        }

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, e.g. 59 999 ms left shows "59".
			long leftseconds = millisUntilFinished / 1000;
			secondsText.setText(String.valueOf(leftseconds));
		}
	}

	// 本界面处理的消息
	private static final int MSG_SUCCESS = 0, MSG_FAIL = -1,
			MSG_BALANCE_IO_ERROR = -2, MSG_BALANCE_ERROR_MAC = -7,
			MSG_BALANCE_USE_BAD_MAC = -6, MSG_BALANCE_CALLDEV_ERROR = -101;

	@Override
	public void onClick(View v) {
		// Both the result page's return button and its header back arrow lead to UINavi in TOOL
		// entry mode.
		switch (v.getId()) {
		case R.id.balance_return:
		case R.id.main_head_back:
            Intent intent = new Intent(LDBalanceQuery.this, UINavi.class);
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
		initViews();
		startQuery();
	}

	@Override
	protected void onDestroy() {
		// Cancelling prevents onFinish from calling showError after the activity is destroyed.
		if (countdown != null) {
			countdown.cancel();
		}
		handler = null;

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed so that they have no effect on this screen.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			// do nothing
			return true;
		}
		if (KeyEvent.KEYCODE_BACK == keyCode) {

			// Back is refused while a query is running; otherwise it navigates to UINavi the same
			// way as the on-screen buttons.
			if (tradingInProgress) {
                AppUtils.showToast(LDBalanceQuery.this,
                        getString(R.string.trading));
            } else {
                Intent intent = new Intent(LDBalanceQuery.this, UINavi.class);
                AppContext.entryMode = EntryMode.TOOL;
                startActivity(intent);
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
