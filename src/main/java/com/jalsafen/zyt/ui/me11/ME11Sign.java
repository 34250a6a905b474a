/*
 * Collects a drawn signature, turns it into a JBIG image, packs it with the transaction's details
 * into an ISO 8583 signature message, uploads it and shows the outcome. initViews reads the intent
 * to pick one of three modes held in signFlag: mode 0 skips drawing and resends stored data at
 * once, while modes 1 and 2 wait for the confirm button. startSigning checks the drawing, the
 * network and the device, then a worker thread runs captureSignature, which encodes the image and
 * calls sendSignRequest. sendSignRequest stores or reads the hex signature and field 55 under keys
 * built from retrievalRef. MessagePacker calls back into generateMac, which blocks while polling
 * the device listener, and results come back to the main thread through resultHandler.
 */
package com.jalsafen.zyt.ui.me11;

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
import com.newland.controller.Listener.GetMACListener;
import com.jalsafen.utils.model.Order;
import com.jalsafen.utils.phone.response.ResponseSignPicBean;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.util.HexUtil;
import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.iso8583.common.TransactionType;
import com.jalsafen.utils.iso8583.MacProvider;
import com.jalsafen.utils.iso8583.ResponseParser;
import com.jalsafen.utils.iso8583.MessagePacker;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.model.request.SignPicRequest;
import com.jalsafen.utils.phone.client.SignPicTask;
import com.jalsafen.utils.phone.error.CommException;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.constant.ErrorCategory;
import com.jalsafen.zyt.util.BmpEncoder;
import com.jalsafen.zyt.util.BitmapCodec;
import com.jalsafen.zyt.util.BitmapUtil;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.jni.JbigTools;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.OrderScreen;
import com.jalsafen.zyt.widget.AlwaysMarqueeTextView;
import com.jalsafen.zyt.widget.ElecSign;

import java.io.File;

/**
 * Implements MacProvider so that MessagePacker.pack and ResponseParser.parse can call generateMac
 * on the worker thread that runs the upload.
 */
public class ME11Sign extends Activity implements View.OnClickListener, MacProvider {
	private ElecSign signCanvas = null;
	// 0: resend the stored signature of an order, 1: sign an order, 2: sign the current purchase
	private int signFlag = 2;
	private Order signOrder = null;
	private String retrievalRef;
	/**
	 * Set in initViews under the app's files directory; captureSignature writes them in the order
	 * sign.bmp, signature.bmp, test.jbg.
	 */
	private String baseDir, signBmpPath, jbgPath, signatureBmpPath;
	/**
	 * JBIG bytes read back from jbgPath. The hex form is twice the byte count, so more than 1500
	 * bytes fails the 3000-character check in sendSignRequest.
	 */
	private byte[] signData;
	/**
	 * Last MAC that generateMac accepted; a later call waits for a listener value that differs
	 * from this one.
	 */
	private String macResult = null;
	private String field55;
	/**
	 * Volatile because the device listener writes these fields on its own thread while generateMac
	 * polls them on the worker thread.
	 */
	private volatile String listenerMac = null;
	private volatile String macError = null;
	/**
	 * Message codes: 1 means uploaded, -1 means failed with obj as the error text, and -2 means no
	 * encodable image was produced. refreshOrderList is set for every message, including -2.
	 */
	private Handler resultHandler = new Handler() {
		public void handleMessage(Message m) {
			AppUtils.dismissProgress();
			AppContext.refreshOrderList = true;
			switch (m.what) {
			case 1:
				clearSignCache(true);
				AppContext.signSucceeded = true;
				showResultDialog(getString(R.string.sign_success));
				break;
			case -1:
				clearSignCache(false);
				// A null obj becomes an empty string, so the formatted failure text never shows
				// "null".
				String error = m.obj == null ? "" : (String) m.obj;
				showResultDialog(getString(R.string.sign_failed, error));
				break;
			case -2:
				AppUtils.showToast(ME11Sign.this, getString(R.string.plz_sign));
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Always deletes the JBIG file. Only after a successful upload does it drop the stored field
	 * 55 and picture for retrievalRef, so a failed upload leaves them in place for a later mode 0
	 * resend.
	 */
	private void clearSignCache(boolean isSignFlow) {
		// delete the encoded signature file
		File jbgFile = new File(jbgPath);
		if (jbgFile.exists())
			jbgFile.delete();
		if (isSignFlow) {
			// sign uploaded successfully
			AppLogger.info("del sign-f55 data from local, key:sign_f55_"
					+ retrievalRef);
			AppContext.removeValue(ME11Sign.this, "sign_f55_" + retrievalRef);
			AppLogger.info("del sign-pic data from local, key:sign_pic_"
					+ retrievalRef);
			AppContext.removeValue(ME11Sign.this, "sign_pic_" + retrievalRef);
		}
	}

	/**
	 * 初始化UI
	 */
	private void initViews() {
		((TextView) findViewById(R.id.amount)).setText(AppContext.amount);
		((AlwaysMarqueeTextView) findViewById(R.id.customer_name_090))
				.setText(AppContext.getCustomerName());
		findViewById(R.id.clear).setOnClickListener(this);
		findViewById(R.id.sign_sure).setOnClickListener(this);
		signCanvas = (ElecSign) findViewById(R.id.es_canvas_02);
		baseDir = getApplicationContext().getFilesDir() + "/";
		signBmpPath = baseDir + "sign.bmp";
		jbgPath = baseDir + "test.jbg";
		signatureBmpPath = baseDir + "signature.bmp";

		Intent gIntent = getIntent();
		retrievalRef = gIntent.getStringExtra("retrievalReferenceNumber");
		signFlag = gIntent.getIntExtra("signFlag", 2);
		field55 = gIntent.getStringExtra("field55ForSign");
		// A missing or empty extra falls back to the global field 55 captured during the purchase.
		if (TextUtils.isEmpty(field55)) {
			field55 = AppContext.field55;
		}
		// These modes need the toSignOrderInfo extra. The order overwrites the global card,
		// amount, batch and trace values that sendSignRequest reads, and replaces retrievalRef
		// with the order number.
		if (signFlag == 0 || signFlag == 1) {
			signOrder = (Order) gIntent.getSerializableExtra("toSignOrderInfo");
			AppContext.pan = signOrder.realCardNo;
			AppContext.amountText = signOrder.amount;
			AppContext.amount = AppUtils.parseAmount(signOrder.amount);
			retrievalRef = signOrder.orderNo;
			AppContext.batchNo = signOrder.batchNo;
			AppContext.traceNo = signOrder.traceNo;
			((TextView) findViewById(R.id.amount)).setText(AppContext.amountText);
		}

		// Mode 0 returns before the unique code is set, so nothing is drawn and the stored data
		// goes straight to the upload on a background thread.
		if (signFlag == 0) {
			AppUtils.showProgress(ME11Sign.this);
			new Thread() {
				@Override
				public void run() {
					sendSignRequest();
				}
			}.start();
			return;
		}

		// For an order whose time has the form YYYY-MM-DD..., substring(5, 10) gives MM-DD and
		// removing the dash leaves MMDD, which is then followed by the order number.
		String uniquesrc = null;
		if (signFlag == 0 || signFlag == 1)
			uniquesrc = signOrder.orderTime.substring(5, 10).replace("-", "")
					+ signOrder.orderNo;
		else
			uniquesrc = getIntent().getStringExtra("uniqueSrc");

		// The source needs at least 16 hex characters (8 bytes), or the two arraycopy calls below
		// throw.
		byte[] uniques = HexUtil.toBytes(uniquesrc);

		// fold the first 8 bytes into a 4-byte code shown on the signature
		byte[] re8a = new byte[4];
		byte[] re8b = new byte[4];
		System.arraycopy(uniques, 0, re8a, 0, 4);
		System.arraycopy(uniques, 4, re8b, 0, 4);

		// Example: bytes 01 02 03 04 xor 10 20 30 40 give 11 22 33 44, shown as their eight hex
		// digits on the canvas.
		byte[] temp = HexUtil.xor(re8a, re8b, 4);
		String restored8a = HexUtil.toHexString(temp);
		signCanvas.setUniqueCode(restored8a);
	}

	/**
	 * The dialog cannot be cancelled, so the user must choose. Both buttons open the next screen
	 * and finish this activity.
	 */
	private void showResultDialog(String txt) {
		AppUtils.dismissProgress();
		// Re-enables the canvas once a result is shown.
		signCanvas.setEnabled(true);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogContent = inflater.inflate(R.layout.dialog_content, null);
		TextView txtView = (TextView) dialogContent
				.findViewById(R.id.dialog_content_tv);
		txtView.setText(txt);
		new AlertDialog.Builder(ME11Sign.this).setCustomTitle(dialogContent)
				.setCancelable(false)
				.setPositiveButton(R.string.consume_next, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
						startActivity(new Intent(ME11Sign.this,
								ConsumeScreen.class));
						finish();
					}
				})
				.setNegativeButton(R.string.refresh_order_list,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								arg0.dismiss();
								startActivity(new Intent(ME11Sign.this,
										OrderScreen.class));
								finish();
							}
						}).create().show();
	}

	/**
	 * Shown for back in mode 2. The positive button leaves for the order list, and the negative
	 * one only closes the dialog so signing can continue.
	 */
	private void showReverseTipsDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogContent = inflater.inflate(R.layout.dialog_content, null);
		TextView txtView = (TextView) dialogContent
				.findViewById(R.id.dialog_content_tv);
		txtView.setText(R.string.reversale_tips);
		new AlertDialog.Builder(ME11Sign.this).setCustomTitle(dialogContent)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						startActivity(new Intent(ME11Sign.this,
								OrderScreen.class));
						finish();
					}
				}).setNegativeButton(R.string.resume_sign, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
					}
				}).create().show();
	}

	/**
	 * Checks run in this order: something drawn, drawing valid, network up, device connected. Only
	 * when all pass do the progress indicator and the worker thread start.
	 */
	private void startSigning() {
		if (!signCanvas.isSigned())
			AppUtils.showToast(ME11Sign.this, getString(R.string.sign_tips));
		else if (!signCanvas.isValidSign())
			AppUtils.showToast(ME11Sign.this, getString(R.string.resign_tips));
		else {
			if (AppUtils.isNetworkAvailable(ME11Sign.this)) {
				if (AppContext.deviceConnected) {
					AppUtils.showProgress(ME11Sign.this);
					new Thread() {
						@Override
						public void run() {
							try {
								captureSignature();
							} catch (Exception e) {
								// sendSignRequest catches its own exceptions, so this code mainly
								// covers failures in the capture and encoding steps.
								HandlerUtil.send(resultHandler, -1, ":N19");
							}
						};
					}.start();
				} else
					AppUtils.showToast(ME11Sign.this, getString(R.string.device_out));
			} else {
				AppUtils.showNetworkDialog(ME11Sign.this);
			}
		}
	}

	/**
	 * Runs off the main thread because it does network I/O and generateMac may block for about
	 * twenty seconds. Every path ends by sending exactly one message to resultHandler.
	 */
	private void sendSignRequest() {
		try {
			Iso8583Message iso8583Msg = new Iso8583Message();
			UnionPayBean unionPayInfo = new UnionPayBean();

			iso8583Msg.setTransType(TransactionType.SIGNATURE);

			unionPayInfo.setPan(AppContext.pan);
			unionPayInfo.setAmount(AppContext.amount);
			unionPayInfo.setRetrievalReferenceNumber(retrievalRef);
			unionPayInfo.setBatchNo(AppContext.batchNo);
			unionPayInfo.setSystemsTraceAuditNumber(AppContext.traceNo);

			unionPayInfo.setCardAcceptorTerminalId(AppContext.getTerminalId());
			unionPayInfo.setCardAcceptorId(AppContext.getMerchantId());

			// Mode 2 stores field 55 only for IC cards and always stores the hex picture before
			// sending, so the data survives a failed upload.
			if (signFlag == 2) {
				if ("IC_CARD".equals(AppContext.cardType)) {
					AppLogger.info("save sign-f55 data to local, key:sign_f55_"
							+ retrievalRef);
					AppContext.saveValue(ME11Sign.this,
							"sign_f55_" + retrievalRef, field55);
					AppLogger.info("save sign-f55 data to local, length:"
							+ (field55 == null ? 0 : field55.length()));
					unionPayInfo.setICSystemRelated(field55);
				}
				AppLogger.info("save sign-pic data to local, key:sign_pic_"
						+ retrievalRef);
				String sign_pic = HexUtil.toHexString(signData);
				AppLogger.info("debug- sign size:" + sign_pic.length());
				// Example: a 1600-byte JBIG file gives 3200 hex characters and is refused before
				// anything is stored or sent.
				if (sign_pic.length() > 3000) {
					HandlerUtil.send(resultHandler, -1,
							getString(R.string.sign_tips_data_too_long));
					return;
				} else {
					AppContext.saveValue(ME11Sign.this, "sign_pic_"
							+ retrievalRef, sign_pic);
				}
				AppLogger.info("save sign-pic data to local, length:"
						+ sign_pic.length());
				unionPayInfo.setSwitchingData(sign_pic);
			} else if (signFlag == 1) {
				String sign_pic = HexUtil.toHexString(signData);
				if (sign_pic.length() > 3000) {
					HandlerUtil.send(resultHandler, -1,
							getString(R.string.sign_tips_data_too_long));
					return;
				} else {
					AppContext.saveValue(ME11Sign.this, "sign_pic_"
							+ retrievalRef, sign_pic);
					AppLogger.info("save sign-pic data to local, key:sign_pic_"
							+ retrievalRef);
				}
				AppLogger.info("save sign-pic data to local, length:"
						+ sign_pic.length());
				unionPayInfo.setSwitchingData(sign_pic);
			} else if (signFlag == 0) {
				AppLogger.info("read sign-f55 data from local, key:sign_f55_"
						+ retrievalRef);
				field55 = AppContext.readValue(ME11Sign.this, "sign_f55_"
						+ retrievalRef);
				AppLogger.info("read sign-f55 data from local, length:"
						+ (field55 == null ? 0 : field55.length()));
				unionPayInfo.setICSystemRelated(field55);
				AppLogger.info("read sign-pic data from local, key:sign_pic_"
						+ retrievalRef);
				String sign_pic = AppContext.readValue(ME11Sign.this, "sign_pic_"
						+ retrievalRef);
				AppLogger.info("read sign-pic data from local, length:"
						+ (sign_pic == null ? 0 : sign_pic.length()));
				unionPayInfo.setSwitchingData(sign_pic);
			}
			unionPayInfo.setMsgTypeCode("22");

			iso8583Msg.setBean(unionPayInfo);

			// pack calls generateMac on this thread and waits for the device's MAC before
			// returning.
			byte[] messagePack = MessagePacker.pack(iso8583Msg, this);

			SignPicRequest signRequest = new SignPicRequest();
			signRequest.loginName = AppContext.getLoginName();
			signRequest.deviceSn = AppContext.getDeviceSn();
			signRequest.appVersion = AppContext.getAppVersion();
			signRequest.sessionId = AppContext.getSessionId();
			signRequest.key = AppContext.getLoginKey();

			// Only mode 2 passes the recorded purchase time; modes 0 and 1 pass the fixed "3000".
			if (signFlag != 0 && signFlag != 1) {
				signRequest.setSignPic(messagePack,
						String.valueOf(AppContext.purchaseTime));
			} else {
				signRequest.setSignPic(messagePack, "3000");
			}
			AppLogger.info("current-purchase-time:" + AppContext.purchaseTime);

			ResponseSignPicBean getSignPicRes = new SignPicTask()
					.execute(signRequest);
			// Tag "00" means the reply carries an ISO message. Its response code "00" means
			// success; any other code is reported after "D66#".
			if ("00".equals(getSignPicRes.tag)) {
				UnionPayBean payInfo = ResponseParser.parse(
						getSignPicRes.isoMessage, this);
				if ("00".equals(payInfo.getResponseCode()))
					HandlerUtil.send(resultHandler, 1);
				else
					HandlerUtil.send(resultHandler, -1,
							"D66#" + payInfo.getResponseCode());
			} else if ("01".equals(getSignPicRes.tag)
					|| "02".equals(getSignPicRes.tag)) {
				HandlerUtil.send(resultHandler, -1,
						getString(R.string.error_phone_mac));
			} else {
				HandlerUtil.send(resultHandler, -1,
						"D67#" + getSignPicRes.tag);
			}
		} catch (MacException e) {
			// MAC error code 1 maps to the phone MAC message, and every other code maps to the
			// 8583 MAC message.
			if (1 == e.errorCode)
				HandlerUtil.send(resultHandler, -1,
						getString(R.string.error_phone_mac));
			else
				HandlerUtil.send(resultHandler, -1,
						getString(R.string.error_msg_8583_mac));
		} catch (CommException e) {
			HandlerUtil.send(resultHandler, -1, getString(R.string.error_net));
		} catch (Exception e) {
			AppLogger.error("fatal err:", e);
			// If generateMac's exception reaches this point, a device error stored in macError is
			// reported. A timeout leaves macError null and reports D68.
			HandlerUtil.send(resultHandler, -1, macError != null ? macError : "D68");
		}
	}

	@Override
	public String generateMac(String pinBlock) {
		macError = null;
		AppContext.me11Controller.adGetMAC(pinBlock, new GetMACListener() {
			public void result(String result, int errorCode) {
				if (0 == errorCode) {
					listenerMac = result;
					AppLogger.info("get mac:" + listenerMac);
				} else {
					AppLogger.info("计算mac失败:"
							+ AppContext.errorMessages.getMessage(errorCode, ErrorCategory.NL));
					macError = AppContext.errorMessages.getMessage(errorCode, ErrorCategory.NL);
				}
			}
		});

		// poll until the device delivers a MAC different from the previous one
		int i = 0;
		// The loop ends in one of three ways: a new MAC is found (break with i at most 100), the
		// listener reports an error, or i reaches 101.
		while (i <= 100 && macError == null) {
			try {
				Thread.sleep(200);
				AppLogger.info("sleep oldMac" + listenerMac + ",mac:"
						+ macResult);
				if (listenerMac != null && !listenerMac.equals(macResult)) {
					macResult = listenerMac;
					break;
				}
				i++;
			} catch (InterruptedException e) {
				// an interrupted wait is not counted as an attempt
			}
		}
		// i exceeds 100 only after 101 sleeps without a new MAC, which is about 20 seconds.
		if (macError != null || i > 100) {
			throw new IllegalStateException(macError != null ? macError : "mac timeout");
		}

		AppLogger.info("generate mac: " + macResult);
		// A device error or no new MAC in time throws above instead of returning a MAC.
		return macResult;
	}

	/**
	 * Runs a pipeline: canvas bitmap, converted bitmap, pixel array, sign.bmp, decoded bitmap,
	 * signature.bmp, then JBIG. A failed decode, encode or JBIG step (which counts as success only
	 * when it returns 0) sends -2, and exceptions go to startSigning.
	 */
	public void captureSignature() throws Exception {
		Bitmap signBmp = BitmapUtil.convert(signCanvas.getSignBitmap(true));
		byte[][] data = BitmapCodec.toPixels(signBmp);
		// Recycled once its pixels are copied, since nothing reads signBmp afterwards.
		signBmp.recycle();
		BitmapCodec.saveBmp(data, signBmpPath);
		Bitmap bitmap = BitmapFactory.decodeFile(signBmpPath);
		if (bitmap != null) {
			if (new BmpEncoder().encode(bitmap, signatureBmpPath)
					&& 0 == JbigTools.bmp2jbg(signatureBmpPath, jbgPath)) {
				signData = AppUtils.readFile(jbgPath);
				sendSignRequest();
				return;
			}
		}
		HandlerUtil.send(resultHandler, -2);
	}

	@Override
	public void finish() {
		System.gc();
		// Clears the handler reference as the activity ends.
		resultHandler = null;
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An OK result for request 200 runs the same confirm path as the sign button.
		if (resultCode == RESULT_OK && requestCode == 200) {
			startSigning();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View clickView) {
		switch (clickView.getId()) {
		case R.id.clear:
			signCanvas.clear();
			break;
		case R.id.sign_sure:
			startSigning();
			break;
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
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			return true;
		case KeyEvent.KEYCODE_BACK:
			if (signFlag == 0 || signFlag == 1) {
				startActivity(new Intent(ME11Sign.this, OrderScreen.class));
				finish();
			} else {
				showReverseTipsDialog();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		// Hides any progress indicator so it is not left showing over a paused activity.
		AppUtils.dismissProgress();
		super.onPause();
	}

}
