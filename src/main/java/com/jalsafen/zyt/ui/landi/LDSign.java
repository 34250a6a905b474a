/*
 * An Android screen that captures a handwritten signature for a card transaction and converts it
 * through BMP files into a .jbg file. It sends the hex of that file inside an ISO 8583 message
 * through SignPicTask. A background thread does the capture, encoding and sending, then posts a
 * code to messageHandler, which shows the result on the UI thread. The signature hex and field 55
 * are stored under keys built from the retrieval reference number, so a later run in mode 0 can
 * resend them without a canvas. Transaction details are shared with the rest of the app through
 * static AppContext fields, and the MAC for the message comes back through calculateMac.
 */
package com.jalsafen.zyt.ui.landi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.MacProvider;
import com.jalsafen.utils.iso8583.MessagePacker;
import com.jalsafen.utils.iso8583.ResponseParser;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.util.HexUtil;
import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.iso8583.common.TransactionType;
import com.jalsafen.utils.model.Order;
import com.jalsafen.utils.model.request.SignPicRequest;
import com.jalsafen.utils.phone.client.SignPicTask;
import com.jalsafen.utils.phone.error.CommException;
import com.jalsafen.utils.phone.response.ResponseSignPicBean;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.BitmapCodec;
import com.jalsafen.zyt.util.BitmapUtil;
import com.jalsafen.zyt.util.BmpEncoder;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.jni.JbigTools;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.OrderScreen;
import com.jalsafen.zyt.widget.AlwaysMarqueeTextView;
import com.jalsafen.zyt.widget.ElecSign;

import java.io.File;
import java.io.UnsupportedEncodingException;

/**
 * Passed as the MacProvider to MessagePacker.pack and ResponseParser.parse, so those calls can
 * reach calculateMac on the sending thread.
 */
public class LDSign extends Activity implements View.OnClickListener, MacProvider {
	/**
	 * All three file paths below are built from this in initViews, so every file step depends on
	 * onCreate having run first.
	 */
	private String filesDirPath;
	private ElecSign signCanvas = null;

	private String signBmpPath;
	private String signJbgPath;
	private String signatureBmpPath;

	/**
	 * Bytes read from the .jbg file by captureAndEncodeSignature. Only modes 1 and 2 read them;
	 * mode 0 uses the stored hex instead.
	 */
	private byte[] signData;
	/**
	 * Also forms the suffix of the stored keys sign_f55_ and sign_pic_. In modes 0 and 1 it is
	 * replaced by the order number.
	 */
	private String retrievalReferenceNumber;

	// 0: resend locally stored sign data, 1: sign an order from the list, 2: sign the current purchase
	private int signFlag = 2;
	private Order orderInfo = null;

	/**
	 * The last value calculateMac returned. A device result equal to it is not taken as a new
	 * answer.
	 */
	private String mac = null;
	/**
	 * Written by the device callback and read by the polling loop on another thread, which is why
	 * both of these fields are volatile.
	 */
	private volatile String receivedMac = null;
	private volatile String macErrorText = null;
	private String field55ForSign;

	/**
	 * Runs on the thread that created the activity. Codes: -2 shows a toast (plz_sign when obj is
	 * null), -1 shows the failure dialog, and 1 shows the success dialog. Every code also
	 * dismisses the progress dialog and flags the order list for refresh.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			AppUtils.dismissProgress();
			AppContext.refreshOrderList = true;
			switch (msg.what) {
			case -2: {
				AppUtils.showToast(LDSign.this, msg.obj == null ? getString(R.string.plz_sign) : (String) msg.obj);
				break;
			}
			case -1: {
				// On failure only the .jbg file is deleted. The stored keys stay, so the order can
				// be resent later in mode 0.
				clearSignData(false);
				String errorCode = (msg.obj == null) ? "" : (String) msg.obj;
				showSignResultDialog(getString(R.string.sign_failed, errorCode));
				break;
			}
			case 1: {
				clearSignData(true);
				AppContext.signSucceeded = true;
				showSignResultDialog(getString(R.string.sign_success));
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Passing true also drops the stored field 55 and signature hex, because the server has
	 * accepted them and they no longer need a resend.
	 */
	private void clearSignData(boolean sendSuccess) {
		File file = new File(signJbgPath);
		if (file.exists()) {
			file.delete();
		}
		if (sendSuccess) {
			AppLogger.info("del sign-f55 data from local, key:sign_f55_"
					+ retrievalReferenceNumber);
			AppContext.removeValue(LDSign.this, "sign_f55_" + retrievalReferenceNumber);
			AppLogger.info("del sign-pic data from local, key:sign_pic_"
					+ retrievalReferenceNumber);
			AppContext.removeValue(LDSign.this, "sign_pic_" + retrievalReferenceNumber);
		}
	}

	private void initViews() {
		((TextView) findViewById(R.id.amount)).setText(AppContext.amount);
		((AlwaysMarqueeTextView) findViewById(R.id.customer_name_090))
				.setText(AppContext.getCustomerName());

		findViewById(R.id.clear).setOnClickListener(this);
		findViewById(R.id.sign_sure).setOnClickListener(this);

		signCanvas = (ElecSign) findViewById(R.id.es_canvas_02);
		// getFilesDir returns no trailing slash, hence the appended "/".
		filesDirPath = getApplicationContext().getFilesDir() + "/";
		signBmpPath = filesDirPath + "sign.bmp";
		signJbgPath = filesDirPath + "test.jbg";
		signatureBmpPath = filesDirPath + "signature.bmp";

		Intent intent = getIntent();
		retrievalReferenceNumber = intent
				.getStringExtra("retrievalReferenceNumber");
		signFlag = intent.getIntExtra("signFlag", 2);
		field55ForSign = intent.getStringExtra("field55ForSign");
		// An empty or missing extra falls back to the field 55 of the current purchase held in
		// AppContext.
		if (TextUtils.isEmpty(field55ForSign)) {
			field55ForSign = AppContext.field55;
		}
		// Modes 0 and 1 need a toSignOrderInfo extra. With a null order the next line throws a
		// NullPointerException.
		if (signFlag == 0 || signFlag == 1) {
			orderInfo = (Order) intent.getSerializableExtra("toSignOrderInfo");
			AppContext.pan = orderInfo.realCardNo;
			AppContext.amountText = orderInfo.amount;
			AppContext.amount = AppUtils.toIsoAmount(orderInfo.amount);
			retrievalReferenceNumber = orderInfo.orderNo;
			AppContext.batchNo = orderInfo.batchNo;
			AppContext.traceNo = orderInfo.traceNo;
			((TextView) findViewById(R.id.amount)).setText(AppContext.amountText);

		}

		// Mode 0 has nothing to draw: it goes straight to resending the stored data on a worker
		// thread.
		if (signFlag == 0) {
			AppUtils.showProgress(this);
			new Thread() {
				public void run() {
					sendSignTransaction();
				}
			}.start();
		} else {
			// The unique code comes from hex. In mode 2 the source is the uniqueSrc extra.
			// Otherwise it is orderTime characters 5 to 9 with '-' removed, followed by orderNo.
			// The source must decode to at least 8 bytes, or the arraycopy below throws.
			byte[] randomKey = HexUtil.hexToBytes(signFlag != 0 && signFlag != 1 ? intent
					.getStringExtra("uniqueSrc")
					: orderInfo.orderTime.substring(5, 10).replace("-", "")
							+ orderInfo.orderNo);

			byte[] randomLeft = new byte[4];
			byte[] randomRight = new byte[4];
			System.arraycopy(randomKey, 0, randomLeft, 0, 4);
			System.arraycopy(randomKey, 4, randomRight, 0, 4);
			// XORs the first 4 bytes with the next 4, so any longer input is ignored. For example,
			// 01 02 03 04 and 10 20 30 40 give 11 22 33 44, an 8-character hex string.
			String uniqueStr = HexUtil.bytesToHex(HexUtil.xor(randomLeft,
					randomRight, randomLeft.length));
			signCanvas.setUniqueCode(uniqueStr);
		}
	}

	/**
	 * Not cancelable, so the user must choose between a new purchase and the order list. Either
	 * choice finishes this activity.
	 */
	private void showSignResultDialog(String info) {
		AppUtils.dismissProgress();
		// Re-enables the canvas so drawing works again once the dialog closes.
		signCanvas.setEnabled(true);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialog = inflater.inflate(R.layout.dialog_content, null);
		TextView messageTv = (TextView) dialog
				.findViewById(R.id.dialog_content_tv);
		messageTv.setText(info);
		new AlertDialog.Builder(LDSign.this)
				.setCustomTitle(dialog)
				.setCancelable(false)
				.setPositiveButton(R.string.consume_next,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								startActivity(new Intent(LDSign.this,
										ConsumeScreen.class));
								LDSign.this.finish();
							}
						})
				.setNegativeButton(R.string.refresh_order_list,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								startActivity(new Intent(LDSign.this,
										OrderScreen.class));
								LDSign.this.finish();
							}
						}).create().show();
	}

	/**
	 * Shown when back is pressed on a current-purchase signature. OK leaves for the order list;
	 * resume_sign only closes the dialog and keeps the canvas.
	 */
	private void showReversalDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialog = inflater.inflate(R.layout.dialog_content, null);
		TextView messageTv = (TextView) dialog
				.findViewById(R.id.dialog_content_tv);
		messageTv.setText(R.string.reversale_tips);
		new AlertDialog.Builder(LDSign.this)
				.setCustomTitle(dialog)
				.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								startActivity(new Intent(LDSign.this,
										OrderScreen.class));
								LDSign.this.finish();
							}
						})
				.setNegativeButton(R.string.resume_sign,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create().show();
	}

	/**
	 * Both canvas checks must pass before any network or device check. The actual work runs off
	 * the UI thread because calculateMac blocks while it polls.
	 */
	private void startSign() {
		if (!signCanvas.hasSignature()) {
			AppUtils.showToast(this, getString(R.string.sign_tips));
			return;
		}
		if (!signCanvas.isSignatureValid()) {
			AppUtils.showToast(this, getString(R.string.resign_tips));
			return;
		}

		if (AppUtils.isNetworkAvailable(this)) {
			// If no M35 device is connected, the search screen is opened with request code 200.
			// onActivityResult calls this method again when that screen returns OK.
			if (AppUtils.isDeviceConnected(DeviceType.M35)) {
				AppUtils.showProgress(this);
				new Thread() {
					public void run() {
						try {
							captureAndEncodeSignature();
						} catch (Exception e) {
							AppLogger.error("sign err:", e);

							// A capture or encoding exception comes back as code -2, so it shows
							// only a toast and leaves the canvas for another try.
							HandlerUtil.send(messageHandler, -2,
									getString(R.string.sign_failed, "F6"));
						}
					};
				}.start();
			} else {
				Intent searchIntent = new Intent(this, BtSearchLandi.class);
				searchIntent.putExtra("REQUEST_CODE", 200);
				startActivityForResult(searchIntent, 200);
			}
		} else {
			AppUtils.showNetworkError(this);
		}
	}

	/**
	 * Runs on a worker thread: the mode 0 thread from initViews, or the capture thread after
	 * encoding. It builds the message, waits on calculateMac through pack, sends it, and reports
	 * exactly one handler code on every return or catch path.
	 */
	private void sendSignTransaction() {
		try {
			// Cleared so that an error left from an earlier attempt is not reported for this one.
			macErrorText = null;
			Iso8583Message isoMessage = new Iso8583Message();
			UnionPayBean upBean = new UnionPayBean();
			isoMessage.setTransactionType(TransactionType.SIGNATURE);
			upBean.setPan(AppContext.pan);
			upBean.setAmount(AppContext.amount);
			upBean.setRetrievalReferenceNumber(retrievalReferenceNumber);
			upBean.setBatchNo(AppContext.batchNo);
			upBean.setSystemsTraceAuditNumber(AppContext.traceNo);
			upBean.setCardAcceptorTerminalId(AppContext.getCardAcceptorTerminalId());
			upBean.setCardAcceptorId(AppContext.getCardAcceptorId());

			if (signFlag == 2) {
				// Field 55 is stored and sent only for IC cards. Other card types in mode 2 send
				// the signature data alone.
				if ("IC_CARD".equals(AppContext.cardType)) {
					AppLogger.info("save sign-f55 data to local, key:sign_f55_"
							+ retrievalReferenceNumber);
					AppContext.saveValue(this, "sign_f55_" + retrievalReferenceNumber,
							field55ForSign);
					AppLogger
							.info("save sign-f55 data to local, length:" + (field55ForSign == null ? 0 : field55ForSign.length()));
					upBean.setICSystemRelated(field55ForSign);
				}
				AppLogger.info("save sign-pic data to local, key:sign_pic_"
						+ retrievalReferenceNumber);
				String hexSign = HexUtil.bytesToHex(signData);
				AppLogger.info("debug- sign size:" + hexSign.length());
				// Hex doubles the length, so the limit is 1500 bytes of .jbg data. A 1600-byte
				// file gives 3200 characters and is rejected before anything is stored or sent.
				if (hexSign.length() > 3000) {
					HandlerUtil.send(messageHandler, -1,
							getString(R.string.sign_tips_data_too_long));
					return;
				}
				AppContext.saveValue(this, "sign_pic_" + retrievalReferenceNumber, hexSign);
				AppLogger.info("save sign-pic data to local, length:" + hexSign.length());
				upBean.setSwitchingData(hexSign);
			} else if (signFlag == 1) {
				String hexSign = HexUtil.bytesToHex(signData);
				AppLogger.info("debug- sign size:" + hexSign.length());
				if (hexSign.length() > 3000) {
					HandlerUtil.send(messageHandler, -1,
							getString(R.string.sign_tips_data_too_long));
					return;
				}
				AppContext.saveValue(this, "sign_pic_" + retrievalReferenceNumber, hexSign);
				AppLogger.info("save sign-pic data to local, key:sign_pic_"
						+ retrievalReferenceNumber);
				AppLogger.info("save sign-pic data to local, length:" + hexSign.length());
				upBean.setSwitchingData(hexSign);
			} else if (signFlag == 0) {
				// Both stored values can be null if they were never saved or were already removed.
				// The nulls are logged as length 0 and set on the bean as they are.
				AppLogger.info("read sign-f55 data from local, key:sign_f55_"
						+ retrievalReferenceNumber);
				field55ForSign = AppContext.readValue(this, "sign_f55_"
						+ retrievalReferenceNumber);
				AppLogger
						.info("read sign-f55 data from local, length:" + (field55ForSign == null ? 0 : field55ForSign.length()));
				upBean.setICSystemRelated(field55ForSign);

				AppLogger.info("read sign-pic data from local, key:sign_pic_"
						+ retrievalReferenceNumber);
				String dataSign = AppContext.readValue(this, "sign_pic_"
						+ retrievalReferenceNumber);
				AppLogger.info("read sign-pic data from local, length:" + (dataSign == null ? 0 : dataSign.length()));
				upBean.setSwitchingData(dataSign);
			}
			upBean.setMsgTypeCode("22");

			isoMessage.setPayload(upBean);
			byte[] iso8583Bytes = MessagePacker.pack(isoMessage, this);
			// pack returns normally even when the device callback reported an error, so the error
			// field is checked here before the bytes are sent.
			if (macErrorText != null) {
				HandlerUtil.send(messageHandler, -1, macErrorText);
				return;
			}

			SignPicRequest request = new SignPicRequest();
			request.deviceId = AppContext.getPhoneId();
			request.merchantId = AppContext.getMerchantId();
			request.terminalNo = AppContext.getTerminalNo();
			request.operatorId = AppContext.getOperatorId();
			request.key = AppContext.getLoginKey();
			// Resends of existing orders pass the fixed "3000". The current purchase passes its
			// recorded request time.
			if (signFlag == 0 || signFlag == 1) {
				request.setSignPic(iso8583Bytes, "3000");
			} else {
				request.setSignPic(iso8583Bytes,
						String.valueOf(AppContext.requestTime));
			}
			AppLogger.info("current-purchase-time:" + AppContext.purchaseTime);

			ResponseSignPicBean response = new SignPicTask().execute(request);
			AppLogger.info("debug- send" + response.tag);
			// Two levels must succeed: the transport tag must be "00", and then the parsed ISO
			// response code must also be "00". A failed response code is shown as E68#code; an
			// unknown tag is shown as E69#tag.
			if ("00".equals(response.tag)) {
				UnionPayBean responsePayload = ResponseParser.parse(
						response.isoMessage, this);
				AppLogger.info("debug- send2" + responsePayload.responseText);
				if ("00".equals(responsePayload
						.getResponseCode())) {
					HandlerUtil.send(messageHandler, 1);

				} else {
					HandlerUtil.send(messageHandler, -1, "E68#"
							+ responsePayload.getResponseCode());
				}
			} else if ("01".equals(response.tag)
					|| "02".equals(response.tag)) {
				HandlerUtil.send(messageHandler, -1,
						getString(R.string.error_phone_mac));
			} else {
				HandlerUtil.send(messageHandler, -1, "E69#" + response.tag);
			}
		} catch (MacException ex) {
			// Each catch prefers a callback error text over its own message, through failureText.
			if (1 == ex.errorCode) {
				HandlerUtil.send(messageHandler, -1,
						failureText(getString(R.string.error_phone_mac)));
			} else {
				HandlerUtil.send(messageHandler, -1,
						failureText(getString(R.string.error_msg_8583_mac)));
			}
		} catch (CommException commEx) {
			HandlerUtil.send(messageHandler, -1, failureText(getString(R.string.error_net)));
		} catch (Exception e) {
			AppLogger.error("fatal err:", e);
			HandlerUtil.send(messageHandler, -1, failureText("E70"));
		}
	}

	/**
	 * Returns the device callback error text if one was recorded during this attempt; otherwise it
	 * returns the given text.
	 */
	private String failureText(String text) {
		return macErrorText != null ? macErrorText : text;
	}

	/**
	 * Blocks the calling thread, so it must never run on the UI thread. The callback methods below
	 * only store their results, and this method polls for them.
	 */
	@Override
	public String calculateMac(String unEncryptedData) {
		// Sixteen '0' characters are appended before padding, and the padded string is handed to
		// the device controller.
		AppContext.deviceController.a(AppUtils.padData(unEncryptedData + "0000000000000000"),
				new com.landicorp.b.a.e.l() {
			public void a(byte[] result) {
				try {
					// Stays unchanged if the encoding throws, although US-ASCII is always
					// supported by the platform.
					receivedMac = new String(result, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
				AppLogger.info("get mac:" + receivedMac);
			}

			// On failure the error code is kept as "E66#" plus the code, and the polling loop
			// stops so that the caller reports it once.
			public void a(int errorCode, String errorMsg) {
				AppLogger.info("计算mac失败:" + errorCode + "," + errorMsg);
				macErrorText = "E66#" + errorCode;
			}
		});

		// Poll up to about 20 seconds for a new MAC from the device callback
		int timeCount = 0;
		while (timeCount <= 100 && macErrorText == null) {
			try {
				Thread.sleep(200);
				AppLogger.info("sleep oldMac" + receivedMac + ",mac:" + mac);
				// This break leaves timeCount at or below 100, so only a poll that runs out
				// reaches the throw below.
				if (receivedMac != null && !receivedMac.equals(mac)) {
					mac = receivedMac;
					break;
				}
				timeCount++;
			} catch (InterruptedException ex) {
			}
		}
		// Reached only after 101 sleeps of 200 ms with no new value and no error. An error from
		// the callback ends the loop earlier and returns the previous mac, which the caller then
		// discards.
		if (timeCount > 100) {
			throw new IllegalStateException("F69");
		}
		AppLogger.info("generate mac: " + mac);
		return mac;
	}

	/**
	 * 编码签名。
	 * 
	 * @throws Exception
	 */
	public void captureAndEncodeSignature() throws Exception {
		// Runs on the worker thread from startSign. Every step must succeed before the send; a
		// null decode, a failed BmpEncoder, or a nonzero bmp2jbg result falls through to code -2.
		byte[] canvasData = signCanvas.getSignBytes(true);

		Bitmap bitmap = BitmapUtil.toBitmap(canvasData);
		byte[][] bmpData = BitmapCodec.toBytes(bitmap);
		// Frees the canvas bitmap once its bytes have been copied into bmpData.
		bitmap.recycle();

		BitmapCodec.writeBmp(bmpData, signBmpPath);

		// Reads the written file back and re-encodes it to the second path, which is the file
		// handed to JbigTools.
		Bitmap bitmapFromFile = BitmapFactory.decodeFile(signBmpPath);
		if (bitmapFromFile != null) {
			boolean isBmpSuccess = new BmpEncoder().encode(bitmapFromFile,
					signatureBmpPath);
			if (isBmpSuccess) {
				int jbig2_bmp_result = JbigTools.bmp2jbg(signatureBmpPath,
						signJbgPath);
				if (jbig2_bmp_result == 0) {
					signData = AppUtils.readFileBytes(signJbgPath);
					sendSignTransaction();
					return;
				}
			}
		}
		HandlerUtil.send(messageHandler, -2);
	}

	public void finish() {
		System.gc();
		// Nulled before finishing; later sends from a running thread go to a null handler.
		messageHandler = null;
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the Bluetooth search screen uses 200. Any other result passes through to the
		// superclass alone.
		if (resultCode == RESULT_OK && requestCode == 200) {
			startSign();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clear: {
			signCanvas.clearSignature();
			break;
		}

		case R.id.sign_sure: {
			startSign();
			break;
		}

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.elec_sign_layout);
		initViews();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Volume keys are swallowed on this screen.
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			return true;
		case KeyEvent.KEYCODE_BACK: {
			// For existing orders, back returns to the order list right away. For the current
			// purchase it asks first through the reversal dialog.
			if (signFlag == 0 || signFlag == 1) {
				startActivity(new Intent(this, OrderScreen.class));
				finish();
			} else {
				showReversalDialog();
			}
			return true;
		}
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onPause() {
		// Keeps the progress dialog from outliving the visible screen.
		AppUtils.dismissProgress();
		super.onPause();
	}

}
