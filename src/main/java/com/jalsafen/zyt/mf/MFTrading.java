/*
 * Runs one card purchase on an MF card reader, from the online request to the result screen.
 * startTrading checks the network and the reader, starts a 60-second countdown and runs doPurchase
 * on a worker thread. doPurchase packs an ISO 8583 purchase message, getting its MAC from the
 * reader through calculateMac, sends it, and posts a numeric code to uiHandler. The handler then
 * goes on to signing, cardholder verification (which loops back through onActivityResult and
 * doIdRecognize) or the error view. responseCode, onlineData, settlementDate and referenceNumber
 * are written on worker threads and read later on the UI thread.
 */
package com.jalsafen.zyt.mf;

import android.annotation.SuppressLint;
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
import com.mf.mpos.lefu.CalcMacListener;
import com.mf.mpos.lefu.OnlineDataProcessResult;
import com.mf.mpos.lefu.PBOCOnlineData;
import com.mf.mpos.lefu.PBOCOnlineDataProcessListener;
import com.mf.mpos.lefu.PBOCStopListener;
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
import com.jalsafen.zyt.ui.common.TransCardHolderVerify;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Implements MacProvider so MessagePacker.pack and ResponseParser.parse can get MACs from this
 * activity; calculateMac sleeps while it polls, so those calls are made only from worker threads.
 */
public class MFTrading extends Activity implements View.OnClickListener, MacProvider {

	private RelativeLayout contentLayout;
	private TextView titleView;
	private ImageView resultImage;
	private TextView countDownView;
	private TextView secondsView;
	private TextView secondsLabelView;
	private Button continueButton;
	private TextView failLabelView;
	private TextView failReasonView;
	/**
	 * Last host response code; it stays "99" until a response is parsed, and the error lookups in
	 * doPurchase use whatever value it holds at that point.
	 */
	private String responseCode = "99";

	private String referenceNumber;
	private String settlementDate;

	private String onlineData;
	private String icCardData;
	private String field55;
	/**
	 * True while a request is in flight; onKeyDown refuses the back key while it is set, and every
	 * handled message, showError, stopCountdown and reportFailure clear it.
	 */
	private boolean transacting = true;
	private TimeoutCountdown countdownTimer;
	/**
	 * Previous MAC returned by calculateMac; a device result equal to it counts as not yet
	 * received.
	 */
	private String lastMac = null;
	/**
	 * Written by the reader's MAC callback on another thread and polled by calculateMac, hence
	 * volatile.
	 */
	private volatile String macResult = null;
	/**
	 * Code shown by showError when it is given an empty message.
	 */
	private String errorCode;

	/**
	 * Carries amount, trace, batch, reference and verification answers from the purchase response
	 * through TransCardHolderVerify into doIdRecognize.
	 */
	private TransData transData = new TransData();

	@SuppressLint("HandlerLeak")
	private Handler uiHandler = new Handler() {

		public void handleMessage(Message msg) {

			transacting = false;
			switch (msg.what) {
			// Posted when TransTask throws CommException.
			case -200:
				showError(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
				break;
			// MacException with errorType 1 maps here; every other errorType goes to -700.
			case -600:
				showError(getString(R.string.error_trade, getString(R.string.error_phone_mac)));
				break;
			case -700:
				showError(getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
				break;
			// Host asked for cardholder verification. The timer is stopped first so its onFinish
			// cannot overwrite the verification flow with a timeout error.
			case 50:
			    
				stopCountdown();
				UnionPayBean resBean = (UnionPayBean) msg.obj;
				fillTransData(resBean);
				openCardholderVerify(resBean);
				break;
			// Rejected or failed trade; reportFailure also reports the code to the reader for IC
			// cards.
			case -100: {
				String errorMsg = msg.obj == null ? "" : (String) msg.obj;
				reportFailure(errorMsg);
			}
				break;
			// Host approved; IC cards first hand the response back to the reader.
			case 100:
				processOnlineResult();
				break;
			// Reader-side error raised after a failure report; it replaces the message already
			// shown.
			case -101:
				String cString = msg.obj == null ? "" : (String) msg.obj;
				showError(cString);
				break;
			// Terminal step of the IC online processing and of the magnetic-card path alike.
			case 300:
				goToSign();
				break;
		     case 60:
		    	   // arg1 1024 comes from the verification screen's 1024 result and switches the
		    	   // process code before resending; any other arg1 resends with the current code.
		    	   if(msg.arg1==1024)retryIdRecognize();else startIdRecognize();
			}
		}

	};

	// ===================================打印交易因子===============================//
	private void logRequest(TransRequest transRequest) {
		/**
		 * 打印交易因子
		 */
		StringBuffer sb = new StringBuffer();
		// Keys, track 2 and the PIN block are written as *** rather than their values.
		sb.append("requestTransBean.operatorCode:" + transRequest.operatorCode).append("  requestTransBean.macKey : ***")
				.append(" requestTransBean.loginKey ***").append(" requestTransBean.field5 " + transRequest.field5)

				.append(" .idNoForCCPB " + AppContext.sourceBatchNo).append(" .batchNo " + AppContext.batchNo)
				.append(" .creditCardNoField48 " + AppContext.additionalData)
				.append(" .getStoreCode " + AppContext.getStoreCode())
				.append(" .getTerminalCode " + AppContext.getTerminalCode())
				.append(" .track2Data ***")
				.append(" .systemTrackingNumber " + AppContext.traceNo)
				.append(" .amount " + AppContext.amount)
				.append(" .field55 " + AppContext.field55)
				.append(" .panSerial " + AppContext.cardSequenceNumber)
				.append(" .validity " + AppContext.expiryDate)
				.append(" .pinBlock ***");

		AppLogger.info("+++++++++++++++++++" + sb.toString());
	}

	/**
	 * Both checks run before the timer starts, so a failure shows the error without starting a
	 * countdown or a request.
	 */
	private void startTrading() {

		if (!AppUtils.isNetworkConnected(this)) {
			showError(getString(R.string.network_not_connected));
			return;
		}

		if (!AppUtils.isDeviceConnected(DeviceType.MF)) {
			showError(getString(R.string.device_out));
			return;
		}

		// 60 000 ms total with a 1 000 ms tick, so the seconds view counts 60 down to 0.
		countdownTimer = new TimeoutCountdown(1000 * 60, 1000);
		countdownTimer.start();
		transacting = true;

		// The network call and the MAC polling block, so they must run off the UI thread.
		new Thread() {
			@Override
			public void run() {
				try {
					doPurchase();
				} catch (Exception e) {

					// Only exceptions escaping doPurchase's own catch blocks end up here.
					HandlerUtil.sendObject(uiHandler, -100, ":E45");

				}
			}
		}.start();

	}

	/**
	 * Gives the host's auth response code and response IC data to the reader. Every outcome, error
	 * or success, ends with message 300, so an approved trade always reaches the signing screen.
	 */
	private void processOnlineData(PBOCOnlineData pbocOnlineData) {
		/**
		 * 执行联机数据发送 <br>
		 * 以下执行联机数据处理完毕后执行buildTcField55方法，拼接55域
		 */

		AppContext.mfController.MfonlineDataProcess(pbocOnlineData, new PBOCOnlineDataProcessListener() {
			@Override
			public void onError(int arg0, String arg1) {
				HandlerUtil.sendEmpty(uiHandler, 300);
			}

			@SuppressWarnings("static-access")
			@Override
			public void onPBOCOnlineDataProcess(OnlineDataProcessResult onlineDataProcessResult) {

				byte[] originField55Byte = onlineDataProcessResult.getICCardData();
				// Without IC data from the reader no TC string is built, and field55 stays as it
				// was.
				if (originField55Byte == null) {
				    HandlerUtil.sendEmpty(uiHandler, 300);
					return;
				}
				icCardData = HexUtil.toHexString(originField55Byte);
				// field55 is built before MfPBOCStop is called, so it is set by the time message
				// 300 reaches goToSign.
				field55 = buildTcField55();
				AppContext.mfController.MfPBOCStop(new PBOCStopListener() {
					@Override
					public void onError(int arg0, String arg1) {
						HandlerUtil.sendEmpty(uiHandler, 300);
					}

					@Override
					public void onPBOCStopSuccess() {
					    HandlerUtil.sendEmpty(uiHandler, 300);
					}
				});

			}
		});
	}

	/**
	 * Builds and sends the purchase request, then turns the outcome into exactly one handler
	 * message or a switch to InitializationMf.
	 */
	private void doPurchase() {

		Iso8583Message requestISO8583Message = new Iso8583Message();
		UnionPayBean unionPayBean = new UnionPayBean();
		requestISO8583Message.setTransactionType(TransactionType.PURCHASE);
		unionPayBean.setProcessCode("000000");
		unionPayBean.setAmount(AppContext.amount);
		unionPayBean.setSystemsTraceAuditNumber(AppContext.traceNo);

		// When the PIN block equals the all-F value, the entry mode ends in 2 and no PIN or
		// security control info is attached; otherwise it ends in 1 and both are set.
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
			unionPayBean.setPan(AppContext.pan);
			unionPayBean.setDateExpiration(AppContext.expiryDate);
			unionPayBean.setCardSequenceNumber(AppContext.cardSequenceNumber);
			unionPayBean.setICSystemRelated(AppContext.field55);
			unionPayBean.setNetMngInfoCode("000");
			unionPayBean.setTerminalAbility("5");
			unionPayBean.setCardConditionCode("0");
		}

		unionPayBean.setPosConditionCode("00");
		unionPayBean.setTrack2(AppContext.track2);
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
		unionPayBean.setCurrencyCode("156");
		// The ID-check tag value is wrapped as a single DF40 TLV and sent hex-encoded.
		TlvEntry tlvItem = new TlvEntry("DF40", AppContext.idCheckTagValue.getBytes());
		TlvEntry[] items = { tlvItem };
		TlvBuilder tb = new TlvBuilder();
		byte[] tlvByte = tb.build(items);
		unionPayBean.setCardholderIDCheck(HexUtil.toHexString(tlvByte));

		unionPayBean.setMsgTypeCode("22");
		unionPayBean.setBatchNo(AppContext.batchNo);
		unionPayBean.setOperator("01 ");
		unionPayBean.setCustomField632(AppContext.getCustomField632());

		requestISO8583Message.setBean(unionPayBean);

		// pack calls back into calculateMac on this worker thread.
		try {
			// 将MPOS交易的iso8583链接报文转变为byte数组

			byte[] requestFieldISO8583Bytes = MessagePacker.pack(
					requestISO8583Message, this);

			TransRequest transRequest = new TransRequest();
			transRequest.field5 = AppContext.getField5();
			transRequest.key = AppContext.getLoginKey();
			transRequest.macKey = AppContext.getMacKey();
			transRequest.operatorCode = AppContext.getOperatorCode();

			String transMessageString = bytesToHex(requestFieldISO8583Bytes);

			transRequest.setMsg8583(requestFieldISO8583Bytes);

			logRequest(transRequest);

			TransTask sendTransTask = new TransTask();
			// requestTime is first set to the start time and then replaced by the elapsed
			// milliseconds of execute.
			AppContext.requestTime=System.currentTimeMillis();
			ResponseTransBean responseTransBean = sendTransTask.execute(transRequest);
			AppContext.requestTime=System.currentTimeMillis()-AppContext.requestTime;
			// Tag "00" means the exchange itself succeeded; the host's decision is in the parsed
			// response code.
			if ("00".equals(responseTransBean.tag)) {

				// 获取返回的数据进行解包
				UnionPayBean responseUnionPayBean = ResponseParser.parse(
						responseTransBean.isoMessage, this);

				// 后台返回的ISO8583响应域打印输出
				String result = new String(
						bytesToHex(responseTransBean.isoMessage));

				/*
				 * 从解包后的域内获取响应中的responseCode 授权成功的时候的responseCode：00---->授权成功
				 * onlineData------>需要返回给MPOS机
				 */

				responseCode = responseUnionPayBean.responseCode;
				onlineData = responseUnionPayBean.icData;// 第55域的返回值

				// Approval; tradeSucceeded is set before the UI is notified.
				if ("00".equals(responseCode)) {
										AppContext.tradeSucceeded = true;
					/*
					 * 返回值00为同意交易
					 */

					settlementDate = responseUnionPayBean.getDateSettlement();// 第15域---清算时间
					// A missing settlement date or reference number is replaced by a fixed
					// default, because goToSign concatenates both into uniqueSrc.
					if (settlementDate == null) {

						settlementDate = "1111";
					}
					referenceNumber = responseUnionPayBean.getRetrievalReferenceNumber();// 获取第37域的值
					if (referenceNumber == null) {
						referenceNumber = "203671381757";
					}

					HandlerUtil.sendEmpty(uiHandler, 100);
				}

				else if ("C1".equals(responseCode)
						|| "C2".equals(responseCode)) {
					/*
					 * 返回C1:检验有效期 C2：验证ID
					 */
					HandlerUtil.sendObject(uiHandler, 50, responseUnionPayBean);

				}

				else if ("A0".equals(responseCode)) {
				/*
				 * 返回A0：密钥需要更新
				 */
				    
					Intent intent = new Intent(this,
							InitializationMf.class);
					startActivity(intent);
					this.finish();

				}

				else if (needsReinitialization(responseUnionPayBean.errorInfo)) {
					// 密钥需要更新或有做积电充也需要重现进行密钥下载
					Intent intent = new Intent(this,
							InitializationMf.class);
					startActivity(intent);
					this.finish();

				}

				else {

					if (TextUtils.isEmpty(responseUnionPayBean.errorInfo)) {
						errorCode = responseCode;
						AppLogger.info("resBean.errMsg---NULL--" + responseCode);
						String errorMsg = AppContext.errorMessages.getMessage(responseCode, ErrorCategory.TRANS);
						AppLogger.info("errorMsg--" + errorMsg);
						HandlerUtil.sendObject(uiHandler, -100, errorMsg);
					} else {
						String transErrCode = AppUtils.parseErrorCode(
								responseUnionPayBean.errorInfo);
						errorCode = transErrCode;
						String errorMsg = AppContext.transErrorMessages.get(transErrCode);
						if (TextUtils.isEmpty(errorMsg)) {
							errorMsg = AppContext.errorMessages.getMessage(
									responseCode, ErrorCategory.TRANS);
						}
						AppLogger.error("transErrCode---" + transErrCode);
						HandlerUtil.sendObject(uiHandler, -100, errorMsg);
					}

				}

			} else if ("01".equals(responseTransBean.tag)
					|| "02".equals(responseTransBean.tag)) {
				HandlerUtil.sendObject(uiHandler, -100, getString(R.string.error_phone_mac));
			} else if ("08".equals(responseTransBean.tag)) {
						
				Intent intent = new Intent(this,
						InitializationMf.class);
				startActivity(intent);
				this.finish();

			} else {
				if (TextUtils.isEmpty(responseTransBean.value)) {
					errorCode = responseCode;
					AppLogger.info("resBean.errMsg---NULL--" + responseCode);
					String errorMsg = AppContext.errorMessages.getMessage(responseCode, ErrorCategory.TRANS);
					AppLogger.info("errorMsg--" + errorMsg);
					HandlerUtil.sendObject(uiHandler, -100, errorMsg);
				} else {
					String transErrCode = AppUtils.parseErrorCode(responseTransBean.value);
					errorCode = transErrCode;
					String errorMsg = AppContext.transErrorMessages.get(transErrCode);
					if (TextUtils.isEmpty(errorMsg)) {
						errorMsg = AppContext.errorMessages.getMessage(responseCode, ErrorCategory.TRANS);
					}
					AppLogger.error("transErrCode---" + transErrCode);
					HandlerUtil.sendObject(uiHandler, -100, errorMsg);
				}
			}
		} catch (CommException e) {
			AppLogger.error("Trading-2", e);
			HandlerUtil.sendEmpty(uiHandler, -200);
		} catch (MacException e) {
			AppLogger.error("Trading-3", e);
			if (1 == e.errorType) {
				HandlerUtil.sendEmpty(uiHandler, -600);
			} else {
				HandlerUtil.sendEmpty(uiHandler, -700);
			}
		} catch (Exception e) {
			AppLogger.error("Trading-4", e);
			HandlerUtil.sendObject(uiHandler, -100, getString(R.string.error_other_code));
		}
	}

	/**
	 * Prepares transData for the code the host returned and opens TransCardHolderVerify. A C2 or
	 * C3 whose ID-check field fails to parse stops with error :E67 and opens no screen.
	 */
	private void openCardholderVerify(UnionPayBean unionPayBean) {
		// Not chained to the following checks, so C1 prepares the validity check and then falls
		// through to opening the screen.
		if ("C1".equals(responseCode)) {
			transData.prepareValidityCheck();
		}

		if ("C2".equals(responseCode)) {
			String idcheck = unionPayBean.getCardholderIDCheck();
			if (!transData.parseIdCheck(idcheck)) {
				HandlerUtil.sendObject(uiHandler, -100, ":E67");
				return;
			}
			// Overrides the 000909 set by fillTransData, so the follow-up request uses 000809.
			transData.processCode = "000809";
			transData.setCheckCode("");
		} else if ("C3".equals(responseCode)) {
			String idcheck = unionPayBean.getCardholderIDCheck();
			if (!transData.parseIdCheck(idcheck)) {
				HandlerUtil.sendObject(uiHandler, -100, ":E67");
				return;
			}
		} else if ("00".equals(responseCode)) {
			transData.setCheckCode("");
		}
		Intent intent = new Intent(MFTrading.this,
				TransCardHolderVerify.class);
		intent.putExtra("dataContainer", transData);
		startActivityForResult(intent, CARD_HOLDER_VERIFY_REQUEST);
	}

	/**
	 * Request code matched in onActivityResult.
	 */
	private static final int CARD_HOLDER_VERIFY_REQUEST = 144;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (CARD_HOLDER_VERIFY_REQUEST == requestCode) {
			// Result 256 means the user entered data; verifyType 2 returns only a check code, and
			// any other type returns CVV2, validity, ID number and phone.
			if (256 == resultCode) {

				if (transData.verifyType == 2) {
					transData.setCheckCode(data.getStringExtra("checkCode"));
				} else {
					transData.setCvv2(data.getStringExtra("cvv2"));
					transData.setValidDate(data.getStringExtra("validDate"));
					transData.setIdCardNo(data.getStringExtra("IDCardNo"));
					transData.setPhoneNo(data.getStringExtra("phoneNo"));
				}
				// No arg1 of 1024 is set here, so the handler calls startIdRecognize with the
				// process code set by openCardholderVerify.
				HandlerUtil.sendEmpty(uiHandler, 60);
			} else if (1280 == resultCode) {
				// Result 1280 ends the trade with an error.
				HandlerUtil.sendObject(uiHandler, -100, getString(R.string.cv_input_t6));
			} else if (1024 == resultCode) {
				// Result 1024 makes the handler retry with process code 170809.
				HandlerUtil.sendArg(uiHandler, 60, 1024);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Masks each byte with 0xFF so negative bytes give two hex digits, and pads single digits with
	 * a leading 0. For example, -1 gives "ff" and then "FF", and 10 gives "a" and then "0A". The
	 * length logged is twice the byte count.
	 */
	@SuppressLint("DefaultLocale")
	public String bytesToHex(byte[] bytes) {
		String str8583 = "";
		for (int i = 0; i < bytes.length; i++) {
			String byteInfo = Integer.toHexString(bytes[i] & 0xFF);
			if (byteInfo.length() == 1) {
				byteInfo = '0' + byteInfo;
			}
			str8583 = str8583 + byteInfo;

			str8583 = str8583.toUpperCase();
		}

		AppLogger.info("++++++++++++++++++ length " + str8583.length());

		return str8583;

	}

	/**
	 * Copies the verification context from the response; processCode defaults to 000909, and the
	 * validity date is copied only when one is known.
	 */
	private void fillTransData(UnionPayBean unionPayBean) {
		transData.amount = unionPayBean.amount;
		transData.batchNo = unionPayBean.batchNo;
		transData.retrievalReferenceNumber = unionPayBean.retrievalReferenceNumber;
		transData.traceNumber = unionPayBean.systemsTraceAuditNumber;
		transData.processCode = "000909";
		if(!TextUtils.isEmpty(AppContext.expiryDate))transData.setValidDate(AppContext.expiryDate);
	}

	private void retryIdRecognize() {
		// In doIdRecognize a "00" answer for 170809 returns to verification instead of completing
		// the trade.
		transData.processCode = "170809";
		startIdRecognize();
	}

	/**
	 * Same preconditions, timer and worker-thread pattern as startTrading, with :E68 as the
	 * fallback error.
	 */
	private void startIdRecognize() {

		if (!AppUtils.isNetworkConnected(this)) {
			showError(getString(R.string.network_not_connected));
			return;
		}

		if (!AppUtils.isDeviceConnected(DeviceType.MF)) {
			showError(getString(R.string.device_out));
			return;
		}

		countdownTimer = new TimeoutCountdown(1000 * 60, 1000);
		countdownTimer.start();
		transacting = true;

		new Thread() {
			@Override
			public void run() {
				try {
					doIdRecognize();
				} catch (Exception e) {

					HandlerUtil.sendObject(uiHandler, -100, ":E68");

				}
			}
		}.start();
	}

	/**
	 * Created and started on the UI thread, so its callbacks may touch views.
	 */
	class TimeoutCountdown extends CountDownTimer {
		public TimeoutCountdown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			secondsView.setText("0");
			if (countdownTimer != null) {
				countdownTimer.cancel();
			}
			// Expiry shows the same timeout error as a CommException.
			showError(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates; for example, 59 500 ms left shows 59.
			long leftSeconds = millisUntilFinished / 1000;
			secondsView.setText(String.valueOf(leftSeconds));
		}
	}

	/**
	 * Sends the identity-check request built from transData (process code, amount, trace,
	 * reference, batch, answers) and posts the result in the same way as doPurchase.
	 */
	private void doIdRecognize() {

		Iso8583Message requestISO8583Message = new Iso8583Message();
		UnionPayBean unionPayBean = new UnionPayBean();
		requestISO8583Message.setTransactionType(TransactionType.ID_RECOGNIZE);
		unionPayBean.setPan(AppContext.pan);
		unionPayBean.setProcessCode(transData.processCode);
		unionPayBean.setAmount(transData.amount);
		unionPayBean.setSystemsTraceAuditNumber(transData.traceNumber);
		unionPayBean.setDateExpiration(AppContext.expiryDate);
		unionPayBean.setPosConditionCode("00");
		unionPayBean.setRetrievalReferenceNumber(transData.retrievalReferenceNumber);
		unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
		unionPayBean.setCardAcceptorId(AppContext.getStoreCode());
		unionPayBean.setCardholderIDCheck(transData.getIdCheckField());

		unionPayBean.setMsgTypeCode("22");
		unionPayBean.setBatchNo(transData.batchNo);
		unionPayBean.setTerminalAbility("6");
		unionPayBean.setCardConditionCode("0");
		unionPayBean.setOperator("01 ");

		unionPayBean.setCustomField632(AppContext.getCustomField632());

		requestISO8583Message.setBean(unionPayBean);

		try {
			byte[] requestFieldISO8583Bytes = MessagePacker.pack(requestISO8583Message, this);

			TransRequest transRequest = new TransRequest();
			transRequest.field5 = AppContext.getField5();
			transRequest.key = AppContext.getLoginKey();
			transRequest.macKey = AppContext.getMacKey();
			transRequest.operatorCode = AppContext.getOperatorCode();
			transRequest.setMsg8583(requestFieldISO8583Bytes);
	      
			TransTask sendTransTask = new TransTask();
			AppContext.requestTime=System.currentTimeMillis();
			ResponseTransBean responseTransBean = sendTransTask.execute(transRequest);
			AppContext.requestTime=System.currentTimeMillis()-AppContext.requestTime;
			if ("00".equals(responseTransBean.tag)) {
			    AppLogger.info("++++++++++++++++++ macXORSource MFTrading ------->  ");
				UnionPayBean responseUnionPayBean = ResponseParser.parse(responseTransBean.isoMessage, this);

				responseCode = responseUnionPayBean.responseCode;
				
				onlineData = responseUnionPayBean.icData;

				// A "00" answer completes the trade unless the process code is 170809, in which
				// case it goes back to verification.
				if ("00".equals(responseCode)) {
			
					if ("170809".equals(transData.processCode)) {
						HandlerUtil.sendObject(uiHandler, 50, responseUnionPayBean);

					} else {

						settlementDate = responseUnionPayBean.getDateSettlement();
						if (settlementDate == null) {
							settlementDate = "1111";
						}
						referenceNumber = responseUnionPayBean.getRetrievalReferenceNumber();
						if (referenceNumber == null) {
							referenceNumber = "203671381757";
						}
						HandlerUtil.sendEmpty(uiHandler, 100);

					}

				} else if ("C2".equals(responseCode) || "C3".equals(responseCode)) {
					HandlerUtil.sendObject(uiHandler, 50, responseUnionPayBean);
				} else {
				    
					String errMsg = AppContext.errorMessages.getMessage(responseCode, ErrorCategory.TRANS);
					HandlerUtil.sendObject(uiHandler, -100, errMsg);
				}

			} else if ("01".equals(responseTransBean.tag)
					|| "02".equals(responseTransBean.tag)) {
				AppLogger.error("Trading-0");
				HandlerUtil.sendObject(uiHandler, -100, getString(R.string.error_phone_mac));
			} else {
				AppLogger.error("Trading-1");
				HandlerUtil.sendObject(uiHandler, -100, getString(R.string.error_other_code));
			}
		} catch (CommException e) {
			AppLogger.error("Trading-2", e);
			      HandlerUtil.sendEmpty(uiHandler, -200);
		} catch (MacException e) {
			AppLogger.error("Trading-3", e);
			if (1 == e.errorType) {
				HandlerUtil.sendEmpty(uiHandler, -600);
			} else {
			    
				HandlerUtil.sendEmpty(uiHandler, -700);
			}
		} catch (Exception e) {
			AppLogger.error("Trading-4", e);
			HandlerUtil.sendObject(uiHandler, -100, getString(R.string.error_other_code));
		}
	}

	/**
	 * IC cards need the reader to process the host response, which happens off the UI thread;
	 * magnetic cards go straight to signing.
	 */
	private void processOnlineResult() {
		if ("IC_CARD".equals(AppContext.cardType)) {
			new Thread() {
				@Override
				public void run() {
					try {
						PBOCOnlineData pbocOnlineData = new PBOCOnlineData();
						pbocOnlineData.setAuthRespCode(responseCode);
						pbocOnlineData.setOnlineData(onlineData);
						processOnlineData(pbocOnlineData);// 按照步骤处理联机数据

					} catch (Exception e) {
						// A failure here still ends at signing, because the host has already
						// approved.
						HandlerUtil.sendEmpty(uiHandler, 300);

					}
				}
			}.start();
		} else {
			goToSign();
		}
	}

	/**
	 * Marks the trade finished, cancels the timer, and starts MFSign with the TC field (IC only),
	 * the reference number and uniqueSrc.
	 */
	private void goToSign() {

		AppContext.tradeFinished = true;

		Intent intent = new Intent(MFTrading.this, MFSign.class);

	
		if ("IC_CARD".equals(AppContext.cardType)) {
			// May be null or "" if the reader returned no data or buildTcField55 failed.
			intent.putExtra("field55ForSign", field55);
		}

		// Settlement date followed by reference number; for example, the defaults "1111" and
		// "203671381757" give "1111203671381757".
		String uniqueSrc = new StringBuilder().append(settlementDate)
				.append(referenceNumber).toString();
		intent.putExtra("uniqueSrc", uniqueSrc);
		intent.putExtra("retrievalReferenceNumber", referenceNumber);
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
		startActivity(intent);
		finish();
	}

	/**
	 * For IC cards, reports the failing response code to the reader without online data on a
	 * worker thread. A reader error later posts -101 and replaces the message shown.
	 */
	private void reportFailure(String errorMsg) {

		if ("IC_CARD".equals(AppContext.cardType)) {
			new Thread() {
				@Override
				public void run() {
					try {
						PBOCOnlineData pbocOnlineData = new PBOCOnlineData();
						AppLogger.error("-=-=-=-=-=-=error+++:" + responseCode);
						pbocOnlineData.setAuthRespCode(responseCode);
						AppContext.mfController.MfonlineDataProcess(pbocOnlineData, new PBOCOnlineDataProcessListener() {
							@Override
							public void onError(int arg0, String arg1) {
							    
								String errorMsg = getString(R.string.error_call_dev, ":E50#") + arg0+ getString(R.string.error_conform_order);
								HandlerUtil.sendObject(uiHandler, -101, errorMsg);
							}

							@Override
							public void onPBOCOnlineDataProcess(OnlineDataProcessResult arg0) {
								
							}
						});
						
					} catch (Exception e) {
						
						AppLogger.error("onlineDataProcess error:", e);
						String errorMsg = getString(R.string.error_call_dev, ":E51") + getString(R.string.error_conform_order);
						HandlerUtil.sendObject(uiHandler, -101, errorMsg);
					}
				}
			}.start();
		}
		// The error screen is shown at once, without waiting for the reader call to finish.
		transacting = false;
		showError(errorMsg);
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
	}

	/**
	 * An empty message falls back to "交易失败 ：" plus errorCode, or "server err" when no code is
	 * known.
	 */
	private void showError(String errorMsg) {
		if (TextUtils.isEmpty(errorMsg)) {
			if (TextUtils.isEmpty(errorCode)) {
				errorMsg = "交易失败 ：server err";
			} else {
				errorMsg = "交易失败 ："+errorCode;
			}
		}

		AppContext.tradeFinished = true;
		transacting = false;
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
		contentLayout.setBackgroundResource(R.drawable.check_blank_bg);
		countDownView.setVisibility(View.GONE);
		secondsView.setVisibility(View.GONE);
		secondsLabelView.setVisibility(View.GONE);
		// The continue button is the only way forward from the result view; onClick leads to
		// ConsumeScreen.
		continueButton.setVisibility(View.VISIBLE);
		resultImage.setVisibility(View.VISIBLE);
		titleView.setText(getString(R.string.transaction_error));
		continueButton.setText(R.string.btn_continue_swipe);
		failLabelView.setVisibility(View.VISIBLE);
		failReasonView.setVisibility(View.VISIBLE);

		resultImage.setImageResource(R.drawable.wrong);
		failReasonView.setText(errorMsg);
	}

	/**
	 * True only for the six listed host error codes; null or empty input returns false.
	 */
	private boolean needsReinitialization(String errorCode) {
		if (TextUtils.isEmpty(errorCode)) {
			return false;
		}
		if ("000035".equals(errorCode)
				|| "000038".equals(errorCode)
				|| "000015".equals(errorCode)
				|| "000016".equals(errorCode)
				|| "000037".equals(errorCode)
				|| "000105".equals(errorCode)) {
			return true;
		}
		return false;
	}

	/**
	 * 返回交易系结果
	 * 
	 * 组装域55
	 */

	private String buildTcField55() {
		String tc = "";
		try {
			StringBuilder tcBuilder = new StringBuilder();
			Map<String, TlvEntry> _55ResonseTlvBeanMap = TlvParser
					.parseMap(icCardData);
			TlvEntry eTag = _55ResonseTlvBeanMap.get("9F26");
			tcBuilder.append("9F2608").append(eTag.getValue());
			eTag = _55ResonseTlvBeanMap.get("95");
			tcBuilder.append("9505").append(eTag.getValue());
			eTag = _55ResonseTlvBeanMap.get("4F");
			String eTag4FValue = eTag.getValue();
			// The 4F value is hex-encoded from its characters, and its length is half the hex
			// length. For example, 10 characters give 20 hex digits, length 10, "A", padded to
			// "0A".
			byte[] _4FBytes = eTag4FValue.getBytes();
			eTag4FValue = HexUtil.toHexString(_4FBytes);
			String _4FLengthHexString = HexUtil
					.padLeft(Integer.toHexString(eTag4FValue.length() / 2)
							.toUpperCase(), 2);
			tcBuilder.append("4F").append(_4FLengthHexString)
					.append(eTag4FValue);
			eTag = _55ResonseTlvBeanMap.get("5F34");
			String eTag5F34Value = eTag.getValue();
			// 5F34 is padded to four characters to match its fixed 02 length.
			eTag5F34Value = HexUtil.padLeft(eTag5F34Value, 4);
			tcBuilder.append("5F3402").append(eTag5F34Value);
			eTag = _55ResonseTlvBeanMap.get("9B");
			String eTag9BValue = eTag.getValue();
			tcBuilder.append("9B02").append(eTag9BValue);
			eTag = _55ResonseTlvBeanMap.get("9F36");
			tcBuilder.append("9F3602").append(eTag.getValue());
			eTag = _55ResonseTlvBeanMap.get("82");
			tcBuilder.append("8202").append(eTag.getValue());
			eTag = _55ResonseTlvBeanMap.get("9F37");
			tcBuilder.append("9F3704").append(eTag.getValue());
			eTag = _55ResonseTlvBeanMap.get("50");
			String eTag50Value = eTag.getValue();
			// The 50 length is the hex character count halved and rounded up; for example, 7 gives
			// 4 and 8 gives 4.
			int eTag50Length = eTag50Value.length();
			int eTag50Length2 = eTag50Length % 2 == 0 ? eTag50Length / 2
					: eTag50Length / 2 + 1;
			String eTag50HexString = HexUtil.padLeft(Integer
					.toHexString(eTag50Length2).toUpperCase(), 2);
			tcBuilder.append("50").append(eTag50HexString).append(eTag50Value);
			tc = tcBuilder.toString();
		} catch (Exception e) {
			tc = "";
			AppLogger.error("TC value error data:" + icCardData);
		}
		return tc;
	}

	/**
	 * Used before opening verification so the countdown cannot fire during that screen.
	 */
	private void stopCountdown() {
		AppContext.tradeFinished = true;
		transacting = false;
		secondsView.setText("0");
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
	}

	private void bindViews() {
		contentLayout = (RelativeLayout) findViewById(R.id.content);
		titleView = (TextView) findViewById(R.id.title);
		resultImage = (ImageView) findViewById(R.id.transaction_result);
		countDownView = (TextView) findViewById(R.id.count_down);
		secondsView = (TextView) findViewById(R.id.second);
		secondsLabelView = (TextView) findViewById(R.id.secondLabel);
		continueButton = (Button) findViewById(R.id.swipe_continue);
		failLabelView = (TextView) findViewById(R.id.fail_label);
		failReasonView = (TextView) findViewById(R.id.fail_reason);

		continueButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Starts a new purchase screen and closes this one.
		case R.id.swipe_continue: {

			Intent intent = new Intent(this, ConsumeScreen.class);
			this.startActivity(intent);
			this.finish();
		}
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_layout);
		bindViews();
		// startTrading's worker does not touch transData, and message 50 is handled on the UI
		// thread only after onCreate returns, so the new instance is in place before it is used.
		startTrading();
		transData = new TransData();
	}

	@Override
	public String calculateMac(String data) {
		String xorSource = "0000000000000000";
		String macXORSource = new StringBuilder().append(data).append(xorSource).toString();
		
				
		AppContext.mfController.MfcalculateMac(AppUtils.hexToBytes(macXORSource ), new CalcMacListener() {

			// Reader errors leave macResult unchanged, so the wait below runs until it times out.
			@Override
			public void onError(int arg0, String arg1) {
				
				
			}

			@Override
			public void onCalcMacSucc(byte[] arg0) {
				try {
					macResult = new String(arg0, "US-ASCII");
					
				} catch (UnsupportedEncodingException e) {
					
					
				}
				
				
			}
		});
		AppLogger.info("++++++++++++++++++ macXORSource MFTrading ------->  "  + data + "  oldMac -----> " + macResult);
		// Poll until the device callback delivers a MAC that differs from the last one
		int i = 0;
		// Up to 101 checks 200 ms apart, about 20 seconds, before the exception is thrown to the
		// caller.
		while (i <= 100) {
			try {
			
				Thread.sleep(200);
				if(macResult==null||macResult.equals(lastMac)){
				     i++;
				     continue;
				}
				lastMac =macResult;
				return lastMac;
				
			
			} catch (InterruptedException e) {
				
			}
	      }
		throw new IllegalStateException("MAC not received from device");
	}

	/**
	 * Cancels the timer and drops queued messages before the handler field is cleared.
	 */
	@Override
	protected void onDestroy() {
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
		uiHandler.removeCallbacksAndMessages(null);
		AppUtils.release();
		uiHandler = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		// Volume keys are consumed and do nothing on this screen.
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP: {
			return true;
		}
		case KeyEvent.KEYCODE_BACK: {
			// 返回键
			if (transacting) {
				AppUtils.showToast(this, getString(R.string.trading));
			} else {
				Intent intent = new Intent(this, ConsumeScreen.class);
				startActivity(intent);
				finish();
			}
			return true;
		}
		default: {
			return super.onKeyDown(keyCode, event);
		}
		}
	}

}
