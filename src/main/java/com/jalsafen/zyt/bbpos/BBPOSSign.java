/*
 * Captures a handwritten signature for a card payment and uploads it, together with the payment's
 * chip data (field 55), under the payment's retrieval reference. The signFlag extra picks the
 * mode: resubmitting a stored signature, re-signing an order, or signing right after a live trade.
 * Confirming runs generateSignature on a worker thread. It turns the canvas into JBIG bytes and
 * calls submitSignPicture, which stores or reads the hex picture, builds the body in
 * buildSignRequestJson and posts it through uploadSignData. Replies and errors reach signHandler,
 * which clears cached data and shows a dialog leading to a new payment or the order list.
 */
package com.jalsafen.zyt.bbpos;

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
import com.jalsafen.utils.model.Order;
import com.jalsafen.utils.model.PosInitResult;
import com.jalsafen.utils.parse.ResponseParser;
import com.jalsafen.utils.iso8583.util.HexUtil;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.jni.JbigTools;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.OrderScreen;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.BitmapCodec;
import com.jalsafen.zyt.util.BitmapUtil;
import com.jalsafen.zyt.util.BmpEncoder;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.widget.AlwaysMarqueeTextView;
import com.jalsafen.zyt.widget.ElecSign;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BBPOSSign extends Activity implements View.OnClickListener {
	private String filesDirPath;
	private String signBmpPath;
	private String signJbgPath;
	private String signatureBmpPath;
	/**
	 * JBIG bytes read back from test.jbg; only generateSignature fills it, so resubmission mode
	 * never sets it and reads the hex picture from storage instead.
	 */
	private byte[] signatureData;
	private ElecSign signCanvas = null; // 签名
	/**
	 * Hex form of signatureData, or the stored copy in mode 0; sent as picData.
	 */
	private String signPicData = "";
	/**
	 * Chip data read from storage at startup under "sign_f55_" plus the reference;
	 * buildSignRequestJson puts it in place of field55 in modes 0 and 1.
	 */
	private String savedField55 = "";
	private String field55 = "";
	private String retrievalRef;
	private String cardType;
	// 0：补交本地保存的签名，1：订单补签，2：交易后签名
	private int signFlag = 2;
	private Order orderInfo = null;
	private String extraInfo = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.elec_sign_layout);
		initViews();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys return true, so this screen swallows them.
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return ret;
		}
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The re-sign modes leave straight to the order list, while a signature after a live
			// trade must first pass the confirmation dialog.
			if (signFlag == 1
					|| signFlag == 0) {
				Intent orderIt = new Intent(this, OrderScreen.class);
				startActivity(orderIt);
				this.finish();
			} else {
				showReversalDialog();
			}
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	private void initViews() {
		((TextView) findViewById(R.id.amount)).setText(AppContext.amount);
		((AlwaysMarqueeTextView) findViewById(R.id.customer_name_090))
				.setText(AppContext.getCustomerName());
		findViewById(R.id.clear).setOnClickListener(BBPOSSign.this);
		findViewById(R.id.sign_sure).setOnClickListener(BBPOSSign.this);
		signCanvas = (ElecSign) findViewById(R.id.es_canvas_02);
		// sign.bmp, signature.bmp and test.jbg live in the app's private files directory and are
		// rewritten on every confirm.
		filesDirPath = getApplicationContext().getFilesDir() + "/";
		signBmpPath = filesDirPath + "sign.bmp";

		signJbgPath = filesDirPath + "test.jbg";
		signatureBmpPath = filesDirPath + "signature.bmp";

		Intent data = getIntent();
		retrievalRef = data
				.getStringExtra("retrievalReferenceNumber");
		AppLogger.info("retrievalReferenceNumber--正常--" + retrievalRef);
		field55 = data
				.getStringExtra("field55ForSign");
		AppLogger.info("field55ForSign--BUON--" + maskForLog(field55));

		cardType = data.getStringExtra("card_type");
		// Defaults to 2 when the extra is absent, so BBPOSTrading, which sets no signFlag, lands
		// in post-trade mode.
		signFlag = data.getIntExtra("signFlag", 2);
		AppLogger.info("signFlag---buon--" + signFlag);

		if (signFlag == 0
				|| signFlag == 1) {
			// Modes 0 and 1 need the toSignOrderInfo extra. Its card number, amount, batch and
			// trace overwrite the shared AppContext values so later requests carry the order's
			// figures, and the order number replaces the retrieval reference.
			orderInfo = (Order) data
					.getSerializableExtra("toSignOrderInfo");
			AppContext.cardNo = orderInfo.realCardNo;
			AppContext.amountText = orderInfo.amount;
			AppContext.amount = AppUtils.convertAmount(orderInfo.amount);
			((TextView) findViewById(R.id.amount)).setText(AppContext.amountText);
			retrievalRef = orderInfo.orderNo;
			AppLogger.info("retrievalReferenceNumber--补签--" + retrievalRef);
			AppContext.batchNo = orderInfo.batchNo;
			AppContext.traceNo = orderInfo.traceNo;
		}

		// Read before the mode split so both resubmission and buildSignRequestJson see the stored
		// chip data, e.g. reference 123456 gives key "sign_f55_123456".
		savedField55 = AppContext
				.readData(this, "sign_f55_"
						+ retrievalRef);
		AppLogger.info("AppContext.commonSaveData---" + maskForLog(savedField55));
		// Mode 0 skips the canvas and submits the stored picture at once on a worker thread.
		if (signFlag == 0) {
			AppLogger.info("SIGNFLG----" + signFlag);
			AppUtils.showProgress(this);
			new Thread() {
				public void run() {
					submitSignPicture();
				}
			}.start();
		} else {
			String uniqueSrced;
			if (signFlag == 0
					|| signFlag == 1) {
				// In this branch only mode 1 remains: characters 5 to 9 of orderTime with dashes
				// removed, followed by the order number.
				uniqueSrced = orderInfo.orderTime.substring(5, 10).replace("-", "")
						+ orderInfo.orderNo;
			} else {
				uniqueSrced = data.getStringExtra("uniqueSrc");
				AppLogger.info("uniqueSrc-------=" + uniqueSrced);
			}
			// The source is read as hex and needs at least 8 bytes (16 hex characters). Its first
			// 4 bytes are XORed with the next 4, e.g. 01 02 03 04 with 10 20 30 40 gives 11 22 33
			// 44, and the hex of that result becomes the canvas code.
			byte[] uniqueB = HexUtil.hexToBytes(uniqueSrced);
			byte[] uniqueB1 = new byte[4];
			byte[] uniqueB2 = new byte[4];
			System.arraycopy(uniqueB, 0, uniqueB1, 0, 4);
			System.arraycopy(uniqueB, 4, uniqueB2, 0, 4);
			byte[] uniquedata = HexUtil.xor(uniqueB1, uniqueB2, 4);
			String uniqueCode = HexUtil.bytesToHex(uniquedata);
			signCanvas.setUniqueCode(uniqueCode);
			AppLogger.info("uniqueCode---" + uniqueCode);
			// 区分签名和签名补交
			if (!TextUtils.isEmpty(field55)) {
			    AppContext.saveData(this,
						"sign_f55_"
								+ retrievalRef, field55);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clear:
			signCanvas.clearSign();
			break;
		case R.id.sign_sure:
			onSignSureClicked();
			break;
		default:
			break;
		}
	}

	private void onSignSureClicked() {
		// Checks run in order: something drawn, drawing complete, network, device; each failure
		// shows a message and keeps the screen open.
		if (!signCanvas.isSigned()) {
			AppUtils.showMessage(BBPOSSign.this,
					getString(R.string.sign_tips));
		} else if (!signCanvas.isSignComplete()) {
			AppUtils.showMessage(BBPOSSign.this,
					getString(R.string.resign_tips));
		} else if (AppUtils.isNetworkAvailable(this)) {
			if (AppContext.deviceConnected) {
				AppUtils.showProgress(this);
				new Thread() {
					public void run() {
						try {
							generateSignature();
						} catch (Exception e) {
							// Any exception thrown by the pipeline becomes a failure dialog with
							// the ":N19" suffix.
							HandlerUtil.sendMessage(signHandler, -1, ":N19");
						}
					};
				}.start();
			} else {
				AppUtils.showMessage(BBPOSSign.this,
						getString(R.string.device_out));
			}

		} else {
			AppUtils.showNetworkError(this);
		}
	}

	/**
	 * Pipeline: canvas bitmap → pixel matrix → sign.bmp → decoded → re-encoded as signature.bmp →
	 * native JBIG conversion (0 = success). If any stage fails, a failure is reported without
	 * submitting.
	 */
	public void generateSignature() throws Exception {
		Bitmap bitmap = BitmapUtil.prepareBitmap(signCanvas.getSignBitmap(true));

		byte[][] originData = BitmapCodec.toPixelMatrix(bitmap);
		// The pixel matrix now holds the image, so the source bitmap is released before sign.bmp
		// is written.
		bitmap.recycle();
		BitmapCodec.writeBmp(originData, signBmpPath);
		Bitmap bmp = BitmapFactory.decodeFile(signBmpPath);
		if (bmp != null) {

			BmpEncoder bmpEnc = new BmpEncoder();
			// signature.bmp, written by BmpEncoder from the decoded sign.bmp, is the file passed
			// to the native converter.
			boolean ret = bmpEnc.save(bmp, signatureBmpPath);
			if (ret) {
                int res = JbigTools.bmp2jbg(signatureBmpPath, signJbgPath);
                if (res ==0) {
                	signatureData = AppUtils.readFile(signJbgPath);
					// Only tested for emptiness here; submitSignPicture builds the body again
					// after it fills signPicData.
					String jsonStr = buildSignRequestJson();
					if (!TextUtils.isEmpty(jsonStr)) {
						submitSignPicture();
					}
				} else {
					HandlerUtil.sendMessage(signHandler, -1);
				}
			} else {
				HandlerUtil.sendMessage(signHandler, -1);
			}
		} else {
			HandlerUtil.sendMessage(signHandler, -1);
		}

	}

	private void submitSignPicture() {
		// Post-trade mode stores the picture, and for chip cards ("Y") the chip data too, before
		// uploading, so a failed upload can later be resubmitted in mode 0.
		if (signFlag == 2) {
			if ("Y".equals(cardType)) {
				AppLogger.info("retrievalReferenceNumber--buildData--"
						+ retrievalRef + "----field55ForSign---" + maskForLog(field55));
				AppLogger.info("save sign-f55 data to local, key:"
						+ "sign_f55_"
						+ retrievalRef);
				AppLogger.info("ZHENGCHANG=--field55ForSign---" + maskForLog(field55));
				AppContext.saveData(this,
						"sign_f55_"
								+ retrievalRef, field55);
				
			}
			AppLogger.info("save sign-pic data to local, key:"
					+ "sign_pic_"
					+ retrievalRef);
			signPicData = HexUtil.bytesToHex(signatureData);
			AppLogger.info("debug- sign size:" + signPicData.length());
			// Hex doubles the length: 1500 JBIG bytes give 3000 characters, the largest accepted,
			// while 1501 bytes give 3002 and are rejected before anything is stored or sent.
			if (signPicData.length() > 3000) {
				HandlerUtil
						.sendMessage(signHandler,
								-1,
								getString(R.string.sign_tips_data_too_long));
				return;
			}
			AppContext
					.saveData(this,
							"sign_pic_"
									+ retrievalRef, signPicData);
			AppLogger.info("save sign-pic data to local, value:"
					+ maskForLog(signPicData));
		} else if (signFlag == 1) {
			// Re-signing stores only the picture; the order's chip data comes from savedField55.
			signPicData = HexUtil.bytesToHex(signatureData);
			if (signPicData.length() > 3000) {
				HandlerUtil
						.sendMessage(signHandler,
								-1,
								getString(R.string.sign_tips_data_too_long));
				return;
			}
			AppContext
					.saveData(this,
							"sign_pic_"
									+ retrievalRef, signPicData);
			AppLogger.info("save sign-pic data to local, key:"
					+ "sign_pic_"
					+ retrievalRef);
			AppLogger.info("save sign-pic data to local, value:"
					+ maskForLog(signPicData));
		} else if (signFlag == 0) {
			AppLogger.info("read sign-f55 data from local, key:"
					+ "sign_f55_"
					+ retrievalRef);
			AppLogger.info("read sign-f55 data from local, value:"
					+ maskForLog(field55));
			AppLogger.info("read sign-pic data from local, key:"
					+ "sign_pic_"
					+ retrievalRef);
			// Resubmission has no canvas output, so the picture comes entirely from storage.
			signPicData = AppContext
					.readData(this,
							"sign_pic_"
									+ retrievalRef);
		}
		// Every mode ends here; the upload runs on its own thread, so this returns at once.
		String jsonStr = buildSignRequestJson();
		uploadSignData(jsonStr);
	}

	/**
	 * Posts the JSON as "da" with oc, pm and the login key. The parsed reply goes to signHandler
	 * as what 1, and any exception as what -1 with no text.
	 */
	private void uploadSignData(final String signData) {
		new Thread() {
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("oc", AppContext.getOc());
					params.put("pm", AppContext.getPm());
					params.put("da", signData);
					params.put("lk", AppContext.getLoginKey());
					AppLogger.info("THRED--signData--" + maskForLog(signData));
					String responseBody = HttpClient.post(params,
							AppContext.getLoginKey(),
							"https://api.pay.example/mes/bb/sign");
					PosInitResult res = ResponseParser
							.parsePosPayResult(responseBody);
					HandlerUtil.sendMessage(signHandler,
							1,
							res);
				} catch (Exception e) {
					HandlerUtil.sendMessage(signHandler,
							-1);
				}
			}
		}.start();
	}

	/**
	 * Returns null if building throws, after logging. Null or empty chip data becomes "", so TLV
	 * is always present.
	 */
	private String buildSignRequestJson() {
		String sendBody = null;
		try {
			JSONObject data = new JSONObject();

			data.put("amount", AppContext.amount);
			data.put("externalId", retrievalRef);
			data.put("posCati", AppContext.getPosCati());
			data.put("shopNo", AppContext.getShopNo());
			AppLogger.info("creatSendata--signFlag-" + signFlag);
			if (2 != signFlag) {
				field55 = savedField55;
				AppLogger.info("creatSendata---" + maskForLog(field55));
			}
			if (TextUtils.isEmpty(field55)) {
				field55 = "";
			}
			data.put("TLV", field55);
			data.put("picData", signPicData);
			sendBody = data.toString();
			AppLogger.info("jso--data--=" + maskForLog(sendBody));
		} catch (Exception err) {
			AppLogger.info("creatSendata--BBPOS--SIGN-ERR--" + err);
		}
		return sendBody;
	}

	/**
	 * Logs only whether a value exists: empty or null gives "", anything else the same fixed mask,
	 * so no length or content reaches the log.
	 */
	private static String maskForLog(String value) {
		return TextUtils.isEmpty(value) ? "" : "******";
	}

	/**
	 * The JBIG scratch file is deleted every time. The stored keys are removed only on success, so
	 * a failed upload leaves picture and chip data for resubmission.
	 */
	private void clearSignCache(boolean isSuccess) {
		File f = new File(signJbgPath);
		if (f.exists()) {
			f.delete();// 删除之
		}
		if (isSuccess) {
			AppLogger.info("del sign-f55 data from local, key:"
					+ "sign_f55_"
					+ retrievalRef);
			AppContext
					.removeData(this,
							"sign_f55_"
							+ retrievalRef);
			AppLogger.info("del sign-pic data from local, key:"
					+ "sign_pic_"
					+ retrievalRef);
			AppContext
					.removeData(this,
							"sign_pic_"
									+ retrievalRef);
		}
	}

	/**
	 * OK goes to the order list; the other button just dismisses the dialog and returns to
	 * signing.
	 */
	private void showReversalDialog() {
		View dialogView = ((LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.dialog_content, null);
		((TextView) dialogView.findViewById(R.id.dialog_content_tv))
				.setText(R.string.reversale_tips);

		AlertDialog dialog = new AlertDialog.Builder(this)
				.setCustomTitle(dialogView)
				.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								startActivity(new Intent(BBPOSSign.this,
										OrderScreen.class));
								finish();
							}
						}).setNegativeButton(R.string.resume_sign,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						})
				.create();
		dialog.show();
	}

	/**
	 * Created with no looper argument, so it runs on the main thread. Message codes: -2 prompt, -1
	 * failure with optional text in obj, 1 a PosInitResult.
	 */
	Handler signHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -2:
				AppUtils.showMessage(BBPOSSign.this,
						getString(R.string.plz_sign));
				return;
			case -1:
				clearSignCache(false);
				// obj is a suffix such as ":N19" or the too-long message, or null when the failure
				// carries no text.
				String srr = msg.obj == null ? "" : (String) msg.obj;
				showResultDialog(getString(
						R.string.sign_failed, srr));
				return;
			case 1:
				PosInitResult resObj = (PosInitResult) msg.obj;
				String status = resObj.status;
				// Only status "00" counts as success; the flags tell other screens to reload
				// orders and that signing succeeded.
				if ("00".equals(status)) {
					AppContext.refreshOrderList = true;
					AppContext.signSucceeded = true;
					clearSignCache(true);
					showResultDialog(getString(R.string.sign_success));
				} else {
					clearSignCache(false);
					//保存签名数据到本地===>成功==> 提交签名图片===>成功==>展示成功
					String test = "";
					try {
						// A null server message shows as empty text in the failure dialog.
						test = resObj.message == null ? "" : resObj.message;
					} catch (Exception err) {

					}
					showResultDialog(getString(
							R.string.sign_failed, test));
				}
				return;
			default:
				break;
			}
		}
	};

	/**
	 * Called for every outcome. It ends the progress shown before the worker started and
	 * re-enables the canvas. The dialog cannot be cancelled, so the user must pick a new payment
	 * or the order list.
	 */
	private void showResultDialog(String message) {
		AppUtils.dismissProgress();
		signCanvas.setEnabled(true);
		View dlgView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.dialog_content, null);

		((TextView) dlgView.findViewById(R.id.dialog_content_tv))
				.setText(message);
		new AlertDialog.Builder(this).setCustomTitle(dlgView)
				.setCancelable(false)
				.setPositiveButton(R.string.consume_next, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startActivity(new Intent(BBPOSSign.this, ConsumeScreen.class));
						finish();
					}
				}).setNegativeButton(R.string.refresh_order_list,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startActivity(new Intent(BBPOSSign.this, OrderScreen.class));
						finish();
					}
				}).create().show();
	}

}
