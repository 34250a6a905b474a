/*
 * Runs a card purchase on the ME11 reader. It builds an ISO 8583 purchase request from values held
 * in AppContext, sends it on a worker thread, and routes the parsed outcome to the main thread as
 * message codes on resultHandler. Response codes C1/C2 open a cardholder-verification screen
 * (request 144), and its result starts an ID-recognition request. An approval leads, for IC cards,
 * to a second PBOC pass that builds field 55 data, and then to the signature screen. Each network
 * step runs under a 60-second countdown, and MACs come from the device through computeMac, which
 * blocks its caller until the device answers.
 */
package com.jalsafen.zyt.ui.me11;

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
import com.newland.controller.Listener.GetMACListener;
import com.newland.controller.Listener.SecondPBOCListener;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.MacProvider;
import com.jalsafen.utils.iso8583.MessagePacker;
import com.jalsafen.utils.iso8583.ResponseParser;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.util.HexUtil;
import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.iso8583.util.TlvBuilder;
import com.jalsafen.utils.iso8583.util.TlvEntry;
import com.jalsafen.utils.iso8583.util.TlvParser;
import com.jalsafen.utils.iso8583.common.TransactionType;
import com.jalsafen.utils.phone.client.TransTask;
import com.jalsafen.utils.phone.error.CommException;
import com.jalsafen.utils.model.request.TransRequest;
import com.jalsafen.utils.phone.response.ResponseTransBean;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.util.constant.ErrorCategory;
import com.jalsafen.zyt.util.model.TransData;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.OrderScreen;
import com.jalsafen.zyt.ui.common.TransCardHolderVerify;

import java.util.Map;

public class ME11Trading extends Activity implements View.OnClickListener, MacProvider {

	private RelativeLayout contentLayout;
	private TextView titleView;
	private ImageView resultImage;
	private TextView countDownView;
	private TextView secondView;
	private TextView secondLabelView;
	private Button continueButton;
	private TextView failLabelView;
	private TextView failReasonView;

	/**
	 * Set only on approval; goToSign concatenates it with dateSettlement into "uniqueSrc", so both
	 * are replaced by fixed literals when the response lacks them, to avoid the text "null".
	 */
	private String retrievalReferenceNumber;
	private String dateSettlement;

	private String tcValue;//pos返回TC值
	private String field55ForSign;//55域签名数据
	/**
	 * Holds "99" until a response is parsed; launchCardholderVerify and runSecondPboc read
	 * whatever the last parsed response left here.
	 */
	private String responseCode = "99";
	private String bizCode;
	/**
	 * Starts true so the back key is blocked from the first frame; showError, stopCountdown and
	 * every handled message set it false.
	 */
	private boolean inProgress = true;

	/**
	 * Reset to null at the start of each computeMac call, so any non-null MAC from the device
	 * counts as new.
	 */
	private String lastMac = null;
	/**
	 * Volatile because the device callback writes it on another thread while computeMac polls it
	 * from the worker thread.
	 */
	private volatile String currentMac = null;

	private TradingCountdown timeoutTimer;
	/**
	 * Kept only so showError can show the code when the error text it receives is empty.
	 */
	private String transErrorCode;

	/**
	 * One instance carries amounts, trace data and verification input across every verify /
	 * ID-recognition round trip, and is passed whole as the "dataContainer" extra.
	 */
	private TransData transData = new TransData();

	/**
	 * Every background step reports here, so UI changes run on the main thread; any message stops
	 * the countdown and clears inProgress before the switch.
	 */
	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			inProgress = false;
			if (timeoutTimer != null) {
				timeoutTimer.cancel();
			}
			switch (msg.what) {
			// Negative codes are failures: -100 and -101 show the text in obj, or an empty string
			// so showError picks its own fallback text.
			case -100:
				showError(msg.obj == null ? ""
						: (String) msg.obj);
				break;
			case -101:
				showError(msg.obj == null ? ""
						: (String) msg.obj);
				break;
			case -200:
				showError(getString(R.string.error_operator_timeout,
						getString(R.string.error_net)));
				break;
			case -600:
				showError(getString(R.string.error_trade,
						getString(R.string.error_phone_mac)));
				break;
			case -700:
				showError(getString(R.string.error_trade,
						getString(R.string.error_msg_8583_mac)));
				break;
			// Code 50 means the server asked for cardholder verification. fillTransData resets
			// processCode to "000909" before launchCardholderVerify may change it, so a repeat
			// round after "170809" starts from the purchase value again.
			case 50:
				stopCountdown();
				UnionPayBean resBean = (UnionPayBean) msg.obj;
				fillTransData(resBean);
				launchCardholderVerify(resBean);
				break;
			case 60:
				// 1024 comes from the verification screen's result code; only that case sets
				// processCode to "170809" before recognition.
				if (msg.arg1 == 1024) {
					startIdRecognize();
				} else {
					startIdRecognizeFlow();
				}
				break;
			// Code 100 is an approval, and code 300 means post-processing has finished and the
			// signature screen should open.
			case 100:
				startPostProcess();
				break;
			case 300:
				goToSign();
				break;
			default:
				showError(getString(R.string.error_trade,
						getString(R.string.error_conform_order)));
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_layout);
		this.bindViews();
		this.startTrade();
	}

	private void bindViews() {
		this.contentLayout = (RelativeLayout) this.findViewById(R.id.content);
		this.titleView = (TextView) this.findViewById(R.id.title);
		this.resultImage = (ImageView) this
				.findViewById(R.id.transaction_result);
		this.countDownView = (TextView) this.findViewById(R.id.count_down);
		this.secondView = (TextView) this.findViewById(R.id.second);
		this.secondLabelView = (TextView) this.findViewById(R.id.secondLabel);
		this.continueButton = (Button) this.findViewById(R.id.swipe_continue);
		this.failLabelView = (TextView) this.findViewById(R.id.fail_label);
		this.failReasonView = (TextView) this.findViewById(R.id.fail_reason);
		this.continueButton.setOnClickListener(this);
	}

	/**
	 * Leaving for the card screen resets the ME11 device first, so the next swipe starts from a
	 * clean reader state.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.swipe_continue:
			this.startActivity(new Intent(this, ConsumeScreen.class));
			AppUtils.resetDevice(DeviceType.ME11);
			this.finish();
			break;
		}
	}

	/**
	 * Volume keys are consumed and do nothing. Back only shows a "trading" toast while a request
	 * is outstanding; otherwise it returns to the order screen after resetting the device.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handle = false;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			handle = true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (this.inProgress) {
				AppUtils.showToast(this,
						this.getString(R.string.trading));
			} else {
				this.startActivity(new Intent(this, OrderScreen.class));
				AppUtils.resetDevice(DeviceType.ME11);
				this.finish();
			}
			handle = true;
		} else {
			handle = super.onKeyDown(keyCode, event);
		}
		return handle;
	}

	/**
	 * Handles the result of TransCardHolderVerify, which launchCardholderVerify opens with request
	 * code 144.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 144:
			// 0x100 means input was entered. verifyType 2 only needs a check code, while other
			// types store CVV2, expiry, ID card and phone. Either way message 60 runs ID
			// recognition with the current processCode.
			if (0x100 == resultCode) {
				if (transData.verifyType == 2) {
					transData.setCheckCode(data
							.getStringExtra("checkCode"));
				} else {
					transData.setCvv2(data.getStringExtra("cvv2"));
					transData.setValidDate(data
							.getStringExtra("validDate"));
					transData.setIdCardNo(data
							.getStringExtra("IDCardNo"));
					transData.setPhoneNo(data
							.getStringExtra("phoneNo"));
				}
				HandlerUtil.sendMessage(resultHandler, 60);
			} else if (0x500 == resultCode) {
				HandlerUtil.sendMessage(resultHandler, -100,
						this.getString(R.string.cv_input_t6));
			} else if (1024 == resultCode) {
				HandlerUtil.sendMessage(resultHandler, 60, 1024);
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Checks network and device before starting, then runs runTrade off the main thread because
	 * the MAC wait and the server call both block.
	 */
	private void startTrade() {
		if (AppUtils.isNetworkConnected(this)) {
			if (AppContext.deviceConnected) {
				// A 60000 ms countdown ticking every 1000 ms; when it finishes, a timeout error
				// replaces the screen.
				this.timeoutTimer = new TradingCountdown(60 * 1000, 1000);
				this.timeoutTimer.start();
				inProgress = true;
				new Thread() {
					public void run() {
						try {
							runTrade();
						} catch (Exception e) {
							// Catches anything runTrade does not handle itself, reporting it as
							// error text ":T46".
							HandlerUtil.sendMessage(resultHandler, -100,
									":T46");
						}
					}
				}.start();
			} else {
				this.inProgress = false;
				this.showError(this.getString(R.string.device_out));
			}
		} else {
			this.inProgress = false;
			this.showError(this.getString(R.string.network_not_connected));
		}
	}

	/**
	 * Builds and sends the purchase request, then turns the outcome into exactly one handler
	 * message: 100 for approval, 50 for C1/C2, and negative codes for all failures.
	 */
	private void runTrade() {

		Iso8583Message isoMessage = new Iso8583Message();
		UnionPayBean reqBean = new UnionPayBean();

		isoMessage.setTransactionType(TransactionType.PURCHASE);

		reqBean.setProcessCode("000000");
		reqBean.setAmount(AppContext.amount);
		reqBean.setSystemsTraceAuditNumber(AppContext.traceNo);

		// Entry mode depends on card type and on whether a PIN was captured. The all-F pin block
		// means no PIN, so the PIN, capture code and security info fields are left unset. Card
		// types other than the two named set no entry mode.
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				reqBean.setPosEntryModeCode("022");
			} else {
				reqBean.setPosEntryModeCode("021");
				reqBean.setPin(AppContext.pinBlock);
				reqBean.setSecurityControlInfo("2000000000000000");
			}
		}else if("IC_CARD".equals(AppContext.cardType)) {
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				reqBean.setPosEntryModeCode("052");
			} else {
				reqBean.setPosEntryModeCode("051");
				reqBean.setPosPinCaptureCode("12");
				reqBean.setPin(AppContext.pinBlock);
				reqBean.setSecurityControlInfo("2000000000000000");
			}
			// Only IC cards send PAN, expiry, card sequence number and the chip data (field 55)
			// read earlier into AppContext.
			reqBean.setPan(AppContext.pan);
			reqBean.setDateExpiration(AppContext.expiryDate);//Card validity
			reqBean.setCardSequenceNumber(AppContext.cardSequenceNumber);
			reqBean.setICSystemRelated(AppContext.field55);
			reqBean.setNetMngInfoCode("000");
			reqBean.setTerminalAbility("5");
			reqBean.setCardConditionCode("0");
		}

		reqBean.setPosConditionCode("00");
		reqBean.setTrack2(AppContext.track2);
		reqBean.setCardAcceptorTerminalId(AppContext.getTerminalId());
		reqBean.setCardAcceptorId(AppContext.getMerchantId());
		reqBean.setCurrencyCode("156");
		// The ID-check value is a single TLV with tag DF40 whose value is the raw bytes of
		// idCheckTagValue, hex-encoded into the bean.
		TlvEntry[] tlvItems = new TlvEntry[1];
		tlvItems[0] = new TlvEntry("DF40",
				AppContext.idCheckTagValue.getBytes());
		byte[] idCheckValue = new TlvBuilder().build(tlvItems);
		reqBean.setCardholderIDCheck(HexUtil.toHexString(idCheckValue));
		reqBean.setMsgTypeCode("22");
		reqBean.setBatchNo(AppContext.batchNo);
		reqBean.setOperator("01 ");
		reqBean.setCustomField632(AppContext.getCustomField632());
		isoMessage.setBean(reqBean);
		ResponseTransBean resBean = null;
		try {
			// This activity is passed as the MacProvider, so MAC generation goes through
			// computeMac and can block here for up to about 20 seconds.
			byte[] message = MessagePacker.pack(isoMessage, this);
			TransRequest request = new TransRequest();
			String timestamp = AppContext.getTimestamp();
			request.timestamp = timestamp;
			request.token = AppContext.getToken();
			request.deviceSn = AppContext.getDeviceSn();
			request.loginId = AppContext.getLoginId();
			request.key = AppContext.getLoginKey();
			request.setMsg8583(message);

			TransTask task = new TransTask();
			// requestTime first holds the send timestamp and is then overwritten with the elapsed
			// round-trip time in milliseconds.
			AppContext.requestTime = System.currentTimeMillis();
			resBean = task.execute(request);
			long tt = System.currentTimeMillis() - AppContext.requestTime;
			AppContext.requestTime = tt;

			// A tag of "00" means a server reply arrived and can be parsed; "01" and "02" are
			// shown as a phone-MAC error, and any other tag as a generic error.
			if ("00".equals(resBean.tag)) {
				UnionPayBean respBean = ResponseParser.parse(
						resBean.isoMessage, this);
				responseCode = respBean.responseCode;
				bizCode = respBean.bizCode;

				if ("00".equals(responseCode)) {

					AppContext.tradeSucceeded=true;

					dateSettlement = respBean.getDateSettlement();
					dateSettlement = (dateSettlement == null ? "1111"
							: dateSettlement);
					retrievalReferenceNumber = respBean
							.getRetrievalReferenceNumber();
					retrievalReferenceNumber = (retrievalReferenceNumber == null ? "203671381757"
							: retrievalReferenceNumber);
					HandlerUtil.sendMessage(resultHandler, 100);
				} else if ("C1".equals(responseCode)
						|| "C2".equals(responseCode)) {

					// The parsed response travels in obj, so fillTransData can copy its amount,
					// batch, reference and trace numbers for the follow-up request.
					HandlerUtil.sendMessage(resultHandler, 50, respBean);

				} else {

					// With no errMsg, the text comes from the response-code table. Otherwise a
					// code is parsed from errMsg and looked up in transErrorMessages, falling back
					// to the response-code table when that lookup is empty.
					if(TextUtils.isEmpty(respBean.errMsg)){
						transErrorCode = responseCode;
						AppLogger.info("resBean.errMsg---NULL--" + responseCode);
						String debug5 = AppContext.errorMessages.getMessage(responseCode,
								ErrorCategory.TRANS);
						AppLogger.info("errorMsg--" + debug5);
						HandlerUtil.sendMessage(resultHandler, -100, debug5);
					}else{
						transErrorCode = AppUtils.parseErrorCode(respBean.errMsg);
						String debugE = AppContext.transErrorMessages.get(transErrorCode);
						if(TextUtils.isEmpty(debugE)){
							debugE = AppContext.errorMessages.getMessage(responseCode,
									ErrorCategory.TRANS);
						}
						AppLogger.error("transErrCode---" + transErrorCode);
						HandlerUtil.sendMessage(resultHandler, -100, debugE);
					}
				}
			} else if ("01".equals(resBean.tag)
					|| "02".equals(resBean.tag)) {
				AppLogger.error("Trading-0");
				HandlerUtil
						.sendMessage(resultHandler, -100, getString(R.string.error_phone_mac));
			} else {
				AppLogger.error("Trading-1");
				HandlerUtil
						.sendMessage(resultHandler, -100, getString(R.string.error_other_code));
			}
		} catch (CommException e) {
			// Communication failures show the network timeout text, and MAC failures split on
			// errorType: 1 shows the phone-MAC text, anything else the 8583-MAC text.
			AppLogger.error("Trading-2", e);
			HandlerUtil.sendMessage(resultHandler, -200);
		} catch (MacException e) {
			AppLogger.error("Trading-3", e);
			if (1 == e.errorType) {
				HandlerUtil.sendMessage(resultHandler, -600);
			} else {
				HandlerUtil.sendMessage(resultHandler, -700);
			}
		} catch (Exception e) {
			AppLogger.error("Trading-4", e);
			HandlerUtil.sendMessage(resultHandler, -100, getString(R.string.error_other_code));
		}
	}

	/**
	 * Copies the server's echo of the purchase into transData, so the ID-recognition request
	 * reuses the same amount, batch, trace and reference numbers.
	 */
	private void fillTransData(UnionPayBean resBean) {
		transData.amount = resBean.amount;
		transData.batchNo = resBean.batchNo;
		transData.retrievalReferenceNumber = resBean.retrievalRefNo;
		transData.traceNumber = resBean.traceAuditNumber;
		transData.processCode = "000909";
		if (!TextUtils.isEmpty(AppContext.expiryDate)) {
			transData.setValidDate(AppContext.expiryDate);
		}
	}

	/**
	 * Prepares transData for the verify screen according to the last responseCode. C1 clears
	 * earlier verify input. C2 and C3 must carry a parsable ID-check value, or the trade ends with
	 * ":E67". C2 also switches processCode to "000809" and clears the check code.
	 */
	private void launchCardholderVerify(UnionPayBean respBean) {
		if ("C1".equals(responseCode)) {
			transData.resetVerifyInfo();
		} else if ("C2".equals(responseCode)) {
			String value = respBean.getCardholderIDCheck();
			if (!transData.parseIdCheck(value)) {
				HandlerUtil.sendMessage(resultHandler, -100, ":E67");
				return;
			}
			transData.processCode = "000809";
			transData.setCheckCode("");
		} else if ("C3".equals(responseCode)) {
			// C3 reaches here only from runIdRecognize, since runTrade routes only C1 and C2 to
			// message 50.
			String value = respBean.getCardholderIDCheck();
			if (!transData.parseIdCheck(value)) {
				HandlerUtil.sendMessage(resultHandler, -100, ":E67");
				return;
			}
		}else if ("00".equals(responseCode)) {
			transData.setCheckCode("");
		}
		Intent intent = new Intent(this, TransCardHolderVerify.class);
		intent.putExtra("dataContainer", transData);
		this.startActivityForResult(intent, 144);
	}

	private void startIdRecognize() {
		transData.processCode = "170809";
		startIdRecognizeFlow();
	}

	/**
	 * Mirrors startTrade with a fresh 60-second countdown, but reports a thrown exception as
	 * ":E68". Its precheck failures do not clear inProgress themselves; showError does that.
	 */
	private void startIdRecognizeFlow() {

		if (AppUtils.isNetworkConnected(this)) {
			if (AppContext.deviceConnected) {
				this.timeoutTimer = new TradingCountdown(60 * 1000, 1000);
				this.timeoutTimer.start();
				inProgress = true;
				new Thread() {
					@Override
					public void run() {
						try {
							runIdRecognize();
						} catch (Exception e) {
							HandlerUtil.sendMessage(resultHandler, -100, ":E68");
						}
					}
				}.start();
			} else {
				this.showError(getString(R.string.device_out));
			}
		} else {
			this.showError(this.getString(R.string.network_not_connected));
		}
	}

	/**
	 * Sends the ID-recognition request built from transData, not AppContext, so it needs
	 * fillTransData and the verify screen to have run first.
	 */
	private void runIdRecognize() {
		Iso8583Message isoMessage = new Iso8583Message();
		UnionPayBean reqBean = new UnionPayBean();
		isoMessage.setTransactionType(TransactionType.ID_RECOGNIZE);

		reqBean.setPan(AppContext.pan);
		reqBean.setProcessCode(transData.processCode);
		reqBean.setAmount(transData.amount);

		reqBean.setSystemsTraceAuditNumber(transData.traceNumber);
		reqBean.setDateExpiration(AppContext.expiryDate);

		reqBean.setPosConditionCode("00");

		reqBean.setRetrievalReferenceNumber(transData.retrievalReferenceNumber);
		reqBean.setCardAcceptorTerminalId(AppContext.getTerminalId());
		reqBean.setCardAcceptorId(AppContext.getMerchantId());
		// buildIdCheck encodes the verification answers gathered by TransCardHolderVerify and
		// stored in onActivityResult.
		reqBean.setCardholderIDCheck(transData.buildIdCheck());
		reqBean.setMsgTypeCode("22");
		reqBean.setBatchNo(transData.batchNo);
		reqBean.setTerminalAbility("6");
		reqBean.setCardConditionCode("0");
		reqBean.setOperator("01 ");
		reqBean.setCustomField632(AppContext.getCustomField632());
		isoMessage.setBean(reqBean);
		ResponseTransBean resBean = null;

		try {
			byte[] message = MessagePacker.pack(isoMessage, this);
			TransRequest request = new TransRequest();
			String timestamp = AppContext.getTimestamp();
			request.timestamp = timestamp;
			request.token = AppContext.getToken();
			request.deviceSn = AppContext.getDeviceSn();
			request.loginId = AppContext.getLoginId();
			request.key = AppContext.getLoginKey();
			request.setMsg8583(message);

			TransTask task = new TransTask();
			AppContext.requestTime = System.currentTimeMillis();
			resBean = task.execute(request);
			long tt = System.currentTimeMillis() - AppContext.requestTime;
			AppContext.requestTime = tt;

			if ("00".equals(resBean.tag)) {

				UnionPayBean respBean = ResponseParser
						.parse(resBean.isoMessage, this);

				responseCode = respBean.responseCode;
				bizCode = respBean.bizCode;

				if ("00".equals(responseCode)) {
					// An approval with processCode "170809" is not final: it goes back through
					// message 50 for another verify round. Any other approved processCode
					// completes the purchase like runTrade's approval.
					if ("170809"
							.equals(transData.processCode)) {
						HandlerUtil.sendMessage(resultHandler, 50, respBean);
					} else {
						dateSettlement = respBean.getDateSettlement();
						dateSettlement = (dateSettlement == null ? "1111"
								: dateSettlement);
						retrievalReferenceNumber = respBean
								.getRetrievalReferenceNumber();
						retrievalReferenceNumber = (retrievalReferenceNumber == null ? "203671381757"
								: retrievalReferenceNumber);
						HandlerUtil.sendMessage(resultHandler, 100);
					}
				} else if ("C2".equals(responseCode)
						|| "C3".equals(responseCode)) {
					// C2 or C3 asks for more verification, which repeats the verify screen and
					// ID-recognition loop.
					HandlerUtil.sendMessage(resultHandler, 50, respBean);
				} else {
					String debug5 = AppContext.errorMessages.getMessage(responseCode,
							ErrorCategory.TRANS);
					AppLogger.info("debug-98 errorMsg:" + debug5);
					HandlerUtil.sendMessage(resultHandler, -100, debug5);
				}
			} else if ("01".equals(resBean.tag) || "02".equals(resBean.tag)) {
				AppLogger.error("Trading-0");
				HandlerUtil.sendMessage(resultHandler, -100, getString(R.string.error_phone_mac));
			} else {
				AppLogger.error("Trading-1");
				HandlerUtil.sendMessage(resultHandler, -100,
						getString(R.string.error_other_code));
			}
		} catch (CommException e) {
			AppLogger.error("Trading-2", e);
			HandlerUtil.sendMessage(resultHandler, -200);
		} catch (MacException e) {
			AppLogger.error("Trading-3", e);
			if (1 == e.errorType) {
				HandlerUtil.sendMessage(resultHandler, -600);
			} else {
				HandlerUtil.sendMessage(resultHandler, -700);
			}
		} catch (Exception e) {
			AppLogger.error("Trading-4", e);
			HandlerUtil.sendMessage(resultHandler, -100, getString(R.string.error_other_code));
		}
	}

	/**
	 * Asks the reader to compute a MAC over src and blocks the calling thread until the callback
	 * delivers one. It polls every 200 ms for at most 101 checks, about 20.2 seconds, and returns
	 * null if the device fails or never answers.
	 */
	@Override
	public String computeMac(String src) {
		currentMac = null;
		lastMac = null;
		// The callback only records a MAC when code is 0; on failure currentMac stays null, and
		// the loop runs until its limit.
		AppContext.me11Controller.adGetMAC(src, new GetMACListener() {
			@Override
			public void result(String mac, int code) {
				if (code == 0) {
					currentMac = mac;
					AppLogger.info("get mac:"+currentMac);
				} else {
					AppLogger.info("计算mac失败:"+code);
				}
			}
		});
		// 轮询等待设备回调返回新的MAC
		int count = 0;
		while (count <= 100) {
			try {
				Thread.sleep(200);
				AppLogger.info("sleep oldMac"+currentMac+",mac:"+lastMac);
				if (currentMac != null && !currentMac.equals(lastMac)) {
					lastMac = currentMac;
					break;
				}
				count++;
			} catch (InterruptedException e) {

			}
		}
		AppLogger.info("generate mac: "+lastMac);
		return lastMac;
	}

	/**
	 * Cancels the countdown and drops queued handler messages so no UI update reaches a finished
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
		resultHandler.removeCallbacksAndMessages(null);
		resultHandler = null;
		super.onDestroy();
	}

	/**
	 * IC卡做PBOC二次授权并生成55域，否则直接进入签名
	 */
	private void startPostProcess(){
		new Thread() {
			public void run() {
				// Runs off the main thread because the PBOC step waits on the device. Any
				// exception still sends 300, so the flow reaches the signature screen.
				try {
					if ("IC_CARD".equals(AppContext.cardType)) {
						runSecondPboc();
					} else {
						goToSign();
					}
				} catch (Exception e) {
					HandlerUtil.sendMessage(resultHandler, 300);
				}
			}
		}.start();
	}

	/**
	 * Hands the server's response and biz codes to the chip for second authorization. Every
	 * callback outcome sends 300; only success with data also stores tcValue and builds
	 * field55ForSign, and otherwise field55ForSign stays null.
	 */
	private void runSecondPboc() {
		AppLogger.info("me11...startSecondPBOC");
		AppContext.me11Controller.adSecondPBOC(responseCode, bizCode,
				new SecondPBOCListener() {
					@Override
					public void result(byte[] data, int resultCode) {
						if (resultCode == 0) {
							if (data == null) {
								HandlerUtil.sendMessage(resultHandler, 300);
							} else {
								tcValue = HexUtil.toHexString(data);
								AppLogger.info("PBOC二次授权结果："
										+ tcValue);
								field55ForSign = buildField55();
								HandlerUtil.sendMessage(resultHandler, 300);
							}
						} else if (resultCode == 4007) {
							HandlerUtil.sendMessage(resultHandler, 300);
						} else {
							AppLogger.info("adSecondPBOC, eventId:"
									+ resultCode);
							HandlerUtil.sendMessage(resultHandler, 300);
						}
					}
				});
	}

	/**
	 * Marks the trade finished and opens the signature screen with the settlement date plus
	 * reference number as "uniqueSrc". IC cards also get field55ForSign. Finishing removes this
	 * screen from the back stack.
	 */
	private void goToSign() {
		AppContext.tradeFinished = true;
		Intent intent = new Intent(this, ME11Sign.class);
		if ("IC_CARD".equals(AppContext.cardType)) {
			intent.putExtra("field55ForSign", field55ForSign);
		}
		intent.putExtra("uniqueSrc", dateSettlement
				+ retrievalReferenceNumber);
		intent.putExtra("retrievalReferenceNumber",
				retrievalReferenceNumber);
		if (this.timeoutTimer != null) {
			this.timeoutTimer.cancel();
		}
		this.startActivity(intent);
		finish();
	}

	/**
	 * Used when verification is needed: it freezes the display at 0 and stops the timer before the
	 * verify screen opens.
	 */
	private void stopCountdown(){
		AppContext.tradeFinished = true;
		inProgress = false;
		secondView.setText("0");
		if (this.timeoutTimer != null) {
			this.timeoutTimer.cancel();
		}
	}

	/**
	 * Replaces the progress view with the failure layout and a "continue swipe" button. An empty
	 * message becomes a text with transErrorCode, or a server-error text when no code is known.
	 */
	private void showError(String error) {

		if (TextUtils.isEmpty(error)) {

			if (TextUtils.isEmpty(transErrorCode)) {
				error = "交易失败 ：server err";
			} else {
				error = "交易失败 ：" + transErrorCode;
			}
		}
		AppContext.tradeFinished = true;
		inProgress = false;
		this.contentLayout.setBackgroundResource(R.drawable.check_blank_bg);

		this.countDownView.setVisibility(View.GONE);
		this.secondView.setVisibility(View.GONE);
		this.secondLabelView.setVisibility(View.GONE);
		this.continueButton.setVisibility(View.VISIBLE);
		this.resultImage.setVisibility(View.VISIBLE);

		this.titleView.setText(this.getString(R.string.transaction_error));
		this.continueButton.setText(R.string.btn_continue_swipe);
		this.failLabelView.setVisibility(View.VISIBLE);
		this.failReasonView.setVisibility(View.VISIBLE);
		this.resultImage.setImageResource(R.drawable.wrong);
		this.failReasonView.setText(error);
	}

	/**
	 * Builds a hex TLV string from the chip's TC response for the signature screen. Tags 9F26, 95,
	 * 5F34, 9B, 9F36, 82 and 9F37 use fixed lengths, while 4F and 50 get computed lengths. Any
	 * missing tag throws, is logged, and leaves the result as "".
	 */
	private String buildField55() {
		AppLogger.info("pos return TCvalue:" + tcValue);
		String field55Value = "";
		try {
			StringBuilder sb = new StringBuilder();
			// tcValue is a hex string of the chip's TLV data, and parseMap keys each entry by its
			// tag for direct lookup.
			Map<String, TlvEntry> ret = TlvParser
					.parseMap(tcValue);
			TlvEntry item = ret.get("9F26");

			sb.append("9F2608").append(item.getValue());
			item = ret.get("95");//TVR
			sb.append("9505").append(item.getValue());
			sb.append("4F");
			// The 4F length written is the byte count of str. For example, a 4-character
			// value gives 8 hex characters and the length "04".
			String str = HexUtil.toHexString(ret.get("4F").getValue().getBytes());
			sb.append(
					HexUtil
							.leftPad(Integer.toHexString(str.length() / 2)
									.toUpperCase(), 2)).append(str);
			str = ret.get("5F34").getValue();//APPPAN_INDEX
			// 5F34 is left-padded to four hex characters to match the fixed length 02; for example
			// "1" becomes "0001".
			sb.append("5F3402").append(HexUtil.leftPad(str, 4));
			str = ret.get("9B").getValue();//TSI
			sb.append("9B02").append(str);
			item = ret.get("9F36");
			sb.append("9F3602").append(item.getValue());
			item = ret.get("82");
			sb.append("8202").append(item.getValue());
			item = ret.get("9F37");
			sb.append("9F3704").append(item.getValue());
			// The 50 length is the value's character count halved and rounded up; for example, 5
			// characters give 3, written as "03".
			sb.append("50");//Card Product Label
			str = ret.get("50").getValue();
			int len = str.length();
			len = len % 2 == 0 ? len / 2 : len / 2 + 1;
			sb.append(HexUtil.leftPad(Integer.toHexString(len)
					.toUpperCase(), 2)).append(str);

			field55Value = sb.toString();
		} catch (Exception e) {
			AppLogger.error("TC value error data:" + tcValue);
		}
		AppLogger.info("field55 for sign:" + field55Value);
		return field55Value;
	}

	/**
	 * Drives the on-screen seconds counter for each network step; startTrade and
	 * startIdRecognizeFlow create a new one each time.
	 */
	class TradingCountdown extends CountDownTimer {

		public TradingCountdown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		/**
		 * Reaching zero without a handler message is treated as a network timeout and shows the
		 * same text as message -200.
		 */
		@Override
		public void onFinish() {
			secondView.setText("0");
			if (timeoutTimer != null) {
				timeoutTimer.cancel();
			}
			showError(getString(R.string.error_operator_timeout,
					getString(R.string.error_net)));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, so 59500 ms remaining shows 59.
			long left = millisUntilFinished / 1000;
			secondView.setText(new StringBuilder(String.valueOf(left))
					.toString());
		}
	}
}
