/*
 * Runs a card purchase on a connected C821 reader: a worker thread builds a PURCHASE ISO 8583
 * message from AppContext card data, packs it with a MAC obtained through generateMac, sends it
 * with TransTask and turns the reply into integer codes posted to the UI handler. The handler
 * drives the rest. An approval runs EMV second issuance for IC cards and then opens STSign.
 * C-series replies open TransCardHolderVerify, and its result resends the trade as an ID_RECOGNIZE
 * message built from tradeData; other failures show the error screen. A 60-second TradingTimer and
 * the cancelable flag, both shared with the handler, decide whether the back key may leave, and
 * worker threads set responseCode, responseField, dateSettlement and retrievalReferenceNumber
 * before posting so handler steps can read them.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.model.request.TransRequest;
import com.jalsafen.utils.phone.client.TransTask;
import com.jalsafen.utils.phone.error.CommException;
import com.jalsafen.utils.phone.response.ResponseTransBean;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.MacProvider;
import com.jalsafen.utils.iso8583.MessagePacker;
import com.jalsafen.utils.iso8583.ResponseParser;
import com.jalsafen.utils.iso8583.util.HexUtil;
import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.iso8583.util.TlvBuilder;
import com.jalsafen.utils.iso8583.util.TlvEntry;
import com.jalsafen.utils.iso8583.util.TlvParser;
import com.jalsafen.utils.iso8583.common.TransactionType;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.constant.ErrorCategory;
import com.jalsafen.zyt.util.model.TransData;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.TransCardHolderVerify;
import com.centerm.callback.DeviceCallback;
import com.centerm.mpos.util.HexUtils;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Acts as its own MacProvider so MessagePacker.pack can get a MAC from the reader while packing a
 * message.
 */
public class STTrading extends Activity implements View.OnClickListener,
		MacProvider {

	private RelativeLayout contentLayout;
	private TextView titleView;
	private ImageView resultImage;
	private TextView countDownView;
	private TextView secondsView;
	private TextView secondsLabel;
	private Button continueButton;
	private TextView failLabel;
	private TextView failReason;
	/**
	 * Holds the last parsed response code; it stays "99" until a reply is unpacked.
	 */
	private String responseCode = "99";
	/**
	 * Set only on an approved reply, with "1111" used when the reply has none; together with
	 * retrievalReferenceNumber it forms the uniqueSrc extra sent to STSign.
	 */
	private String dateSettlement;
	private String retrievalReferenceNumber;
	private TradingTimer countDownTimer;
	/**
	 * True while a request is in flight, which makes onKeyDown refuse the back key; every handler
	 * message, showError and onTradeAccepted clear it.
	 */
	private boolean cancelable = true;
	/**
	 * ICC response data from the reply, as hex, handed to the reader's second issuance in
	 * startEmvAuth.
	 */
	private String responseField;
	/**
	 * Hex form of the second issuance result, parsed by buildField55.
	 */
	private String emvResponseData;
	private String field55ForSign;
	/**
	 * mac is written on the reader callback thread and read by the polling loop in generateMac,
	 * hence volatile; lastMac is the value that loop accepted and returns.
	 */
	private String lastMac = null;
	private volatile String mac = null;

	/**
	 * Carries cardholder verification state between the reply that asked for it,
	 * TransCardHolderVerify and the follow-up ID_RECOGNIZE message; fillTradeData and
	 * startCardholderVerify overwrite parts of it.
	 */
	private TransData tradeData = new TransData();

    /**
     * Code shown by showError when no message text is available; set from the response code or
     * from the code extracted from the server's error text.
     */
    private String errorCode;

	/**
	 * Created on the UI thread, so each message posted by worker threads and reader callbacks runs
	 * its case here on the main thread, where the screen and the trade flow move on.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any message ends the waiting phase, so the back key and the countdown are released
			// before the case runs.
			cancelable = false;
			if (countDownTimer != null) {
                countDownTimer.cancel();
            }
			switch (msg.what) {
				// -600 and -700 come from MacException: errorType 1 gives -600, any other type
				// gives -700.
				case -600:
					showError(getString(R.string.error_trade,
							getString(R.string.error_phone_mac)));
					break;
				case -700:
					showError(getString(R.string.error_trade,
							getString(R.string.error_msg_8583_mac)));
					break;
				// Message 50 means the reply asked for cardholder verification or an ID recognize
				// succeeded; msg.obj is the parsed reply.
				case 50:
					onTradeAccepted();
					UnionPayBean resBean = (UnionPayBean) msg.obj;
					// 填充交易数据
					fillTradeData(resBean);

					startCardholderVerify(resBean);
					break;
				// Message 100 is an approved reply, with dateSettlement and
				// retrievalReferenceNumber already set by the worker.
				case 100:
					finishTrade();
					break;
				// Message -200 comes from a CommException while sending.
				case -200:
					showError(getString(R.string.error_operator_timeout,
							getString(R.string.error_net)));
					break;
				// For IC cards, -100 also ends the PBOC session on the reader before the text is
				// shown; a null obj shows as empty, which showError replaces with text built from
				// errorCode.
				case -100:
					reportPosWarning();
					showError((String) (msg.obj == null ? "" : msg.obj));
					break;
				// -101 is posted by reportPosWarning itself, so it shows the error without calling
				// that method again.
				case -101:
					showError((String) (msg.obj == null ? "" : msg.obj));
					break;
				case 60:
					// 持卡人信息输入后再次发起交易，arg1 为 1024 时先做持卡人识别
					if (msg.arg1 == 1024) {
						startIdRecognize();
					} else {
						// Resends with the processCode left by fillTradeData and
						// startCardholderVerify: 000909, or 000809 after a parsed C2 reply.
						startOnlineTrade();
					}
					break;
				// Message 300 is the end of EMV processing, reached whether second issuance
				// succeeded or failed.
				case 300:
					goToSign();
					break;
			}
		}
	};

	/**
	 * Marks the trade finished and freezes the countdown at 0 before verification opens, so
	 * onFinish cannot show a timeout over the verify screen.
	 */
	private void onTradeAccepted() {
		AppContext.tradeFinished = true;
		cancelable = false;
		secondsView.setText("0");
		if (countDownTimer != null) {
            countDownTimer.cancel();
        }
	}

	/**
	 * uniqueSrc joins settlement date and reference number, e.g. "1111" followed by the fixed
	 * 12-digit fallback when the reply had neither; the timer is cancelled before finish so no
	 * tick or timeout reaches this screen afterwards.
	 */
	private void goToSign() {
		AppContext.tradeFinished = true;
		Intent intent = new Intent(STTrading.this, STSign.class);
		// Only IC cards have second-issuance data; magnetic-card trades pass no field55ForSign.
		if ("IC_CARD".equals(AppContext.cardType)) {
			intent.putExtra("field55ForSign", field55ForSign);
		}
		intent.putExtra("uniqueSrc", dateSettlement + retrievalReferenceNumber);
		intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
		if (countDownTimer != null) {
            countDownTimer.cancel();
        }
		startActivity(intent);
		finish();
	}

	/**
	 * Clears the stored error code, then IC cards run second issuance first, which itself ends in
	 * message 300, while other cards go straight to signing.
	 */
	private void finishTrade() {
		AppContext.lastErrorCode = "";

		if ("IC_CARD".equals(AppContext.cardType)) {
			startEmvAuth();
		} else {
			goToSign();
		}
	}

	/**
	 * Copies the reply's amount, batch, reference and trace numbers into tradeData so the
	 * follow-up ID_RECOGNIZE message reuses them; processCode is reset to 000909 each time a
	 * message 50 arrives.
	 */
	private void fillTradeData(UnionPayBean bean) {
		this.tradeData.amount = bean.transAmount; // 交易金额
		this.tradeData.batchNo = bean.batchNumber; // 批次号
		this.tradeData.retrievalReferenceNumber = bean.referenceNumber; // 系统参考号
		this.tradeData.traceNumber = bean.traceNumber;// POS流水号

		this.tradeData.processCode = "000909";

		// Expiry is overwritten only when the card supplied one, otherwise tradeData keeps its
		// existing value.
		if (!TextUtils.isEmpty(AppContext.expiryDate)) {
            this.tradeData.setValidDate(AppContext.expiryDate);
        }
	}

	/**
	 * Prepares tradeData according to responseCode, then opens TransCardHolderVerify with request
	 * code 0x90, which onActivityResult matches. C2 and C3 need the reply's cardholder id-check
	 * data; if tradeData cannot parse it, a -100 with ":E67" is posted and no screen opens.
	 */
	private void startCardholderVerify(UnionPayBean resBean) {
		// C1 discards earlier input so the verify screen starts empty.
		if ("C1".equals(responseCode)) {
			tradeData.resetInput();
		}

		if ("C2".equals(responseCode)) {
			String idCheck = resBean.getCardholderIDCheck();
			// 如果不能取到数据，就冲正
			if (!tradeData.parseCardholderIdCheck(idCheck)) {
				HandlerUtil.sendMessageWithObj(handler, -100, ":E67");
				return;
			} else {
				// A parsed C2 switches the follow-up to process code 000809 and clears any old
				// check code.
				this.tradeData.processCode = "000809";
				this.tradeData.setCheckCode("");
			}
		} else if ("C3".equals(responseCode)) {
			String idCheck = resBean.getCardholderIDCheck();
			//如果验证需要提取的数据失败，就冲正
			if (!tradeData.parseCardholderIdCheck(idCheck)) {
				HandlerUtil.sendMessageWithObj(handler, -100, ":E67");
				return;
			}
		} else if ("00".equals(responseCode)) {
			tradeData.setCheckCode("");
		}

		Intent intent = new Intent(this, TransCardHolderVerify.class);
		intent.putExtra("dataContainer", tradeData);
		this.startActivityForResult(intent, 0x90);
	}

	/**
	 * Result codes from the verify screen: 256 means input is done, 1280 ends the trade in
	 * failure, and 1024 asks for cardholder recognition first; other result or request codes do
	 * nothing here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (0x90 == requestCode) {
			if (256 == resultCode) {
				//交易前持卡人信息输入成功
				if (tradeData.verifyType == 0x02) {
					//重输checkCode
					tradeData.setCheckCode(data.getStringExtra("checkCode"));
				} else {
					//输入信息
					tradeData.setCvv2(data.getStringExtra("cvv2"));
					tradeData.setValidDate(data.getStringExtra("validDate"));
					tradeData.setIdCardNo(data.getStringExtra("IDCardNo"));
					tradeData.setPhoneNo(data.getStringExtra("phoneNo"));
				}

				// Message 60 without arg1 resends with the current processCode.
				HandlerUtil.sendMessage(handler, 60);
			} else if (1280 == resultCode) {
				//交易失败
				HandlerUtil.sendMessageWithObj(handler, -100,
						this.getString(R.string.cv_input_t6));
			} else if (1024 == resultCode) {
				HandlerUtil.sendMessageWithArg(handler, 60, 1024);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The trade starts as soon as the screen is created, with no user step before sendPurchase.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_layout);
		bindViews();
		startTrading();
	}

	/**
	 * Only the continue button listens for clicks; the other views are changed by showError and
	 * the timer.
	 */
	private void bindViews() {
		contentLayout = (RelativeLayout) findViewById(R.id.content);
		titleView = (TextView) findViewById(R.id.title);
		resultImage = (ImageView) findViewById(R.id.transaction_result);
		countDownView = (TextView) findViewById(R.id.count_down);
		secondsView = (TextView) findViewById(R.id.second);
		secondsLabel = (TextView) findViewById(R.id.secondLabel);
		continueButton = (Button) findViewById(R.id.swipe_continue);
		failLabel = (TextView) findViewById(R.id.fail_label);
		failReason = (TextView) findViewById(R.id.fail_reason);
		continueButton.setOnClickListener(this);
	}

	/**
	 * Process code 170809 marks the resend as a recognition request, and a 00 reply to it is
	 * routed back to verification instead of approval.
	 */
	private void startIdRecognize() {
		this.tradeData.processCode = "170809"; // 持卡人识别交易

		startOnlineTrade();
	}

	/**
	 * Checks the network and then the reader, each failing straight to the error screen; a fresh
	 * 60-second timer replaces the one the handler cancelled.
	 */
	private void startOnlineTrade() {
		if (AppUtils.isNetworkAvailable(STTrading.this)) {
			if (AppUtils.isDeviceConnected(DeviceType.C821)) {
				countDownTimer = new TradingTimer(60 * 1000L, 1000L);
				countDownTimer.start();
				cancelable = true;
				// Network work runs off the UI thread, and results come back only as handler
				// messages.
				new Thread() {
					@Override
					public void run() {
						try {
							sendIdRecognize();
						} catch (Exception e) {
							HandlerUtil.sendMessageWithObj(handler, -100, ":E68");
						}
					}
				}.start();
			} else {
				showError(getString(R.string.device_out));
			}
		} else {
			showError(getString(R.string.network_not_connected));
		}
	}

	/**
	 * Builds the follow-up message from tradeData for amount, trace, batch and reference, so it
	 * refers to the trade the server answered. Reply handling follows sendPurchase, except that C2
	 * and C3 (not C1) lead to verification and a 00 to a 170809 request also returns to
	 * verification.
	 */
	private void sendIdRecognize() {
		Iso8583Message iso8583MSG = new Iso8583Message();
		UnionPayBean header = new UnionPayBean();
		iso8583MSG.setType(TransactionType.ID_RECOGNIZE);

		header.setPan(AppContext.pan);
		header.setProcessCode(this.tradeData.processCode);
		header.setAmount(this.tradeData.amount);

		header.setSystemsTraceAuditNumber(this.tradeData.traceNumber);
		header.setDateExpiration(AppContext.expiryDate);
		header.setPosConditionCode("00");

		header.setRetrievalReferenceNumber(this.tradeData.retrievalReferenceNumber);

		header.setCardAcceptorTerminalId(AppContext.getTerminalId());
		header.setCardAcceptorId(AppContext.getMerchantId());
		// buildCardholderIdCheck packs what the verify screen collected into the id-check field.
		header.setCardholderIDCheck(this.tradeData.buildCardholderIdCheck());
		header.setMsgTypeCode("22");
		header.setBatchNo(this.tradeData.batchNo);
		header.setTerminalAbility("6");
		header.setCardConditionCode("0");
		header.setOperator("01 ");
		header.setCustomField632(AppContext.getCustomField632());

		iso8583MSG.setBody(header);
		try {
			// pack calls back into generateMac on this worker thread, which can block while it
			// polls.
			byte[] finalISO = MessagePacker.pack(iso8583MSG, this);
			TransRequest transRequest = new TransRequest();
			transRequest.appVersion = AppContext.getAppVersion();
			transRequest.areaCode = AppContext.getAreaCode();
			transRequest.account = AppContext.getAccount();
			transRequest.deviceSn = AppContext.getDeviceSn();
			transRequest.key = AppContext.getLoginKey();
			transRequest.setMsg8583(finalISO);
		/*
         * 发送至服务器并获取响应字节数组
		 */
			TransTask transTask = new TransTask();
			// requestTime first holds the start time and is then replaced by the elapsed
			// milliseconds of the round trip.
			AppContext.requestTime = System.currentTimeMillis();
			ResponseTransBean transResBean = transTask.execute(transRequest);
			AppContext.requestTime = System.currentTimeMillis() - AppContext.requestTime;
			// tag is the transport-level status; only 00 carries an ISO message to unpack.
			if ("00".equals(transResBean.tag)) {
				/*
                 * 获取返回iso8583msg
				 */
				UnionPayBean resBean = ResponseParser.unpack(transResBean.isoMessage, this);
				responseCode = resBean.responseCode;
				responseField = resBean.iccResponseData;

				if ("00".equals(responseCode)) {
					if("170809".equals(this.tradeData.processCode)){
						//持卡人识别交易返回成功
						HandlerUtil.sendMessageWithObj(handler, 50, resBean);
					}else{
						dateSettlement = resBean.getDateSettlement();
						// A missing settlement date or reference number is replaced by a fixed
						// default so uniqueSrc is never built from null.
						if (dateSettlement == null) {
							dateSettlement = "1111";
						}
						retrievalReferenceNumber = resBean
								.getRetrievalReferenceNumber();
						if (retrievalReferenceNumber == null) {
							retrievalReferenceNumber = "203671381757";
						}
						HandlerUtil.sendMessage(handler, 100);
					}
				} else if ("C2".equals(responseCode)
						|| "C3".equals(responseCode)) {
					// 进入证件验证界面
					HandlerUtil.sendMessageWithObj(handler, 50, resBean);
				} else {
					// Any other response code is mapped to display text through the TRANS error
					// catalogue.
					String msg = AppContext.errorMessages.getMessage(responseCode, ErrorCategory.TRANS);
					AppLogger.info("debug-98 errorMsg:" + msg);
					HandlerUtil.sendMessageWithObj(handler, -100, msg);
				}
			} else if ("01".equals(transResBean.tag)
					|| "02".equals(transResBean.tag)) {
				// Tags 01 and 02 both show the phone MAC error text.
				AppLogger.error("Trading-0");
				HandlerUtil.sendMessageWithObj(handler, -100,
						getString(R.string.error_phone_mac));
			} else if ("08".equals(transResBean.tag)) {
				// Tag 08 moves to InitializationCenterm, and startActivity and finish are called
				// here from the worker thread.
				Intent intent = new Intent(this, InitializationCenterm.class);
				startActivity(intent);
				finish();
			} else {
				AppLogger.error("Trading-1");
				HandlerUtil.sendMessageWithObj(handler, -100,
						getString(R.string.error_other_code));
			}
		} catch (CommException e) {
			// A failed exchange is shown as a network timeout through -200.
			AppLogger.exception("Trading-2", e);
			HandlerUtil.sendMessage(handler, -200);
		} catch (MacException e) {
			AppLogger.exception("Trading-3", e);
			// errorType 1 selects the phone MAC message (-600); any other value selects the 8583
			// MAC message (-700).
			if (1 == e.errorType) {
				HandlerUtil.sendMessage(handler, -600);
			} else {
				HandlerUtil.sendMessage(handler, -700);
			}
		} catch (Exception e) {
			AppLogger.exception("Trading-4", e);
			HandlerUtil.sendMessageWithObj(handler, -100,
					getString(R.string.error_other_code));
		}
	}

	/**
	 * Volume keys are swallowed. Back during a request only shows a toast; once an outcome is
	 * shown it goes to ConsumeScreen. Back also returns true, so the default back handling never
	 * runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = true;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			res = true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (cancelable) {
				AppUtils.showToast(this, getString(R.string.trading));
			} else {
				startActivity(new Intent(STTrading.this, ConsumeScreen.class));
				finish();
			}
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}

	/**
	 * Counts down the 60-second request window on screen; reaching zero shows the same network
	 * timeout text as message -200.
	 */
	class TradingTimer extends CountDownTimer {

		public TradingTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			secondsView.setText("0");
			if (countDownTimer != null) {
                countDownTimer.cancel();
            }
			showError(getString(R.string.error_operator_timeout,
					getString(R.string.error_net)));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, e.g. 59,400 ms left shows 59.
			long seconds = millisUntilFinished / 1000L;
			secondsView.setText(new StringBuilder(String.valueOf(seconds))
					.toString());
		}

	}

	/**
	 * Switches the screen into its failure state. An empty msg is replaced by the fixed failure
	 * prefix plus errorCode, or plus a server error note when errorCode is empty too.
	 */
	private void showError(String msg) {
		if (TextUtils.isEmpty(msg)) {
			if (TextUtils.isEmpty(errorCode)) {
				msg = "交易失败 ：server err";
			} else {
				msg = "交易失败 ：" + errorCode;
			}
		}

		// Marks the trade finished and releases the back-key guard so the user can leave.
		AppContext.tradeFinished = true;
		cancelable = false;
		contentLayout.setBackgroundResource(R.drawable.check_blank_bg);
		countDownView.setVisibility(View.GONE);
		secondsView.setVisibility(View.GONE);
		secondsLabel.setVisibility(View.GONE);
		continueButton.setVisibility(View.VISIBLE);
		resultImage.setVisibility(View.VISIBLE);
		titleView.setText(getString(R.string.transaction_error));
		continueButton.setText(R.string.btn_continue_swipe);
		failLabel.setVisibility(View.VISIBLE);
		failReason.setVisibility(View.VISIBLE);
		resultImage.setImageResource(R.drawable.wrong);
		failReason.setText(msg);
	}

	@Override
	protected void onDestroy() {
		// Stops the timer so no tick or onFinish reaches views after destruction.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		handler = null;
		super.onDestroy();
	}

	/**
	 * Entry point from onCreate; it works like startOnlineTrade but runs sendPurchase, and an
	 * exception escaping it reports ":E45".
	 */
	private void startTrading() {
		if (AppUtils.isNetworkAvailable(STTrading.this)) {
			if (AppUtils.isDeviceConnected(DeviceType.C821)) {
				countDownTimer = new TradingTimer(60 * 1000L, 1000L);
				countDownTimer.start();
				cancelable = true;
				new Thread() {
					@Override
					public void run() {
						try {
							sendPurchase();
						} catch (Exception e) {
							HandlerUtil.sendMessageWithObj(handler, -100,
									":E45");
						}
					}
				}.start();

			} else {
				showError(getString(R.string.device_out));
			}
		} else {
			showError(getString(R.string.network_not_connected));
		}
	}

	/**
	 * For IC cards, ends the PBOC session on the reader and shows the same two warning strings
	 * whether ending succeeds or fails; magnetic cards do nothing. It runs on a separate thread so
	 * the reader call stays off the UI thread.
	 */
	private void reportPosWarning() {
		new Thread() {
			@Override
			public void run() {
				try {
					if ("IC_CARD".equals(AppContext.cardType)) {
						AppContext.c821Controller.endPboc(0, new DeviceCallback() {

							@Override
							public void onError(int errorCode, String errorMsg) {
								AppUtils.showOnDevice(
										getString(R.string.pos_show_warning_04),
										getString(R.string.pos_show_warning_05),
										3);
							}

							@Override
							public void onPbocEnd() {
								AppUtils.showOnDevice(
										getString(R.string.pos_show_warning_04),
										getString(R.string.pos_show_warning_05),
										3);
							}
						});
					}
				} catch (Exception e) {
					AppLogger.exception("onlineDataProcess error:", e);
					// A failure to reach the reader posts -101, which does not call this method
					// again.
					HandlerUtil.sendMessageWithObj(handler, -101,
							getString(R.string.error_call_dev, ":F51"));
				}
			}
		}.start();
	}

	/**
	 * Gives the reader's second issuance the response code as ASCII bytes and the ICC response
	 * data decoded from hex. An error, a null result or a completed endPboc each end in message
	 * 300, so signing follows once the reader answers.
	 */
	private void startEmvAuth() {
		AppContext.c821Controller.secondIssuance(AppUtils.asciiToBytes(responseCode),
				AppUtils.hexToBytes(responseField), new DeviceCallback() {
					@Override
					public void onError(int errorCode, String errorMsg) {
						HandlerUtil.sendMessage(handler, 300);
					}

					@Override
					public void onSecondIssuanceResult(final byte[] emvResult) {
						if (null == emvResult) {
							HandlerUtil.sendMessage(handler, 300);
							return;
						}
						emvResponseData = HexUtil.toHexString(emvResult);
						AppLogger.info("PBOC二次授权结果："
								+ emvResponseData);
						// field55ForSign is built before endPboc so it is ready when message 300
						// opens STSign.
						field55ForSign = buildField55();
						AppContext.c821Controller.endPboc(0, new DeviceCallback() {
							@Override
							public void onError(int errorCode, String errorMsg) {
								// 结束PBOC交易的回调
								AppLogger.info("二次授权结束err："
										+ errorCode+errorMsg);
								HandlerUtil.sendMessage(handler, 300);
							}

							@Override
							public void onPbocEnd() {
								AppLogger.info("emv end..");
								HandlerUtil.sendMessage(handler, 300);
							}
						});
					}
				});
	}

	/**
	 * Parses the second issuance result as TLV and writes selected tags back out in a fixed order
	 * as tag, length and value hex. A missing tag throws inside the try, and the method then
	 * returns the empty string, because field55 is assigned only after all tags are appended.
	 */
	private String buildField55() {
		// 应用密文
		String ac = "";
		// 终端验证结果 95 b 10
		String tvr = "";
		// 不可预知数 9F37 n 8
		String unpredictableNumber = "";
		// 应用交易计数器 9F36 b 4
		String applicationTransactionCounter = "";
		// 卡应用序列号 5F34 n 2
		String cardApplicationSequenceNumber = "";
		String applicationQueryInfo = "";
		String terminalTransactionAttributes = "";
		String iccApplicationVersionNumber = "";

		String field55 = "";
		try {
			StringBuilder sb = new StringBuilder();
			Map<String, TlvEntry> emvMap = TlvParser.parseMap(emvResponseData);
			// The lengths for 9F26, 95, 5F34, 9B, 9F36, 82 and 9F37 are fixed literals, so each
			// value is appended as the reader returned it without a length check.
			ac = emvMap.get("9F26").getValue();
			sb.append("9F2608").append(ac);
			tvr = emvMap.get("95").getValue();
			sb.append("9505").append(tvr);
			iccApplicationVersionNumber = emvMap.get("4F").getValue();
			// 4F is re-encoded: each character of the stored value becomes a hex byte, so the
			// length is the character count, e.g. "A0" becomes "4130" and is written as 4F024130.
			String dataLength = HexUtil.toHexString(iccApplicationVersionNumber
					.getBytes());
			sb.append("4F").append(
					HexUtil.padLeft(Integer.toHexString(dataLength.length() / 2)
							.toUpperCase(), 2)
							+ dataLength);
			cardApplicationSequenceNumber = emvMap.get("5F34").getValue();
			// 5F34 is left-padded to four hex digits to match its declared length 02.
			cardApplicationSequenceNumber = HexUtil.padLeft(
					cardApplicationSequenceNumber, 4);
			sb.append("5F3402").append(cardApplicationSequenceNumber);
			terminalTransactionAttributes = emvMap.get("9B").getValue();
			sb.append("9B02").append(terminalTransactionAttributes);
			applicationTransactionCounter = emvMap.get("9F36").getValue();
			sb.append("9F3602").append(applicationTransactionCounter);
			applicationQueryInfo = emvMap.get("82").getValue();
			sb.append("8202").append(applicationQueryInfo);
			unpredictableNumber = emvMap.get("9F37").getValue();
			sb.append("9F3704").append(unpredictableNumber);
			// applicationQueryInfo is reused here for tag 50.
			applicationQueryInfo = emvMap.get("50").getValue();
            int applicationQueryInfoLength = applicationQueryInfo.length();
            // The length is in bytes, rounded up from hex digits: 8 digits give 04 and 7 digits
            // also give 04.
            if (applicationQueryInfoLength % 2 == 0) {
                applicationQueryInfoLength /= 2;
            } else {
                applicationQueryInfoLength = applicationQueryInfoLength / 2 + 1;
            }
			sb.append("50").append(
					HexUtil.padLeft(Integer.toHexString(applicationQueryInfoLength)
							.toUpperCase(), 2)
							+ applicationQueryInfo);
			field55 = sb.toString();
		} catch (Exception e) {
			AppLogger.error("TC value error data:" + emvResponseData);
		}
		AppLogger.info("field55 for sign:" + field55);
		return field55;
	}

	/**
	 * Builds the purchase from the AppContext card data captured earlier, packs and sends it, and
	 * turns each outcome into one handler message or a move to InitializationCenterm.
	 */
	private void sendPurchase() {

		Iso8583Message iso8583MSG = new Iso8583Message();
		UnionPayBean header = new UnionPayBean();
		iso8583MSG.setType(TransactionType.PURCHASE);
		header.setProcessCode("000000");
		header.setAmount(AppContext.amount);
		header.setSystemsTraceAuditNumber(AppContext.traceNo);
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {

			 // Entry mode ends in 2 without a PIN and in 1 with one; only PIN trades carry the PIN
			 // block and security-control fields.
			 if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
					// 无PIN
					header.setPosEntryModeCode("022");
				} else {
					header.setPosEntryModeCode("021");
					header.setPin(AppContext.pinBlock);
					header.setSecurityControlInfo("2000000000000000");
				}
		} else if ("IC_CARD".equals(AppContext.cardType)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				// 无PIN
				header.setPosEntryModeCode("052");
			} else {
				header.setPosEntryModeCode("051");
				header.setPosPinCaptureCode("12");
				header.setPin(AppContext.pinBlock);
				header.setSecurityControlInfo("2000000000000000");
			}
			// PAN, expiry, sequence number and ICC field 55 are sent only for IC cards; magnetic
			// cards rely on track2.
			header.setPan(AppContext.pan);
			header.setDateExpiration(AppContext.expiryDate);
			header.setCardSequenceNumber(AppContext.cardSequenceNumber);
			header.setICSystemRelated(AppContext.field55);
			header.setNetMngInfoCode("000");
			header.setTerminalAbility("5");
			header.setCardConditionCode("0");
		}
		header.setPosConditionCode("00");
		header.setTrack2(AppContext.track2);
		header.setCardAcceptorTerminalId(AppContext.getTerminalId());
		header.setCardAcceptorId(AppContext.getMerchantId());
		header.setCurrencyCode("156");
		// The id-check field is a single TLV with tag DF40 whose value is the bytes of
		// idCheckTagValue, then hex-encoded.
		TlvEntry[] tlvItems = {new TlvEntry("DF40", AppContext.idCheckTagValue.getBytes())};
		header.setCardholderIDCheck(HexUtil.toHexString(new TlvBuilder().build(tlvItems)));
		header.setMsgTypeCode("22");
		header.setBatchNo(AppContext.batchNo);
		header.setOperator("01 ");
		header.setCustomField632(AppContext.getCustomField632());

		iso8583MSG.setBody(header);
		try {
			byte[] finalISO = MessagePacker.pack(iso8583MSG, this);
			TransRequest transRequest = new TransRequest();
			transRequest.appVersion = AppContext.getAppVersion();
			transRequest.areaCode = AppContext.getAreaCode();
			transRequest.account = AppContext.getAccount();
			transRequest.deviceSn = AppContext.getDeviceSn();
			transRequest.key = AppContext.getLoginKey();
			transRequest.setMsg8583(finalISO);
		/*
		 * 发送至服务器并获取响应字节数组
		 */
			TransTask transTask = new TransTask();
			AppContext.requestTime = System.currentTimeMillis();
			ResponseTransBean transResBean = transTask.execute(transRequest);
			AppContext.requestTime = System.currentTimeMillis() - AppContext.requestTime;

			if ("00".equals(transResBean.tag)) {
				/*
                 * 获取返回iso8583msg
				 */
				UnionPayBean resBean = ResponseParser.unpack(transResBean.isoMessage, this);
				responseCode = resBean.responseCode;
				responseField = resBean.iccResponseData;

				if ("00".equals(responseCode)) {
					// tradeSucceeded is set only when the purchase itself is approved, not when an
					// ID recognize is.
					AppContext.tradeSucceeded = true;
					dateSettlement = resBean.getDateSettlement();
					if (dateSettlement == null) {
						dateSettlement = "1111";
					}
					retrievalReferenceNumber = resBean
							.getRetrievalReferenceNumber();
					if (retrievalReferenceNumber == null) {
						retrievalReferenceNumber = "203671381757";
					}
					HandlerUtil.sendMessage(handler, 100);
				} else if ("C1".equals(responseCode)
						|| "C2".equals(responseCode)) {
					// 进入证件验证界面

					HandlerUtil.sendMessageWithObj(handler, 50, resBean);
				} else if ("A0".equals(responseCode)){
					// A0 moves to InitializationCenterm instead of showing an error.
					Intent intent = new Intent(this, InitializationCenterm.class);
					startActivity(intent);
					finish();
				} else {
					// A code extracted from errMsg that isReinitCode accepts also leads to
					// reinitialization.
					if(!TextUtils.isEmpty(resBean.errMsg)
							&& isReinitCode(AppUtils.extractErrorCode(resBean.errMsg))) {
						Intent intent = new Intent(this, InitializationCenterm.class);
						startActivity(intent);
						finish();
					} else {
						// Without errMsg, the response code is the shown code; with errMsg, the
						// extracted code is looked up first and the response-code text is the
						// fallback.
						if (TextUtils.isEmpty(resBean.errMsg)) {
							//显示error_code
							errorCode = responseCode;
							AppLogger.info("resBean.errMsg---NULL--" + responseCode);
							String errorMsg = AppContext.errorMessages.getMessage(responseCode,
									ErrorCategory.TRANS);
							AppLogger.info("errorMsg--" + errorMsg);
							HandlerUtil.sendMessageWithObj(handler, -100, errorMsg);
						} else {
							//显示操作错误码
							errorCode = AppUtils.extractErrorCode(resBean.errMsg);
							String errorMsg = AppContext.errorMessages.get(errorCode);
							if (TextUtils.isEmpty(errorMsg)) {
								errorMsg = AppContext.errorMessages.getMessage(responseCode, ErrorCategory.TRANS);
							}
							AppLogger.error("transErrCode---" + errorCode);
							HandlerUtil.sendMessageWithObj(handler, -100, errorMsg);
						}
					}
				}
			} else if ("01".equals(transResBean.tag)
					|| "02".equals(transResBean.tag)) {
				AppLogger.error("Trading-0");
				HandlerUtil.sendMessageWithObj(handler, -100,
						getString(R.string.error_phone_mac));
			} else if ("08".equals(transResBean.tag)) {
				Intent intent = new Intent(this, InitializationCenterm.class);
				startActivity(intent);
				finish();
			} else {
				// Same lookup on transResBean.value; responseCode is not set on this path, so it
				// keeps its previous value, "99" on a first attempt.
				if (TextUtils.isEmpty(transResBean.value)) {
					//显示error_code
					errorCode = responseCode;
					AppLogger.info("resBean.errMsg---NULL--" + responseCode);
					String errorMsg = AppContext.errorMessages.getMessage(responseCode,
							ErrorCategory.TRANS);
					AppLogger.info("errorMsg--" + errorMsg);
					HandlerUtil.sendMessageWithObj(handler, -100, errorMsg);
				} else {
					//显示操作错误码
					errorCode = AppUtils.extractErrorCode(transResBean.value);
					String errorMsg = AppContext.errorMessages.get(errorCode);
					if (TextUtils.isEmpty(errorMsg)) {
						errorMsg = AppContext.errorMessages.getMessage(responseCode, ErrorCategory.TRANS);
					}
					AppLogger.error("transErrCode---" + errorCode);
					HandlerUtil.sendMessageWithObj(handler, -100, errorMsg);
				}
			}
		} catch (CommException e) {
			AppLogger.exception("Trading-2", e);
			HandlerUtil.sendMessage(handler, -200);
		} catch (MacException e) {
			AppLogger.exception("Trading-3", e);
			if (1 == e.errorType) {
				HandlerUtil.sendMessage(handler, -600);
			} else {
				HandlerUtil.sendMessage(handler, -700);
			}
		} catch (Exception e) {
			AppLogger.exception("Trading-4", e);
			HandlerUtil.sendMessageWithObj(handler, -100, getString(R.string.error_other_code));
		}

	}


	@Override
	public void onClick(View v) {
		// The continue button, shown by showError, returns to ConsumeScreen for a new swipe.
		switch (v.getId()) {
		case R.id.swipe_continue:
			startActivity(new Intent(STTrading.this, ConsumeScreen.class));
			finish();
			break;
		}
	}


	// 返回这些错误码时需要重新初始化
	private boolean isReinitCode(String errCode) {
		// Six server codes match, compared as exact strings; an empty or null code never matches.
		if (TextUtils.isEmpty(errCode)) {
			return false;
		}
		if ("000035".equals(errCode) || "000038".equals(errCode) || "000015".equals(errCode)
				|| "000016".equals(errCode) || "000037".equals(errCode) || "000105".equals(errCode)) {
			return true;
		}
		return false;
	}

	/**
	 * Called from MessagePacker.pack on the worker thread; it turns the reader's asynchronous MAC
	 * callback into a blocking return. Both fields are cleared first so a MAC from an earlier call
	 * cannot be returned.
	 */
	@Override
	public String generateMac(String inData) {
		int i = 0;
		mac = null;
		lastMac = null;
		byte[] inDatas = HexUtils.toBytes(inData);
		AppContext.c821Controller.calculateMac(0, inDatas, new DeviceCallback() {
			@Override
			public void onError(int errorCode, String errorMsg) {
				AppLogger.info("计算mac失败:" + errorCode + "," + errorMsg);
			}

			@Override
			public void onMacCalculated(byte[] outDatas) {
				try {
					// The reader's bytes are read as ASCII text and become the MAC string.
					mac = new String(outDatas, "US-ASCII");
				} catch (UnsupportedEncodingException e) {

				}
				AppLogger.info("get mac:" + mac);
			}
		});
		// 轮询等待回调给出新的mac
		while (i <= 100) {
			try {
				Thread.sleep(200);
				AppLogger.info("sleep oldMac"+ mac+",mac:" + lastMac);
				if (mac == null || mac.equals(lastMac)) {
					i++;
					continue;
				}
				lastMac = mac;
			} catch (InterruptedException e) {
				// An interrupted sleep does not count as an attempt, so i is not increased.
				continue;
			}
			break;
		}
		AppLogger.info("generate mac: " + lastMac);
		return lastMac;
	}


}
