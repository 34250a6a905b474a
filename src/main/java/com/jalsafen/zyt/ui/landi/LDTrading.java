/*
 * Runs one card purchase on a single screen. It starts a 60-second countdown, builds and sends an
 * ISO 8583 purchase request on a worker thread, and routes each outcome back to the UI thread as a
 * handler message code. Responses C1 or C2 open a cardholder verification screen and send a
 * follow-up request; success leads to the signature screen and failure to an error panel on this
 * screen. For IC cards, the response code and response field 55 go back to the device controller
 * before signing. The activity is passed to MessagePacker as the MAC provider, and generateMac
 * blocks while it polls the device.
 */
package com.jalsafen.zyt.ui.landi;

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

import com.landicorp.a.a.a.a.c;
import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.iso8583.ResponseParser;
import com.jalsafen.utils.iso8583.MessagePacker;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.MacProvider;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.util.HexUtil;
import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.iso8583.util.TlvBuilder;
import com.jalsafen.utils.iso8583.util.TlvEntry;
import com.jalsafen.utils.iso8583.util.TlvParser;
import com.jalsafen.utils.iso8583.common.TransactionType;
import com.jalsafen.utils.phone.client.TransTask;
import com.jalsafen.utils.net.exception.NetworkException;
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
 * Passed as this to MessagePacker.encode and ResponseParser.decode in both request methods.
 */
public class LDTrading extends Activity implements View.OnClickListener,MacProvider{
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
	 * Written by a worker thread on success and joined with settlementDate into the uniqueSrc
	 * extra in goToSign.
	 */
	private String retrievalReferenceNumber;
	private String settlementDate;
	
	/**  8583 - 39域 */
	private String responseCode = "99";
	/**
	 * Hex field 55 from the latest decoded response; onTradeSuccess turns it into bytes for the
	 * device.
	 */
	private String icSystemRelated;
	/**
	 * Hex form of the bytes the device returns in processOnlineData; it is the only input to
	 * buildField55ForSign.
	 */
	private String tcValue;
	private String field55ForSign;
	private TradeCountDownTimer countDownTimer;
	/**
	 * While true, the back key shows a tip instead of leaving; any handler message clears it.
	 */
	private boolean trading = true;
	private String lastMac = null;
	/**
	 * The device callbacks write currentMac and macFailed while generateMac polls them from the
	 * worker thread, so both are volatile.
	 */
	private volatile String currentMac = null;
	private volatile boolean macFailed = false;
	/** 交易错误代码 */
	private String transErrorCode;
	/** 数据容器 */
	private TransData dataContainer = new TransData();
	/**
	 * Message codes: 300 opens signing, 100 is success, 50 needs cardholder verification, 60 sends
	 * the verification data, and -100 is a trade error with text. -101 is a device error shown
	 * without notifying the device, -200 is a network timeout, and -600 and -700 are MAC errors.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Every code clears trading, even 50 and 60 which start further steps;
			// startCardholderVerify sets it again.
			trading = false;
			switch (msg.what) {
			case 300:
				goToSign();
				break;
			case 100:
				onTradeSuccess();
				break;
			case -200:
				showError(getString(R.string.error_operator_timeout, getString(R.string.error_net)));
				break;
			case -100:
				// A null text becomes empty, and showError then substitutes a default built from
				// transErrorCode.
				onTradeError(msg.obj == null ? "" : (String) msg.obj);
				break;

			case 60:
				// Only the 1024 result from the verification screen takes the result-check path
				// with process code 170809.
				if (msg.arg1 == 1024) {
					startVerifyResultCheck();
				} else {
					startCardholderVerify();
				}
				break;
			case -600:
				showError(getString(R.string.error_trade,getString(R.string.error_phone_mac)));
				break;
			case -700:
				showError(getString(R.string.error_trade,getString(R.string.error_msg_8583_mac)));
				break;
			case 50:
				// The countdown stops before the verification screen opens, so the timeout cannot
				// fire while the user is typing.
				stopCountDown();
				UnionPayBean resBean = (UnionPayBean) msg.obj;
				// Runs before verifyCardholder because it resets processCode to 000909, which
				// verifyCardholder may then overwrite.
				fillDataContainer(resBean);
				verifyCardholder(resBean);
				break;
			case -101:
				showError(msg.obj == null ? "" : (String) msg.obj);
				break;
			}

		};
	};
	/**
	 * 开始消费交易
	 */
	private void startPurchase() {
		// Network is checked before the device; either failure shows its message and no timer or
		// thread starts.
		if (AppUtils.isNetworkAvailable(this)) {
			if (AppUtils.isDeviceConnected(DeviceType.M35)) {// 设备是否断开 并且设备是否匹配成功
				// Counts 60 000 ms in 1 000 ms ticks; onFinish shows the timeout error.
				countDownTimer = new TradeCountDownTimer(60000, 1000);
				countDownTimer.start();
				trading = true;
				// 交易工作线程
				new Thread() {
					public void run() {
						try {
							doPurchase();
						} catch (Exception e) {
							// doPurchase catches its own exceptions only from encoding onward, so
							// this covers failures while the request fields are built.
							HandlerUtil.sendMessage(handler, -100, ":E45");
						}
					};
				}.start();
			} else {
				showError(getString(R.string.device_out));
			}
		} else {
			showError(getString(R.string.network_not_connected));
		}
	}
	/**
	 * IC卡联机数据处理
	 * @param pbocData
	 */
	private void processOnlineData(final c pbocData) {
		// Called from onTradeSuccess's worker thread. The error callback reports -101. The result
		// callback stores the returned bytes as tcValue and builds field55ForSign, then makes a
		// second controller call whose completion sends 300 to open signing.
		AppContext.deviceController.a(pbocData, new com.landicorp.a.a.a.b_2() {
			public void a(int error, String message) {
				HandlerUtil.sendMessage(handler, -101, getString(R.string.error_call_dev, ":E52#")
						+ error + getString(R.string.error_conform_order));
			}
			public void a(com.landicorp.a.a.a.a.b_2 resp) {
				byte[] temp = resp.a();
				// A null result stops here, so signing never opens.
				if (temp == null) {
					HandlerUtil.sendMessage(handler, -101, getString(R.string.error_call_dev, ":E531")
							+ getString(R.string.error_conform_order));
					return;
				}
				tcValue = HexUtil.bytesToHex(temp);
				AppLogger.debug("onPBOCOnlineDataProcess,TCvalue：" + tcValue);
				// Built before the second call so it is ready when message 300 arrives.
				field55ForSign = buildField55ForSign();
				AppContext.deviceController.a(new com.landicorp.a.a.a.d() {
					@Override
					public void a(int error, String message) {
						AppLogger.debug("交易失败2：" + error + message);
						HandlerUtil.sendMessage(handler, -101, getString(R.string.error_call_dev,
								":E53#")
								+ error + getString(R.string.error_conform_order));
					}

					@Override
					public void a() {
						AppLogger.debug("emv end..");
						HandlerUtil.sendMessage(handler, 300);
					}

				});
			}
		});
	}
	/**
	 * 将响应数据存入数据容器
	 * @param resBean
	 */
	private void fillDataContainer(UnionPayBean resBean) {
		// Copies the identifiers from the response so the follow-up verification request can refer
		// to the same transaction.
		dataContainer.amount = resBean.amount;
		dataContainer.batchNo = resBean.batchNo;
		dataContainer.retrievalReferenceNumber = resBean.retrievalReferenceNumber;
		dataContainer.traceNumber = resBean.systemsTraceAuditNumber;
		// Starting process code; verifyCardholder sets 000809 for C2 and startVerifyResultCheck
		// sets 170809.
		dataContainer.processCode = "000909";
		// An empty expiry date is not copied, so the container's earlier value stays.
		if (!TextUtils.isEmpty(AppContext.expiryDate)) {
			dataContainer.setValidDate(AppContext.expiryDate);
		}
	}
	/** 消费交易 */
	private void doPurchase() {
		// Runs on the worker thread and reads all card data from AppContext. The entry mode
		// depends on card type and on whether pinBlock equals the all-F value; a PIN block and
		// security info are sent only otherwise.
		Iso8583Message reqPacket = new Iso8583Message();
		UnionPayBean reqBean = new UnionPayBean();
		reqPacket.setTransType(TransactionType.PURCHASE);
		reqBean.setProcessCode("000000");
		reqBean.setAmount(AppContext.amount);
		reqBean.setSystemsTraceAuditNumber(AppContext.traceNo);
		// Card types other than these two strings get no entry mode, PIN or PAN, only the common
		// fields below.
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			// 无密码
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				reqBean.setPosEntryModeCode("022");
			} else {
				reqBean.setPosEntryModeCode("021");
				reqBean.setPin(AppContext.pinBlock);
				reqBean.setSecurityControlInfo("2000000000000000");
			}
		} else if ("IC_CARD".equals(AppContext.cardType)) {
			// 无密码
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				reqBean.setPosEntryModeCode("052");
			} else {
				reqBean.setPosEntryModeCode("051");
				reqBean.setPosPinCaptureCode("12");
				reqBean.setPin(AppContext.pinBlock);
				reqBean.setSecurityControlInfo("2000000000000000");
			}
			reqBean.setPan(AppContext.pan);
			reqBean.setDateExpiration(AppContext.expiryDate);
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
		// Wraps the idCheckTagValue bytes, in the platform default charset, under tag DF40 and
		// sends the TLV as hex.
		TlvEntry[] tlvItems = { new TlvEntry("DF40", AppContext.idCheckTagValue.getBytes()) };
		reqBean.setCardholderIDCheck(HexUtil.bytesToHex(new TlvBuilder().build(tlvItems)));
		reqBean.setMsgTypeCode("22");
		reqBean.setBatchNo(AppContext.batchNo);
		reqBean.setOperator("01 ");
		reqBean.setCustomField632(AppContext.getCustomField632());
		reqPacket.setBean(reqBean);
		try {
			byte[] ua = MessagePacker.encode(reqPacket, this);
			// 组装发送消息包
			TransRequest msgPack = new TransRequest();
			msgPack.url = AppContext.getServerUrl();
			msgPack.account = AppContext.getAccount();
			msgPack.deviceId = AppContext.getPhoneId();
			msgPack.sessionId = AppContext.getSessionId();
			msgPack.key = AppContext.getLoginKey();
			msgPack.setBody(ua);
			// 发送8583消息包
			TransTask transTask = new TransTask();
			// requestTime first holds the start time and then the elapsed milliseconds; if send
			// throws, it keeps the start time.
			AppContext.requestTime = System.currentTimeMillis();
			ResponseTransBean resPacket = transTask.send(msgPack);
			AppContext.requestTime = System.currentTimeMillis() - AppContext.requestTime;
			// Only tag 00 carries an ISO message to decode; the other tags are handled without
			// decoding.
			if ("00".equals(resPacket.tag)) {
				UnionPayBean resBean = ResponseParser.decode(resPacket.isoMessage, this);
				responseCode = resBean.responseCode;
				icSystemRelated = resBean.icSystemRelated;
				if ("00".equals(responseCode)) {
					AppContext.tradeSucceeded = true;
					settlementDate = resBean.getDateSettlement();
					// Fixed fallbacks keep uniqueSrc in goToSign free of "null" when the response
					// lacks these fields.
					settlementDate = settlementDate == null ? "1111" : settlementDate;
					retrievalReferenceNumber = resBean.getRetrievalReferenceNumber();
					retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757" : retrievalReferenceNumber;
					HandlerUtil.sendMessage(handler, 100);
				} else if ("C1".equals(responseCode) || "C2".equals(responseCode)) {
					// 需要受卡方验证
					HandlerUtil.sendMessage(handler, 50, resBean);
				} else if ("A0".equals(responseCode) || needsReinitialization(responseCode)) {
					// Reinitialization sends no handler message; finish leads to onDestroy, which
					// cancels the countdown.
					startActivity(new Intent(this, InitializationLandi.class));
					finish();
				} else if (TextUtils.isEmpty(resBean.errMsg)) {
					// Without a server message, the text is looked up by response code alone.
					transErrorCode = responseCode;
					AppLogger.debug("resBean.errMsg---NULL--" + responseCode);
					String error = AppContext.errorMessages.getMessage(responseCode, ErrorCategory.TRANS);
					AppLogger.debug("errorMsg--" + error);
					HandlerUtil.sendMessage(handler, -100, error);
				} else {
					// With a server message, the code extracted from it is looked up first; if
					// that gives nothing, the text comes from errorMessages for responseCode.
					transErrorCode = AppUtils.extractErrorCode(resBean.errMsg);
					String error = AppContext.transErrorMessages.get(transErrorCode);
					String message = TextUtils.isEmpty(error) ? AppContext.errorMessages.getMessage(responseCode, ErrorCategory.TRANS) : error;
					AppLogger.error("transErrCode---" + transErrorCode);
					HandlerUtil.sendMessage(handler, -100, message);
				}
			} else if ("01".equals(resPacket.tag) || "02".equals(resPacket.tag)) {
				AppLogger.error("Trading-0");
				HandlerUtil.sendMessage(handler, -100, getString(R.string.error_phone_mac));
			} else if ("08".equals(resPacket.tag) || TextUtils.isEmpty(resPacket.tag)) {
				startActivity(new Intent(this, InitializationLandi.class));
				finish();
			} else if (TextUtils.isEmpty(resPacket.value)) {
				// Nothing was decoded on this path, so responseCode still holds its earlier value,
				// "99" on a first purchase.
				transErrorCode = responseCode;
				AppLogger.debug("resBean.errMsg---NULL--" + responseCode);
				String error = AppContext.errorMessages.getMessage(responseCode, ErrorCategory.TRANS);
				AppLogger.debug("errorMsg--" + error);
				HandlerUtil.sendMessage(handler, -100, error);
			} else {
				transErrorCode = AppUtils.extractErrorCode(resPacket.value);
				String error = AppContext.transErrorMessages.get(transErrorCode);
				String message = TextUtils.isEmpty(error) ? AppContext.errorMessages.getMessage(responseCode, ErrorCategory.TRANS) : error;
				AppLogger.error("transErrCode---" + transErrorCode);
				HandlerUtil.sendMessage(handler, -100, message);
			}
		} catch (NetworkException e) {
			AppLogger.error("Trading-2", e);
			HandlerUtil.sendMessage(handler, -200);// 网络及服务器错误
		} catch (MacException me) {
			AppLogger.error("Trading-3", me);
			// errorType 1 maps to -600 (phone MAC text) and any other type to -700.
			if (1 == me.errorType) {
				HandlerUtil.sendMessage(handler, -600);
			} else {
				HandlerUtil.sendMessage(handler, -700);
			}
		} catch (Exception e) {
			AppLogger.error("Trading-4", e);
			HandlerUtil.sendMessage(handler, -100, getString(R.string.error_other_code));
		}
	}
	/**
	 * 获取用户信息 确认消费
	 * @param resBean
	 */
	private void verifyCardholder(UnionPayBean resBean) {
		// Runs on the UI thread after message 50. doPurchase sends 50 for C1 or C2;
		// doCardholderVerify sends it for 00 under 170809, or for C2 or C3. Each passing branch
		// ends by opening TransCardHolderVerify with request code 144.
		if ("C1".equals(responseCode)) {
			dataContainer.skipVerification();
		}
		if ("C2".equals(responseCode)) {
			String IDCardNo = resBean.getCardholderIDCheck();
			// If the ID-check data cannot be parsed, an :E67 error is shown and the verification
			// screen does not open.
			if (!dataContainer.parseCardholderIdCheck(IDCardNo)) {
				HandlerUtil.sendMessage(handler, -100, ":E67");
				return;
			}
			dataContainer.processCode = "000809";
			dataContainer.setCheckCode("");
		} else if ("C3"
				.equals(responseCode)) {
			String IDCardNo = resBean.getCardholderIDCheck();
			if (!dataContainer.parseCardholderIdCheck(IDCardNo)) {
				HandlerUtil.sendMessage(handler, -100, ":E67");
				return;
			}
		} else if ("00".equals(responseCode)) {
			// Reached only after a passed result check (170809); the check code is cleared before
			// the user confirms again.
			dataContainer.setCheckCode("");
		}
		Intent it = new Intent(this, TransCardHolderVerify.class);
		it.putExtra("dataContainer", dataContainer);
		startActivityForResult(it, 144);
	}

	/**
	 * 交易失败处理 IC卡结果推送
	 * @param errorMsg
	 */
	private void onTradeError(String errorMsg) {
		// For IC cards, a worker thread hands responseCode to the device, and its result callback
		// does nothing. The error panel is shown at once without waiting for the device.
		if ("IC_CARD".equals(AppContext.cardType)) {
			new Thread() {
				public void run() {
					try {
						c pbocData = new c();
						AppLogger.error("-=-=-=-=-=-=error:" + responseCode);
						pbocData.a(AppUtils.responseCodeToBytes(responseCode));
						AppContext.deviceController.a(pbocData, new com.landicorp.a.a.a.b_2() {
							public void a(int error, String message) {
								HandlerUtil.sendMessage(handler, -101,getString(R.string.error_call_dev, ":E50#")
										+ error+ getString(R.string.error_conform_order));
							}
							public void a(com.landicorp.a.a.a.a.b_2 resp) {
							}
						});
					} catch (Exception e) {
						AppLogger.error("onlineDataProcess error:", e);
						HandlerUtil.sendMessage(handler, -101, getString(R.string.error_call_dev, ":E51")+ getString(R.string.error_conform_order));
					}
				}
			}.start();
		}
		trading = false;
		showError(errorMsg);
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
	}
	/**
	 * 跳转签名页面
	 */
	private void goToSign() {
		// Marks the trade finished before leaving, so the next screen sees a completed
		// transaction.
		AppContext.tradeFinished = true;
		Intent it = new Intent(this, LDSign.class);
		if ("IC_CARD".equals(AppContext.cardType)) {
			it.putExtra("field55ForSign", field55ForSign);
		}
		// Example: settlement date "0612" and reference "123456789012" give "0612123456789012".
		it.putExtra("uniqueSrc", settlementDate + retrievalReferenceNumber);
		it.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		startActivity(it);
		finish();
	}
	/**
	 * Touches views, so it is only called on the UI thread: from handler cases, startPurchase,
	 * startCardholderVerify and the timer's onFinish.
	 */
	private void showError(String errorMsg) {
		String errorInfo = errorMsg;
		// An empty message becomes "交易失败 ：" plus transErrorCode, or "server err" when no code was
		// recorded.
		if (TextUtils.isEmpty(errorInfo)) {
			if (TextUtils.isEmpty(transErrorCode)) {
				errorInfo = "交易失败 ：server err";
			} else {
				errorInfo = "交易失败 ：" + transErrorCode;
			}
		}
		AppContext.tradeFinished = true;
		trading = false;
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		contentLayout.setBackgroundResource(R.drawable.check_blank_bg);
		countDownView.setVisibility(View.GONE);
		secondView.setVisibility(View.GONE);
		secondLabelView.setVisibility(View.GONE);
		continueButton.setVisibility(View.VISIBLE);
		this.resultImage.setVisibility(View.VISIBLE);
		titleView.setText(getString(R.string.transaction_error));
		continueButton.setText(R.string.btn_continue_swipe);
		failLabelView.setVisibility(View.VISIBLE);
		failReasonView.setVisibility(View.VISIBLE);
		this.resultImage.setImageResource(R.drawable.wrong);
		failReasonView.setText(errorInfo);
	}
	/**
	 * 交易成功处理 IC卡需先将联机结果发送给设备
	 */
	private void onTradeSuccess() {
		// IC cards must pass the response code and field 55 to the device (processOnlineData),
		// which leads to signing through message 300. Other cards go to signing directly.
		if ("IC_CARD".equals(AppContext.cardType)) {
			new Thread() {
				public void run() {
					try {
						c onlineSuccData = new c();
						onlineSuccData.a(AppUtils.responseCodeToBytes(responseCode));
						onlineSuccData.b(AppUtils.hexToBytes(icSystemRelated));
						AppLogger.debug("responseCode:" + responseCode + "ICSystemRelated:" + icSystemRelated);
						processOnlineData(onlineSuccData);
					} catch (Exception e) {
						// Any exception while the device input is built reports -101 and leaves
						// the screen unsigned.
						HandlerUtil.sendMessage(handler, -101, getString(R.string.error_call_dev, ":E48")+getString(R.string.error_conform_order));
					}
				}
			}.start();
		} else {
			goToSign();
		}
	}
	/** 是否为需要重新初始化的错误码 */
	private boolean needsReinitialization(String errorCode) {
		if (!TextUtils.isEmpty(errorCode)
				&& ("000035".equals(errorCode) || "000038".equals(errorCode)
						|| "000015".equals(errorCode)
						|| "000016".equals(errorCode)
						|| "000037".equals(errorCode) || "000105"
							.equals(errorCode))) {
			return true;
		}
		return false;

	}
	/** 获取IC卡 签名所需域55 */
	private String buildField55ForSign() {
		StringBuilder sb = new StringBuilder();
		Map<String, TlvEntry> f55Map = null;
		try {
			f55Map = TlvParser.parseMap(tcValue);
			TlvEntry tagTV = f55Map.get("9F26");
			sb.append("9F2608").append(tagTV.getValue());
			tagTV = f55Map.get("95");
			sb.append("9505").append(tagTV.getValue());
			sb.append("4F");
			// The 4F value is treated as text and its bytes are hex-encoded again before writing.
			String temp = HexUtil.bytesToHex(f55Map.get("4F").getValue().getBytes());
			// The length byte written is the number of bytes in temp (half its hex characters),
			// padded to two hex digits.
			sb.append(HexUtil.pad(Integer.toHexString(temp.length() / 2).toUpperCase(), 2)).append(temp);
			tagTV = f55Map.get("5F34");
			temp = tagTV.getValue();
			// The value is padded to four hex characters to match the fixed 02 length.
			sb.append("5F3402").append(HexUtil.pad(temp, 4));
			tagTV = f55Map.get("9B");
			temp = tagTV.getValue();
			sb.append("9B02").append(temp);
			tagTV = f55Map.get("9F36");
			temp = tagTV.getValue();
			sb.append("9F3602").append(temp);
			tagTV = f55Map.get("82");
			temp = tagTV.getValue();
			sb.append("8202").append(temp);
			tagTV = f55Map.get("9F37");
			sb.append("9F3704").append(tagTV.getValue());
			temp = f55Map.get("50").getValue();
			sb.append("50");
			int contentLength=temp.length();
			// Rounds up to whole bytes: 9 hex characters give 5 and 16 give 8, written as "05" and
			// "08".
			int tempLength=temp.length()%2==0 ? contentLength/2:(contentLength/2)+1;
			sb.append(HexUtil.pad(Integer.toHexString(tempLength).toUpperCase(),2));
			sb.append(temp);
		} catch (Exception e) {
			// Partial output is discarded so LDSign never receives a truncated field.
			sb = new StringBuilder();
			AppLogger.error("TC value error data:" + tcValue);
		}
		AppLogger.debug("field55 for sign:" + sb.toString());
		return sb.toString();
	}
	/**
	 * Used when a response asks for verification, so the old countdown cannot time out during user
	 * input.
	 */
	private void stopCountDown() {
		AppContext.tradeFinished = true;
		trading = false;
		secondView.setText("0");
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
	}
	/**
	 * Must run after setContentView and before startPurchase, because showError can use these
	 * views at once.
	 */
	private void initViews() {
		contentLayout = (RelativeLayout) findViewById(R.id.content);
		titleView = (TextView) findViewById(R.id.title);
		resultImage = (ImageView) findViewById(R.id.transaction_result);
		countDownView = (TextView) findViewById(R.id.count_down);
		secondView = (TextView) findViewById(R.id.second);
		secondLabelView = (TextView) findViewById(R.id.secondLabel);
		continueButton = (Button) findViewById(R.id.swipe_continue);
		failLabelView = (TextView) findViewById(R.id.fail_label);
		failReasonView = (TextView) findViewById(R.id.fail_reason);
		continueButton.setOnClickListener(this);
	}
	/** 受卡方验证结果检验 */
	private void startVerifyResultCheck() {
		// Makes a 00 reply in doCardholderVerify send 50 (verify again) rather than 100.
		dataContainer.processCode = "170809";
		startCardholderVerify();
	}
	/** 受卡方验证 */
	private void startCardholderVerify() {
		// 判断是否有网络
		if (AppUtils.isNetworkAvailable(this)) {
			if (AppUtils.isDeviceConnected(DeviceType.M35)) {
				// Replaces the timer that stopCountDown cancelled earlier.
				countDownTimer = new TradeCountDownTimer(60000, 1000);
				countDownTimer.start();
				trading = true;
				// 交易工作线程
				new Thread() {
					public void run() {
						try {
							doCardholderVerify();
						} catch (Exception e) {
							HandlerUtil.sendMessage(handler, -100, ":E68");
						}
					};
				}.start();
			} else {
				showError(getString(R.string.device_out));
			}
		} else {
			showError(getString(R.string.network_not_connected));
		}
	}
	/** 受卡方验证返回结果检查 */
	private void doCardholderVerify() {
		// Builds the verification request from the transaction data kept in dataContainer and the
		// user input returned by buildCardholderIdCheck. The flow is otherwise the same as
		// doPurchase.
		Iso8583Message reqPacket = new Iso8583Message();
		UnionPayBean reqBean = new UnionPayBean();
		// 设置报文类型(消息类型、功能码、原因码响应码)
		reqPacket.setTransType(TransactionType.ID_RECOGNIZE);
		// 设置数据域
		reqBean.setPan(AppContext.pan);
		reqBean.setProcessCode(dataContainer.processCode);
		reqBean.setAmount(dataContainer.amount);
		reqBean.setSystemsTraceAuditNumber(dataContainer.traceNumber);
		reqBean.setDateExpiration(AppContext.expiryDate);
		reqBean.setPosConditionCode("00");
		reqBean.setRetrievalReferenceNumber(dataContainer.retrievalReferenceNumber);
		reqBean.setCardAcceptorTerminalId(AppContext.getTerminalId());
		reqBean.setCardAcceptorId(AppContext.getMerchantId());
		reqBean.setCardholderIDCheck(dataContainer.buildCardholderIdCheck());
		reqBean.setMsgTypeCode("22");
		// 批次号
		reqBean.setBatchNo(dataContainer.batchNo);
		reqBean.setTerminalAbility("6");
		reqBean.setCardConditionCode("0");
		// 操作员号 数字
		reqBean.setOperator("01 ");
		reqBean.setCustomField632(AppContext.getCustomField632());
		// 设置交易
		reqPacket.setBean(reqBean);
		try {
			byte[] ua = MessagePacker.encode(reqPacket, this);
			// 组装发送消息包
			TransRequest msgPack = new TransRequest();
			msgPack.url = AppContext.getServerUrl();
			msgPack.account = AppContext.getAccount();
			msgPack.deviceId = AppContext.getPhoneId();
			msgPack.sessionId = AppContext.getSessionId();
			msgPack.key = AppContext.getLoginKey();
			msgPack.setBody(ua);
			// 发送8583消息包
			TransTask transTask = new TransTask();
			AppContext.requestTime = System.currentTimeMillis();
			ResponseTransBean bean = transTask.send(msgPack);
			AppContext.requestTime = System.currentTimeMillis() - AppContext.requestTime;
			if ("00".equals(bean.tag)) {
				UnionPayBean m_pkg = ResponseParser.decode(bean.isoMessage, this);
				responseCode = m_pkg.responseCode;
				icSystemRelated = m_pkg.icSystemRelated;
				if ("00".equals(responseCode)) {
					// Trace: a 1024 result sets 170809, and a 00 reply here sends 50.
					// fillDataContainer then resets the code to 000909, so the next 00 reply takes
					// the else branch and reports success.
					if ("170809".equals(dataContainer.processCode)) {
						// 受卡方验证通过 消费
						HandlerUtil.sendMessage(handler, 50, m_pkg);
					} else {
						settlementDate = m_pkg.getDateSettlement();
						settlementDate = settlementDate == null ? "1111" : settlementDate;
						retrievalReferenceNumber = m_pkg.getRetrievalReferenceNumber();
						retrievalReferenceNumber = retrievalReferenceNumber == null ? "203671381757" : retrievalReferenceNumber;
						HandlerUtil.sendMessage(handler, 100);
					}
				} else if ("C2".equals(responseCode)
						|| "C3"
								.equals(responseCode)) {
					// 受卡方验证不通过 重新验证
					HandlerUtil.sendMessage(handler, 50, m_pkg);
				} else {
					String error = AppContext.errorMessages.getMessage(responseCode, ErrorCategory.TRANS);
					AppLogger.debug("debug-98 errorMsg:" + error);
					HandlerUtil.sendMessage(handler, -100, error);
				}
			} else if ("01".equals(bean.tag)
					|| "02".equals(bean.tag)) {
				AppLogger.error("Trading-0");
				HandlerUtil.sendMessage(handler, -100, getString(R.string.error_phone_mac));
			} else {
				AppLogger.error("Trading-1");
				HandlerUtil.sendMessage(handler, -100, getString(R.string.error_other_code));// 其他错误
			}
		} catch (NetworkException e) {
			AppLogger.error("Trading-2", e);
			HandlerUtil.sendMessage(handler, -200);// 网络及服务器错误
		} catch (MacException me) {
			AppLogger.error("Trading-3", me);
			if (1 == me.errorType) {
				HandlerUtil.sendMessage(handler, -600);
			} else {
				HandlerUtil.sendMessage(handler, -700);
			}

		} catch (Exception e) {
			AppLogger.error("Trading-4", e);
			HandlerUtil.sendMessage(handler, -100, getString(R.string.error_other_code));
		}
	}
	// 获取MAC接口实现
	@Override
	public String generateMac(String reqMac) {
		// Cleared on each call so a failure from an earlier message does not end this wait.
		macFailed = false;
		// Sixteen zero characters are appended to reqMac before AppUtils.toMacInput converts it
		// for the device.
		AppContext.deviceController.a(AppUtils.toMacInput(reqMac + "0000000000000000"), new com.landicorp.b.a.e.l() {
			@Override
			public void a(int arg0, String arg1) {
				AppLogger.debug("计算mac失败:" + arg0 + "," + arg1);
				macFailed = true;
			}

			@Override
			public void a(byte[] arg0) {
				try {
					// US-ASCII is a charset every Java platform must support, so this decode does
					// not reach the catch.
					currentMac = new String(arg0, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
				AppLogger.debug("get mac:" + currentMac);
			}
		});
		// 轮询等待设备返回新的MAC
		int count = 0;
		// Polls every 200 ms for at most 101 rounds (about 20 s) until the device delivers a MAC
		// that differs from the previous one. This sleeps, so it must only run on a worker thread,
		// as the encode calls in doPurchase and doCardholderVerify do. If no new MAC arrives,
		// an IllegalStateException is thrown.
		while (count <= 100) {
			try {
				Thread.sleep(200);
				if (macFailed) {
					break;
				}
				AppLogger.debug("sleep oldMac" + currentMac + ",mac:" + lastMac);
				if (currentMac != null && !currentMac.equals(lastMac)) {
					lastMac = currentMac;
					break;
				}
				count++;
			} catch (InterruptedException e) {
			}
		}
		// An interrupted sleep skips count++, so interruptions lengthen the wait beyond 101
		// rounds.
		if (macFailed || count > 100) {
			throw new IllegalStateException("device mac calculation failed");
		}
		AppLogger.debug("generate mac: " + lastMac);
		return lastMac;
	}
	// =========================android系统方法override=========================
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 144 comes from verifyCardholder. For result 256, verifyType 2 supplies only a
		// check code; any other type supplies CVV2, expiry, ID and phone. Other result codes do
		// nothing, which leaves the stopped screen as it is.
		if (144 == requestCode) {
			if (256 == resultCode) {
				// 受卡方验证完成
				if (dataContainer.verifyType == 2) {
					dataContainer.setCheckCode(data.getStringExtra("checkCode"));
				} else {
					dataContainer.setCvv2(data.getStringExtra("cvv2"));
					dataContainer.setValidDate(data.getStringExtra("validDate"));
					dataContainer.setIdCardNumber(data.getStringExtra("IDCardNo"));
					dataContainer.setPhoneNumber(data.getStringExtra("phoneNo"));
				}
				// Message 60 without 1024 calls startCardholderVerify with the process code
				// verifyCardholder chose.
				HandlerUtil.sendMessage(handler, 60);
			} else if (1280 == resultCode) {
				// 受卡方验证错误
				HandlerUtil.sendMessage(handler, -100, getString(R.string.cv_input_t6));
			} else if (1024 == resultCode) {
				HandlerUtil.sendMessage(handler, 60, 1024);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onClick(View v) {
		// Only the continue button is handled; it returns to ConsumeScreen and closes this screen.
		switch (v.getId()) {
		case R.id.swipe_continue:
			startActivity(new Intent(this, ConsumeScreen.class));
			finish();
			break;
		default:
			break;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layout and views must exist before startPurchase, which may call showError at once.
		setContentView(R.layout.transaction_layout);
		initViews();
		startPurchase();
		dataContainer = new TransData();
	}
	@Override
	protected void onDestroy() {
		// Cancelling prevents onFinish from updating views after the activity is gone.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		handler = null;
		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys (24 and 25) are consumed so they do nothing on this screen.
		if (keyCode == 25 || keyCode == 24) {
			return true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {// 返回键
			// Back is blocked while a request is running; afterwards it returns to ConsumeScreen.
			if (trading) {
				AppUtils.showTip(this, getString(R.string.trading));
			} else {
				startActivity(new Intent(this, ConsumeScreen.class));
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** 60秒时间限制 类 */
	class TradeCountDownTimer extends CountDownTimer {
		/**
		 * Created in startPurchase and startCardholderVerify; both pass 60 000 ms and 1 000 ms.
		 */
		public TradeCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		@Override
		public void onFinish() {
			secondView.setText("0");
			// Cancelling is repeated here before showError also cancels it, so the timer cannot
			// tick after the timeout.
			if (countDownTimer != null) {
				countDownTimer.cancel();
			}
			showError(getString(R.string.error_operator_timeout,getString(R.string.error_net)));
		}
		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division drops partial seconds: 59 999 ms left shows "59".
			long value = millisUntilFinished / 1000;
			secondView.setText(value + "");
		}
	}

}
