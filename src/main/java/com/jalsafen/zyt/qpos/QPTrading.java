/*
 * Runs a single card purchase against a card reader. It checks the network and the device and
 * starts a 60-second countdown. A worker thread then packs an ISO 8583 purchase, has the reader
 * produce the MAC through generateMac, posts the request with TransTask and turns the reply into
 * integer codes sent to handler. handleMessage runs on the main thread and routes those codes to
 * an error screen, to cardholder verification (TransCardHolderVerify, then sendIdRecognize), or to
 * success. On success, IC cards first send the authorization data to the reader and wait for a
 * PosListener callback that builds the signing field 55, while other cards go straight to QPSign.
 * State is shared through fields written by worker threads and read after a handler message, and
 * through static AppContext values left by the card read.
 */
package com.jalsafen.zyt.qpos;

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
import com.jalsafen.utils.phone.response.ResponseTransBean;
import com.jalsafen.utils.phone.client.TransTask;
import com.jalsafen.utils.phone.error.CommException;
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
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.util.constant.ErrorCategory;
import com.jalsafen.zyt.util.model.TransData;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.TransCardHolderVerify;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Acts as its own MacProvider. MessagePacker.pack receives this activity, so the MAC step of both
 * requests goes through generateMac and the reader.
 */
public class QPTrading extends Activity implements View.OnClickListener, MacProvider {

	/** true 为交易过程中 false 为非交易过程*/
	private boolean onTransaction = true;
	/** 解析后台返回的responseCode values C1 C2 C3 可识别持卡人的返回码 **/
	private String responseCode = "99";

	/**
	 * Result-screen views looked up in bindViews. showError hides the countdown group
	 * (countDownView, second, secondLabel) and reveals the failure group and the continue button.
	 */
	private RelativeLayout content;
	private TextView countDownView;
	private TextView second;
	private TextView secondLabel;
	private ImageView resultImg;
	private TextView failLabel;
	private TextView failReason;
	private Button btnContinueSwipe;

	private TextView title;
	/** 签名界面使用的55域数据 **/
	private String field55ForSign;
	/** 交易成功后的清算日期 **/
	private String settlementDate;

	/** 交易成功后的检索参考号（37域） **/
	private String retrievalReferenceNumber;

	/** 交易成功后发送给IC卡的授权数据 **/
	private String AuthData;

	/** 记录交易时的错误码 **/
	private String errorCode;

	/** 60秒刷卡读秒Timer Instance **/
	private TimeoutTimer timer;
	
	/**
	 * TLV text that buildField55 parses. The listener sets it from AppContext.field55 right before
	 * each build.
	 */
	private String tlvData;
	/**
	 * MAC returned by the previous generateMac call. A reader reply counts as new only when it
	 * differs from this value.
	 */
	private String macValue = null;
	/**
	 * Written by PosListener.e(String) on the reader's callback thread and polled by generateMac
	 * on the worker thread, hence volatile.
	 */
	private volatile String oldMac = null;
	/** 可识别持卡人验证所用的交易数据 **/
	private TransData tradeData = new TransData();

	/** POS设备监听器 **/
	private com.dspread.xpos.a_2.j posListener = new PosListener();

	/** 分发消息用的Handler **/
	private Handler handler = new Handler() {
		// Handles every code posted by the worker threads, the reader callbacks and
		// onActivityResult. It clears onTransaction first, so back is allowed again unless a case
		// starts a new request; startIdRecognize sets it back to true.
		@Override
		public void handleMessage(Message msg) {
			onTransaction = false;
			switch (msg.what) {
			
			// 50 means a response asked for cardholder verification. The countdown stops, the
			// reference fields are copied into tradeData, then the verify screen opens.
			case 50:
				stopTimer();
				UnionPayBean unionPayBean = (UnionPayBean) msg.obj;
				fillTradeData(unionPayBean);
				startCardholderVerify(unionPayBean);
				break;

			// 60 means the verify screen returned. startIdVerify only changes the process code to
			// 170809 and then runs the same request as startIdRecognize.
			case 60:
				if (msg.arg1 == 1024) {
					startIdVerify();
				} else {
					startIdRecognize();
				}
				break;
			// 100 means approval. confirmOrder either waits for the reader (IC cards) or goes
			// straight to signing.
			case 100:
				AppLogger.info("交易成功了 ！！！");
				confirmOrder();
				break;
			// 300 is posted by the reader callbacks once field55ForSign has been built.
			case 300:
				goToSign();
				break;
			// -100 cancels the EMV flow for IC cards before showing the text. -101 (below) only
			// shows the text and is used when a device call itself failed.
			case -100:
				abortTrade(msg.obj == null ? "" : (String) msg.obj);
				break;
			// -200 comes from a CommException. -600 and -700 split a MacException into code 1 and
			// any other code.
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
			case -101:
				showError(msg.obj == null ? "" : (String) msg.obj);
				break;

			default:
				break;
			}
		}

	};

	/** 执行交易 **/
	private void startPayment() {
		// Either failed check shows the error screen and returns before the timer or the thread
		// exists.
		if (!AppUtils.isNetworkAvailable(this)) {
			showError(getString(R.string.network_not_connected));
			return;
		}
		if (!AppUtils.isDeviceAvailable(DeviceType.Qpos)) {
			showError(getString(R.string.device_out));
			return;
		}

		// 60 s countdown ticking once per second. onFinish shows the timeout error when it runs
		// out.
		timer = new TimeoutTimer(60000L, 1000L);
		timer.start();
		onTransaction = true;
		// Network I/O and the MAC wait in generateMac both block, so the purchase runs off the
		// main thread and reports only through handler messages. An unexpected exception becomes
		// -100 with :E45.
		new Thread() {
			public void run() {
				try {
					sendPurchase();
				} catch (Exception e) {
					HandlerUtil.sendMessage(handler, -100, ":E45");
				}
			}

		}.start();
	}

	/**
	 * Copies amount, batch, reference number and trace number from the response so the follow-up
	 * request in sendIdRecognize reuses them. The process code starts as 000909 and may later
	 * become 000809 (startCardholderVerify) or 170809 (startIdVerify).
	 */
	private void fillTradeData(UnionPayBean unionPayBean) {
		tradeData.amount = unionPayBean.amount;
		tradeData.batchNo = unionPayBean.batchNo;
		tradeData.retrievalReferenceNumber = unionPayBean.retrievalReferenceNumber;
		tradeData.traceNumber = unionPayBean.systemsTraceAuditNumber;
		/** 处理码：可识别持卡人交易 **/
		tradeData.processCode = "000909";

		/** 卡有效期不为空时记录 **/
		if (!TextUtils.isEmpty(AppContext.expiryDate)) {
			tradeData.setValidDate(AppContext.expiryDate);
		}
	}

	/**
	 * 发送消费交易
	 */
	private void sendPurchase() {

		// Builds the request body from AppContext. It must already hold the amount, trace number,
		// card type, PIN block and card data from the card read.
		Iso8583Message packer = new Iso8583Message();
		UnionPayBean sendBean = new UnionPayBean();
		packer.setType(TransactionType.PURCHASE);
		sendBean.setProcessCode("000000");

		sendBean.setAmount(AppContext.amount);

		/** 11域 系统跟踪号 **/
		sendBean.setSystemsTraceAuditNumber(AppContext.traceNo);

		// For magnetic cards no PAN, expiry or chip data is set here; track 2 is set further down
		// for both card types.
		if ("MAGNETIC_CARD".equals(AppContext.cardType)) {
			// An all-F PIN block is treated as no PIN: entry mode 022 and no PIN fields. Any other
			// block sends 021 together with the block and the security control info.
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				/** 22域 服务点输入方式：021 输入密码，022 未输入密码 **/
				sendBean.setPosEntryModeCode("022");
			} else {
				/** 22域 服务点输入方式：021 输入密码，022 未输入密码 **/
				sendBean.setPosEntryModeCode("021");
				/** 个人密码数据 **/
				sendBean.setPin(AppContext.pinBlock);
				sendBean.setSecurityControlInfo("2000000000000000");
			}
		/** 22域 服务点输入方式：051 输入密码，052 未输入密码 **/
		} else if ("IC_CARD".equals(AppContext.cardType)) {
			// IC cards follow the same PIN rule with 052/051, and add PIN capture code 12 when a
			// PIN is present.
			if ("FFFFFFFFFFFFFFFF".equals(AppContext.pinBlock)) {
				sendBean.setPosEntryModeCode("052");
			} else{
				sendBean.setPosEntryModeCode("051");
				/** 服务点PIN获取码：12 **/
				sendBean.setPosPinCaptureCode("12");
				sendBean.setPin(AppContext.pinBlock);
				sendBean.setSecurityControlInfo("2000000000000000");
			}

			// IC cards also carry the PAN, expiry, sequence number and chip data from
			// AppContext.field55. A card type matching neither string sets no entry mode at all.
			sendBean.setPan(AppContext.pan);
			/** 卡有效期 **/
			sendBean.setDateExpiration(AppContext.expiryDate);
			/** 卡片序列号 **/
			sendBean.setCardSequenceNumber(AppContext.cardSequenceNumber);
			/** IC卡交易相关系统相关数据 **/
			sendBean.setICSystemRelated(AppContext.field55);
			/** 网络管理信息码 **/
			sendBean.setNetMngInfoCode("000");

			/** 终端读取能力 **/
			sendBean.setTerminalAbility("5");
			// Terminal ability is 5 here but 6 in sendIdRecognize.
			sendBean.setCardConditionCode("0");
		}

		/** 服务点条件码 **/
		sendBean.setPosConditionCode("00");

		sendBean.setTrack2(AppContext.track2);

		sendBean.setCardAcceptorTerminalId(AppContext.terminalId());

		sendBean.setCardAcceptorId(AppContext.merchantId());

		// 156 is the ISO 4217 numeric code for the Chinese yuan. PosListener.b() passes the same
		// code to the reader.
		sendBean.setCurrencyCode("156");

		// 持卡人核实数据
		TlvEntry[] tlvEntries = { new TlvEntry("DF40", AppContext.idCheckTagValue.getBytes()) };
		// Encodes idCheckTagValue with the platform default charset, wraps it in a single TLV with
		// tag DF40 and sends it hex-encoded.
		sendBean.setCardholderIDCheck(HexUtil.toHex(new TlvBuilder().build(tlvEntries)));

		/** 消息类型码 **/
		sendBean.setMsgTypeCode("22");
		/** 批次号 **/
		sendBean.setBatchNo(AppContext.batchNo);
		/** 操作员号 **/
		sendBean.setOperator("01 ");

		sendBean.setCustomField632(AppContext.customField632());
		packer.setBody(sendBean);

		try {

			// Passing this as the MacProvider ties the packing step to generateMac and therefore
			// to the reader.
			byte[] msg = MessagePacker.pack(packer, this);

			TransRequest transRequest = new TransRequest();
			transRequest.host = AppContext.serverHost();
			transRequest.port = AppContext.serverPort();
			transRequest.path = AppContext.serverPath();

			transRequest.appKey = AppContext.appKey();
			transRequest.key = AppContext.getLoginKey();
			transRequest.setMsg8583(msg);
			TransTask task = new TransTask();

			/** 计算交易所花费时间 **/
			AppContext.requestTime = System.currentTimeMillis();

			ResponseTransBean resBean = task.execute(transRequest);
			// requestTime first holds the start instant and is then overwritten with the elapsed
			// time. For example, start 1000 and end 1850 leave 850 ms.
			AppContext.requestTime = System.currentTimeMillis() - AppContext.requestTime;

			AppLogger.info(resBean.tag + "=-=-=-==");
			/** 从 respCode 中拿安卓post 返回的异常状态码 **/
			if ("00".equals(resBean.tag)) {

				/** 进来这一步表示解析返回报文正常 **/

				UnionPayBean unionPayBean = ResponseParser.parse(resBean.isoMessage, this);
				// responseCode and AuthData are kept in fields because startCardholderVerify and
				// confirmOrder read them later on the main thread.
				responseCode = unionPayBean.responseCode;
				AuthData = unionPayBean.authData;

				if ("00".equals(responseCode)) {
					AppContext.tradeSucceeded = true;
					/** 应答码为00，交易成功 **/
					settlementDate = unionPayBean.getDateSettlement();
					// A missing settlement date or reference number is replaced by a fixed
					// constant, so the uniqueSrc concatenation in goToSign never contains the text
					// null.
					settlementDate = (settlementDate == null) ? "1111"
							: settlementDate;
					retrievalReferenceNumber = unionPayBean
							.getRetrievalReferenceNumber();
					retrievalReferenceNumber = (retrievalReferenceNumber == null) ? "203671381757"
							: retrievalReferenceNumber;
					HandlerUtil.sendMessage(handler, 100);
				} else if (("C1".equals(responseCode))
						|| ("C2".equals(responseCode))) {

					/** C1、C2：进入持卡人身份验证 **/
					HandlerUtil.sendMessage(handler, 50, unionPayBean);

				} else if ("A0".equals(responseCode)) {
					// A0, and every code accepted by isRejectCode, leaves this screen for
					// QPInitializationQpos instead of showing an error. This is called from the
					// worker thread.
					startActivity(new Intent(this, QPInitializationQpos.class));
					finish();
				} else if (isRejectCode(responseCode)) {
					startActivity(new Intent(this, QPInitializationQpos.class));
					finish();
				} else if (TextUtils.isEmpty(unionPayBean.errorCode)) {
					// With no detailed error code, the message is looked up for responseCode under
					// TRANS. With one, the normalized code is looked up first, and responseCode is
					// used only when that lookup is empty.
					errorCode = responseCode;
					String errorMsg = AppContext.errorMessages.getMessage(
							responseCode, ErrorCategory.TRANS);
					HandlerUtil.sendMessage(handler, -100, errorMsg);
				} else {
					errorCode = AppUtils.normalizeCode(unionPayBean.errorCode);
					String errorMsg = AppContext.errorMessages.get(errorCode);
					errorMsg = (TextUtils.isEmpty(errorMsg)) ? AppContext.errorMessages
							.getMessage(responseCode, ErrorCategory.TRANS)
							: errorMsg;
					HandlerUtil.sendMessage(handler, -100, errorMsg);
				}

				/**************** 以下属于对Mac错误的处理 *****************/
			} else if ("01".equals(resBean.tag)
					|| "02".equals(resBean.tag)) {
				// Tags 01 and 02 show the phone MAC error. Tag 08, or an empty tag, leads to
				// QPInitializationQpos just like A0.
				HandlerUtil.sendMessage(handler, -100,
						getString(R.string.error_phone_mac));
			} else if ("08".equals(resBean.tag)) {
				startActivity(new Intent(this, QPInitializationQpos.class));
				finish();
			} else if (TextUtils.isEmpty(resBean.tag)) {
				startActivity(new Intent(this, QPInitializationQpos.class));
				finish();
			} else if (TextUtils.isEmpty(resBean.value)) {
				// responseCode is not updated on this path. It still holds its earlier value, "99"
				// on a first request, and that value is the one recorded and looked up.
				errorCode = responseCode;
				AppLogger.info("resBean.errMsg---NULL--" + responseCode);
				String errorMsg = AppContext.errorMessages.getMessage(responseCode, ErrorCategory.TRANS);
				AppLogger.info("errorMsg--" + errorMsg);
				HandlerUtil.sendMessage(handler, -100, errorMsg);
			} else {
				errorCode = AppUtils.normalizeCode(resBean.value);
				String errorMsg = AppContext.errorMessages.get(errorCode);
				errorMsg = (TextUtils.isEmpty(errorMsg)) ? AppContext.errorMessages
						.getMessage(responseCode, ErrorCategory.TRANS) : errorMsg;
				AppLogger.error("transErrCode---" + errorCode);
				HandlerUtil.sendMessage(handler, -100, errorMsg);

			}

		} catch (CommException e) {
			// CommException maps to the timeout screen (-200). MacException maps to -600 for code
			// 1 and to -700 otherwise. Anything else shows error_other_code.
			HandlerUtil.sendMessage(handler, -200);
		} catch (MacException e) {
			if (1 == e.code) {
				HandlerUtil.sendMessage(handler, -600);
			} else {
				HandlerUtil.sendMessage(handler, -700);
			}
		} catch (Exception e) {
			HandlerUtil.sendMessage(handler, -100,
					getString(R.string.error_other_code));
		}
	}

	/** 
	 * 根据应答码 C1 C2 C3 00 准备验证数据并进入持卡人验证界面
	 * @param unionPayBean；后台返回的 UnionPayBean
	 */
	private void startCardholderVerify(UnionPayBean unionPayBean) {
		// C1 wipes any card data already gathered in tradeData. It matches none of the later
		// branches, so it opens the verify screen directly.
		if ("C1".equals(responseCode)) {
			tradeData.clearCardData();
		}
		if ("C2".equals(responseCode)) {
			// C2 and C3 must carry a check code that tradeData accepts, otherwise the trade aborts
			// with :E67. C2 then switches the process code to 000809 and clears the stored check
			// code; C3 keeps both.
			String checkCode = unionPayBean.getCardholderIDCheck();
			if (!tradeData.isCheckValid(checkCode)) {
				HandlerUtil.sendMessage(handler, -100, ":E67");
				return;
			}
			tradeData.processCode = "000809";
			tradeData.setCheckCode("");
		} else if ("C3".equals(responseCode)) {
			String checkCode = unionPayBean.getCardholderIDCheck();
			if (!tradeData.isCheckValid(checkCode)) {
				// 校验数据无效，跳转到错误页面
				HandlerUtil.sendMessage(handler, -100, ":E67");
				return;
			}
		} else if ("00".equals(responseCode)) {
			// 00 arrives here from sendIdRecognize when the process code was 170809. The check
			// code is cleared before the next verify round.
			tradeData.setCheckCode("");
		}

		// onActivityResult matches request code 144. tradeData travels as an extra, and the
		// entered values come back as separate extras.
		Intent intent = new Intent(QPTrading.this, TransCardHolderVerify.class);
		intent.putExtra("dataContainer", tradeData);
		startActivityForResult(intent, 144);

	}
/** 终止交易并显示错误信息*/
	private void abortTrade(String msg) {

		/** IC卡交易时通知设备结束流程 **/
		if ("IC_CARD".equals(AppContext.cardType)) {

			// cancelEmv runs on its own thread so the error screen below appears at once. A
			// failure is posted as -101, which only shows text and does not re-enter abortTrade.
			new Thread() {
				public void run() {
					try {
						AppContext.qposService.cancelEmv();
					} catch (Exception e) {
						HandlerUtil.sendMessage(handler,
								-101,
								getString(R.string.error_call_dev, ":E51")
										+ getString(R.string.error_conform_order));
					}
				}

			}.start();
		}
		onTransaction = false;
		showError(msg);

		if (null != timer) {
			timer.cancel();
		}

	}

	/**
	 * 跳转到签名界面
	 */
	private void goToSign() {
		// tradeFinished is set before leaving. field55ForSign is attached only for IC cards.
		// uniqueSrc is settlementDate and retrievalReferenceNumber joined with no separator.
		AppContext.tradeFinished = true;
		Intent intent = new Intent(QPTrading.this, QPSign.class);
		if ("IC_CARD".equals(AppContext.cardType)) {
			intent.putExtra("field55ForSign", field55ForSign);
		}
		intent.putExtra("uniqueSrc", settlementDate + retrievalReferenceNumber);
		intent.putExtra("retrievalReferenceNumber", retrievalReferenceNumber);
		
		if(timer != null){
			timer.cancel();
		}

		startActivity(intent);
		finish();
	}

	/**
	 * 交易失败展示错误信息
	 * 
	 */
	private void showError(String msg) {

		// An empty message is replaced by a generic text ending in errorCode, or in "server err"
		// when errorCode is empty. For example, errorCode 51 gives "交易失败 ：51".
		if (TextUtils.isEmpty(msg)) {
			if (TextUtils.isEmpty(errorCode)) {
				msg ="交易失败 ：server err";
			} else {
				msg ="交易失败 ："+errorCode;
			}
		}

		// Marks the trade finished, re-enables the back key and stops the countdown, so onFinish
		// cannot later overwrite this message with the timeout text.
		AppContext.tradeFinished = true;
		onTransaction = false;
		if (null != timer) {
			timer.cancel();
		}

		// Switches from countdown to result: countdown views hidden; wrong image, failure label,
		// reason and the continue button shown.
		content.setBackgroundResource(R.drawable.check_blank_bg);
		countDownView.setVisibility(View.GONE);
		second.setVisibility(View.GONE);
		secondLabel.setVisibility(View.GONE);
		btnContinueSwipe.setVisibility(View.VISIBLE);
		resultImg.setVisibility(View.VISIBLE);

		title.setText(getString(R.string.transaction_error));

		btnContinueSwipe.setText(R.string.btn_continue_swipe);

		failLabel.setVisibility(View.VISIBLE);
		failReason.setVisibility(View.VISIBLE);

		resultImg.setImageResource(R.drawable.wrong);
		failReason.setText(msg);
	}

	/**
	 * 交易成功后：IC卡将授权数据发送给设备，其他卡直接进入签名
	 */
	private void confirmOrder() {
		// For IC cards, the fixed prefix 8A023030 plus AuthData (empty when null) goes to the
		// reader. Signing then waits for PosListener.b(String) or c(String) to post 300. A failed
		// call posts -101 with :E48.
		if ("IC_CARD".equals(AppContext.cardType)) {
			new Thread() {
				public void run() {
					try {
						AppContext.qposService.sendAuthResponse("8A023030"
								+ (AuthData == null ? "" : AuthData));
					} catch (Exception e) {
						HandlerUtil.sendMessage(handler,
								-101,
								getString(R.string.error_call_dev, ":E48")
										+ getString(R.string.error_conform_order));
					}
				}

			}.start();
		} else {
			goToSign();
		}

	}

	/** 判断是否为需要重新初始化设备的错误码 **/
	private boolean isRejectCode(String responseCode) {
		// True only for a non-empty code equal to one of six six-digit values. For example, 000037
		// gives true and 37 gives false; null and empty give false.
		return !TextUtils.isEmpty(responseCode)
				&& ("000035".equals(responseCode)
						|| "000038".equals(responseCode)
						|| "000015".equals(responseCode)
						|| "000016".equals(responseCode)
						|| "000037".equals(responseCode) || "000105"
							.equals(responseCode));
	}


	/** 根据IC卡刷卡时能够返回的TLV数据，封装后台要求55域字段内容 **/
	private String buildField55() {
		// Stays empty when tlvData cannot be parsed or any of 9F26, 95, 9F36, 82 or 9F37 is
		// missing, because the exception is swallowed. The signing screen then receives an empty
		// string.
		String field55 = "";

		try {
			Map tlvmap = TlvParser.parseMap(tlvData);
			AppLogger.info("tlvmap: " + tlvmap);

			// Encapsulate the emv data
			String arqc = ((TlvEntry) tlvmap.get("9F26")).getValue();
			String tvr = ((TlvEntry) tlvmap.get("95")).getValue();
			String panSn =  AppContext.cardSequenceNumber;

			AppLogger.info("panSn: " + panSn);
			// Each part is tag, fixed length byte, then value in hex, so each value must already
			// have that length. 9F26 with 08 needs 16 hex characters, 95 with 05 needs 10, 9F36
			// and 82 with 02 need 4, and 9F37 with 04 needs 8. The sequence number is padded to 4
			// characters.
			field55 = "9F2608" + arqc + "9505" + tvr + "5F3402"
					+ HexUtil.padLeft(panSn,4) + "9F3602"
					+ ((TlvEntry) tlvmap.get("9F36")).getValue() + "8202"
					+ ((TlvEntry) tlvmap.get("82")).getValue() + "9F3704"
					+ ((TlvEntry) tlvmap.get("9F37")).getValue();

		} catch (Exception ex) {

		}
		AppLogger.info("field55 for sign:" + field55);
		return field55;
	}

	/** 停止计数 */
	private void stopTimer() {
		// Called only when verification starts. The trade counts as finished, the back key works,
		// and the seconds display reads 0 while the verify screen is open.
		AppContext.tradeFinished = true;
		onTransaction = false;
		second.setText("0");
		if (null != timer) {
			timer.cancel();
		}
	}

	/**
	 * Must run after setContentView, since every lookup targets transaction_layout. showError and
	 * the timer dereference these fields.
	 */
	private void bindViews() {

		content = (RelativeLayout) findViewById(R.id.content);
		title = (TextView) findViewById(R.id.title);

		resultImg = (ImageView) findViewById(R.id.transaction_result);
		countDownView = (TextView) findViewById(R.id.count_down);
		second = (TextView) findViewById(R.id.second);
		secondLabel = (TextView) findViewById(R.id.secondLabel);

		btnContinueSwipe = (Button) findViewById(R.id.swipe_continue);
		failLabel = (TextView) findViewById(R.id.fail_label);
		failReason = (TextView) findViewById(R.id.fail_reason);

		btnContinueSwipe.setOnClickListener(this);
	}

	/** 可识别持卡人验证 */
	private void startIdVerify() {
		// Reached for verify result 1024. It changes only the process code; a 00 reply under
		// 170809 then loops back to the verify screen instead of finishing.
		tradeData.processCode = "170809";
		startIdRecognize();
	}

	/** 执行认证，检查 当前是否有网和Qpos 是否正确连接 */
	private void startIdRecognize() {
		// Same checks, fresh 60 s timer and worker thread as startPayment; stopTimer has already
		// cancelled the earlier timer. Unexpected exceptions post :E68.
		if (!AppUtils.isNetworkAvailable(this)) {
			showError(getString(R.string.network_not_connected));
			return;
		}
		if (!AppUtils.isDeviceAvailable(DeviceType.Qpos)) {
			showError(getString(R.string.device_out));
			return;
		}

		timer = new TimeoutTimer(60000L, 1000L);
		timer.start();
		onTransaction = true;
		new Thread() {
			public void run() {
				try {
					sendIdRecognize();
				} catch (Exception e) {
					HandlerUtil.sendMessage(handler, -100, ":E68");
				}
			}

		}.start();
	}

	/**
	 * 发送持卡人身份认证交易
	 */
	private void sendIdRecognize() {

		// Fills the request from tradeData rather than AppContext, so amount, trace number, batch
		// and reference number match the first response. The cardholder check data is what the
		// verify screen returned.
		Iso8583Message packer = new Iso8583Message();
		UnionPayBean sendBean = new UnionPayBean();
		packer.setType(TransactionType.ID_RECOGNIZE);
		sendBean.setPan(AppContext.pan);
		sendBean.setProcessCode(tradeData.processCode);
		sendBean.setAmount(tradeData.amount);
		sendBean.setSystemsTraceAuditNumber(tradeData.traceNumber);
		sendBean.setDateExpiration(AppContext.expiryDate);

		/** 服务点条件码 **/
		sendBean.setPosConditionCode("00");
		/** 检索参考号 **/
		sendBean.setRetrievalReferenceNumber(tradeData.retrievalReferenceNumber);
		sendBean.setCardAcceptorTerminalId(AppContext.terminalId());
		sendBean.setCardAcceptorId(AppContext.merchantId());
		/** TLV标签持卡人核实方式编码 **/

		sendBean.setCardholderIDCheck(tradeData.getCardholderCheck());

		/** 消息类型码 **/
		sendBean.setMsgTypeCode("22");
		/** 批次号 **/
		sendBean.setBatchNo(tradeData.batchNo);

		/** 终端读取能力 **/
		sendBean.setTerminalAbility("6");

		// Card condition and operator match the purchase; only the terminal ability above differs
		// (6 instead of 5).
		sendBean.setCardConditionCode("0");
		sendBean.setOperator("01 ");

		sendBean.setCustomField632(AppContext.customField632());
		packer.setBody(sendBean);

		try {

			byte[] msg = MessagePacker.pack(packer, this);

			TransRequest transRequest = new TransRequest();
			transRequest.host = AppContext.serverHost();
			transRequest.port = AppContext.serverPort();
			transRequest.path = AppContext.serverPath();

			transRequest.appKey = AppContext.appKey();
			transRequest.key = AppContext.getLoginKey();
			transRequest.setMsg8583(msg);
			TransTask task = new TransTask();

			/** 计算交易所花费时间 **/
			AppContext.requestTime = System.currentTimeMillis();

			ResponseTransBean resBean = task.execute(transRequest);
			AppContext.requestTime = System.currentTimeMillis() - AppContext.requestTime;

			// 从 respCode 中拿安卓post 返回的异常状态码
			if ("00".equals(resBean.tag)) {
				/** 进来这一步表示解析返回报文正常 **/

				UnionPayBean unionPayBean = ResponseParser.parse(resBean.isoMessage, this);

				responseCode = unionPayBean.responseCode;
				AuthData = unionPayBean.authData;

				// A 00 reply under 170809 opens the verify screen again (message 50). Under any
				// other process code it is the final approval and follows the purchase success
				// path.
				if ("00".equals(responseCode)) {

					if ("170809"
							.equals(tradeData.processCode)) {
						HandlerUtil.sendMessage(handler, 50, unionPayBean);
					} else {

						/** 可识别持卡人交易成功走流程调到交易成功界面 **/
						settlementDate = unionPayBean.getDateSettlement();
						settlementDate = (settlementDate == null) ? "1111"
								: settlementDate;
						retrievalReferenceNumber = unionPayBean
								.getRetrievalReferenceNumber();
						retrievalReferenceNumber = (retrievalReferenceNumber == null) ? "203671381757"
								: retrievalReferenceNumber;
						HandlerUtil.sendMessage(handler, 100);
					}
				} else if (("C2".equals(responseCode))
						|| ("C3".equals(responseCode))) {
					/** C2、C3：继续持卡人验证 **/
					HandlerUtil.sendMessage(handler, 50, unionPayBean);
				} else {
					// Any other response code, including A0 or the isRejectCode values, only shows
					// the message for responseCode. Unlike sendPurchase, there is no reinitialize
					// branch here.
					String errorMsg = AppContext.errorMessages
							.getMessage(responseCode, ErrorCategory.TRANS);
					HandlerUtil.sendMessage(handler, -100, errorMsg);

				}

				/**************** 以下属于对Mac错误的处理 *****************/
			} else if ("01".equals(resBean.tag)
					|| "02".equals(resBean.tag)) {
				HandlerUtil.sendMessage(handler, -100,
						getString(R.string.error_phone_mac));
			} else {
				// Any tag other than 00, 01 or 02, including an empty one, shows error_other_code.
				HandlerUtil.sendMessage(handler, -100,
						getString(R.string.error_other_code));
			}
		} catch (CommException e) {
			HandlerUtil.sendMessage(handler, -200);
		} catch (MacException e) {
			if (1 == e.code) {
				HandlerUtil.sendMessage(handler, -600);
			} else {
				HandlerUtil.sendMessage(handler, -700);
			}
		} catch (Exception e) {
			HandlerUtil.sendMessage(handler, -100,
					getString(R.string.error_other_code));
		}
	}

	@Override
	public String generateMac(String mac) {
		// Converts the input to bytes, reduces it with HexUtil.generateMac and sends the hex
		// result to the reader with argument 5. The reply arrives asynchronously in
		// PosListener.e(String), which sets oldMac.
		byte[] macbyte = AppUtils.toBytes(mac);
		AppLogger.info("generateMacWithPos: " + HexUtil.bytesToHex(macbyte));
		byte[] ecb = HexUtil.generateMac(macbyte);
		AppLogger.info("ecb: " + HexUtil.bytesToHex(ecb));
		AppContext.qposService.sendMacData(HexUtil.bytesToHex(ecb), 5);
		// Up to 101 polls of 200 ms, about 20.2 s. If no new value arrives, an
		// IllegalStateException is thrown.
		int i = 0;
		// 等待设备回调返回新的MAC，被中断时不计次数
		while (i <= 100) {
			try {
				Thread.sleep(200);
				AppLogger.info("sleep oldMac" + oldMac + ",mac:" + macValue);
				// A reply is detected only when oldMac is non-null and differs from the previously
				// returned MAC. So the first call accepts any reply, while later calls need a
				// changed value.
				if(oldMac != null && !oldMac.equals(macValue)){
					macValue = oldMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
			}
		}
		// i ends above 100 only when the loop ran out without a break.
		if (i > 100) {
			throw new IllegalStateException("MAC not received from device");
		}
		AppLogger.info("generate mac: " + macValue);
		return macValue;
	}
	/** 处理持卡人验证界面的返回结果 **/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only request 144 is handled. 256 copies the entered values into tradeData (the check
		// code when verifyType is 2, otherwise CVV2, expiry, ID number and phone) and posts 60.
		// 1280 aborts with cv_input_t6. 1024 posts 60 with 1024, and case 60 picks startIdVerify
		// when arg1 is 1024. Any other result posts nothing.
		if (144 == requestCode) {
			if (256 == resultCode) {
				if (tradeData.verifyType == 2) {
					tradeData.setCheckCode(data.getStringExtra("checkCode"));
				} else {
					tradeData.setCvv2(data.getStringExtra("cvv2"));
					tradeData.setValidDate(data.getStringExtra("validDate"));
					tradeData.setIdCardNo(data.getStringExtra("IDCardNo"));
					tradeData.setPhoneNo(data.getStringExtra("phoneNo"));
				}

				HandlerUtil.sendMessage(handler, 60);

			} else if (1280 == resultCode) {
				HandlerUtil.sendMessage(handler, -100,
						getString(R.string.cv_input_t6));
			} else if (1024 == resultCode) {
				HandlerUtil.sendMessage(handler, 60, 1024);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		// The continue button, made visible only by showError, opens ConsumeScreen and closes this
		// screen.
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
		// Views must be bound before startPayment, because its checks may call showError
		// immediately.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_layout);
		bindViews();

		startPayment();
		// sendPurchase never reads tradeData. The first values enter it through fillTradeData when
		// a verification reply arrives.
		tradeData = new TransData();
	}

	@Override
	protected void onDestroy() {

		// Cancelling the countdown keeps onFinish from updating views after the screen is
		// destroyed. The handler reference is then dropped.
		if (null != timer) {
			timer.cancel();
		}
		handler = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is refused with a toast while onTransaction is true; otherwise it returns to
		// ConsumeScreen. Volume keys are consumed and do nothing here.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (onTransaction) {
				AppUtils.showToast(this, getString(R.string.trading));
			} else {
				startActivity(new Intent(this, ConsumeScreen.class));
				finish();
			}
			return true;
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 刷卡读秒Timer
	 */
	class TimeoutTimer extends CountDownTimer {

		public TimeoutTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Expiry shows the same network timeout message as a CommException.
			second.setText("0");
			if (null != timer) {
				timer.cancel();
			}
			showError(getString(R.string.error_operator_timeout,
					getString(R.string.error_net)));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates. For example, 59,999 ms left shows 59, and 999 ms shows
			// 0.
			Long siMillisUntilFinished = millisUntilFinished / 1000;
			second.setText(siMillisUntilFinished + "");

		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registers posListener with the shared reader service each time the screen comes to the
		// front. The reader callbacks handled below arrive through it.
		AppContext.qposService.setListener(posListener);
	}
	/** pos设备监听 **/
	class PosListener implements com.dspread.xpos.a_2.j {

		/**
		 * Only the callbacks with real bodies act on the reader. The empty overrides ignore their
		 * events, and the logging ones only record the argument.
		 */
		@Override
		public void a() {
			AppLogger.info("onRequestWaitingUser");
			
		}

		@Override
		public void a(int arg0, String arg1, String arg2) {
			
		}

		@Override
		public void a(com.dspread.xpos.a_2.e arg0) {
			AppLogger.info("onRequestDisplay: "+arg0);
			
		}

		@Override
		public void a(com.dspread.xpos.a_2.g arg0, Hashtable<String, String> arg1) {
			
		}

		@Override
		public void a(com.dspread.xpos.a_2.i arg0) {
			AppLogger.info("onError: "+arg0);
			
		}

		@Override
		public void a(com.dspread.xpos.a_2.k arg0) {
			
		}

		@Override
		public void a(com.dspread.xpos.a_2.m arg0) {
			
		}

		@Override
		public void a(String arg0) {
			
		}

		@Override
		public void a(ArrayList<String> arg0) {
			// Answers with index 0 without inspecting the list.
			AppContext.qposService.selectKey(0);
		}

		@Override
		public void a(HashMap<String, String> arg0) {
			
		}

		@Override
		public void a(Hashtable<String, String> arg0) {
			
		}

		@Override
		public void a(LinkedHashMap<Integer, String> arg0) {
			
		}

		@Override
		public void a(boolean arg0) {
			
		}

		@Override
		public void a(boolean arg0, String arg1) {
			
		}

		@Override
		public void a(boolean arg0, String arg1, int arg2) {
			
		}

		@Override
		public void a(boolean arg0, String arg1, String arg2, int arg3) {
			
		}

		@Override
		public void a(boolean arg0, Hashtable<String, String> arg1) {
			
		}

		@Override
		public void a(byte[] arg0) {
			
		}

		@Override
		public void b() {
			// Leading zeros are stripped before starting the reader trade. For example,
			// 000000001250 becomes 1250, and an all-zero amount becomes an empty string.
			String curAmount = AppContext.amount.replaceAll("^(0+)", "");
			AppContext.qposService.startTrade(curAmount, "", "156",
					com.dspread.xpos.a_2.l.GOODS);
			AppLogger.info(curAmount +"多少钱，多少钱！");
			
		}

		@Override
		public void b(com.dspread.xpos.a_2.m arg0) {
			
		}

		@Override
		public void b(String arg0) {
			// The argument must decode as hex. Otherwise -101 with :E531 shows an error without
			// cancelling the EMV flow.
			if (HexUtil.hexToBytes(arg0) == null) {
				HandlerUtil.sendMessage(handler,
						-101,
						getString(R.string.error_call_dev, ":E531")
								+ getString(R.string.error_conform_order));
			} else{
				// The argument is only checked as hex. The TLV data actually used comes from
				// AppContext.field55.
				tlvData = AppContext.field55;
				AppLogger.info("TCvalue:--------" + tlvData);

				// The result is kept for goToSign, and 300 then moves to the signing screen.
				field55ForSign = buildField55();
				AppLogger.info("field55ForSign:--------"
						+ field55ForSign);
				
				
				HandlerUtil.sendMessage(handler, 300);
			}
			
		}

		@Override
		public void b(Hashtable<String, String> arg0) {
			
		}

		@Override
		public void b(boolean arg0) {
			
		}

		@Override
		public void b(boolean arg0, String arg1) {
			
		}

		@Override
		public void b(boolean arg0, String arg1, int arg2) {
			
		}

		@Override
		public void b(boolean arg0, String arg1, String arg2, int arg3) {
			
		}

		@Override
		public void b(boolean arg0, Hashtable<String, Object> arg1) {
			
		}

		@Override
		public void c() {
			AppContext.qposService.setPinEntry(true);
			
		}

		@Override
		public void c(String arg0) {
			// Same handling as b(String): hex check, field 55 rebuilt from AppContext.field55,
			// then 300 to sign.
			if (HexUtil.hexToBytes(arg0) == null) {
				HandlerUtil.sendMessage(handler,
						-101,
						getString(R.string.error_call_dev, ":E531")
								+ getString(R.string.error_conform_order));
			} else{
				tlvData = AppContext.field55;
				
				field55ForSign = buildField55();
				AppLogger.info("field55ForSign+++: " + field55ForSign);

				HandlerUtil.sendMessage(handler, 300);
			}
			
		}

		@Override
		public void c(Hashtable<String, String> arg0) {
			
		}

		@Override
		public void c(boolean arg0) {
			
		}

		@Override
		public void c(boolean arg0, String arg1) {
			
		}

		@Override
		public void d() {
			// Sends the device clock as 14 digits in yyyyMMddHHmmss order.
			String time = new SimpleDateFormat("yyyyMMddHHmmss")
			.format(Calendar.getInstance().getTime());
	AppContext.qposService.sendTime(time);
		}

		@Override
		public void d(String arg0) {
			
		}

		@Override
		public void d(Hashtable<String, String> arg0) {
			
		}

		@Override
		public void d(boolean arg0) {
			
		}

		@Override
		public void e() {
					
		}

		@Override
		public void e(String arg0) {
			HexUtil.bytesToHex(HexUtil.toHexAscii(HexUtil.hexToBytes(arg0)));
			// Keeps the first 8 characters, which ends the polling loop in generateMac. The
			// argument needs at least 8 characters, since substring throws otherwise.
			oldMac = arg0.substring(0, 8);
			
		}

		@Override
		public void e(boolean arg0) {
			
		}

		@Override
		public void f() {	
		}

		@Override
		public void f(String arg0) {
			
		}

		@Override
		public void f(boolean arg0) {
			
		}

		@Override
		public void g() {
			
		}

		@Override
		public void g(String arg0) {
			
		}

		@Override
		public void g(boolean arg0) {
			
		}

		@Override
		public void h() {
			// Replies with the fixed code 000000 each time this callback fires.
			AppContext.qposService.sendCode("000000");
		}

		@Override
		public void h(String arg0) {
			
		}

		@Override
		public void i() {
			
		}

		@Override
		public void j() {
			
		}

		@Override
		public void k() {
			
		}

		@Override
		public void l() {
			
		}

	}
}
