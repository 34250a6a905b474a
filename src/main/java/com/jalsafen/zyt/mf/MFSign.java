/*
 * Captures a cardholder signature and uploads it as an ISO 8583 signature message, with signFlag
 * from the intent (default 2) choosing how. With 0, the upload starts at once using the field 55
 * data and picture hex saved earlier under the reference number. With 1 or 2, the user draws a
 * signature, generateSignImage turns it into JBIG bytes in signData, and sendSignature saves them
 * and sends them. Packing calls calculateMac, which waits for the MF device and leaves any error
 * in macError for sendSignature to report. Results reach uiHandler, which deletes the JBIG file,
 * clears the saved values on success and offers the consume or order screen.
 */
package com.jalsafen.zyt.mf;

import android.app.Activity;
import android.app.AlertDialog;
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
import com.mf.mpos.lefu.CalcMacListener;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.model.Order;
import com.jalsafen.utils.model.request.SignPicRequest;
import com.jalsafen.utils.phone.response.ResponseSignPicBean;
import com.jalsafen.utils.phone.client.SignPicTask;
import com.jalsafen.utils.phone.error.CommException;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.util.HexUtil;
import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.iso8583.common.TransactionType;
import com.jalsafen.utils.iso8583.MacProvider;
import com.jalsafen.utils.iso8583.ResponseParser;
import com.jalsafen.utils.iso8583.MessagePacker;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.constant.DeviceType;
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
import java.io.UnsupportedEncodingException;

public class MFSign extends Activity implements View.OnClickListener, MacProvider {
	private ElecSign signView = null;
	/**
	 * Stays 2 when the intent carries no signFlag extra.
	 */
	private int signFlag = 2;
	/**
	 * JBIG bytes written by generateSignImage and hex-encoded by sendSignature for modes 1 and 2.
	 */
	private byte[] signData;
	private Order orderInfo = null;
	private String filesDirPath, bmpPath, jbgPath, signaturePath, referenceNumber, field55;
	private volatile String lastMac = null;
	private volatile String pendingMac = null;
	/**
	 * Set by calculateMac on a device error or timeout. It is checked after packing so that
	 * nothing is sent without a MAC.
	 */
	private volatile String macError = null;
	/**
	 * Every message closes the progress dialog and marks the order list for refresh. For -2 obj is
	 * shown as a toast, or plz_sign when obj is null.
	 */
	private Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			AppUtils.dismissProgress();
			AppContext.refreshOrderList = true;
			switch (msg.what) {
				case -2:
					AppUtils.showToast(MFSign.this, msg.obj == null ? MFSign.this.getString(R.string.plz_sign) : (String) msg.obj);
					break;
				case -1:// 失败
					// Passing false keeps the saved field 55 and picture values, so a later
					// signFlag 0 run can still read them.
					cleanupSignFiles(false);
					String info = msg.obj == null ? "" : (String) msg.obj;
					showResultDialog(MFSign.this.getString(R.string.sign_failed, info));
					break;
				case 1:// 成功
					cleanupSignFiles(true);
					showResultDialog(MFSign.this.getString(R.string.sign_success));
					break;
				default:
					break;
			}
		}
	};

	// 清除签名文件
	private void cleanupSignFiles(boolean isSuccess) {
		File jbgFile = new File(jbgPath);
		if (jbgFile.exists()) {
			jbgFile.delete();
		}
		if (isSuccess) {
			AppContext.removeValue(MFSign.this, "sign_f55_" + referenceNumber);
			AppContext.removeValue(MFSign.this, "sign_pic_" + referenceNumber);
		}
	}

	// 初始化交易界面
	private void initScreen() {
		String amount = AppContext.amount;
		((TextView) findViewById(R.id.amount)).setText(amount);
		((AlwaysMarqueeTextView) findViewById(R.id.customer_name_090)).setText(AppContext.getCustomerName());
		findViewById(R.id.clear).setOnClickListener(this);
		findViewById(R.id.sign_sure).setOnClickListener(this);
		signView = (ElecSign) findViewById(R.id.es_canvas_02);
		// All temporary image files live in the app's private files directory.
		filesDirPath = getApplicationContext().getFilesDir() + "/";
		bmpPath = filesDirPath + "sign.bmp";
		jbgPath = filesDirPath + "test.jbg";
		signaturePath = filesDirPath + "signature.bmp";
		Intent intent = getIntent();
		referenceNumber = intent.getStringExtra("retrievalReferenceNumber");
		signFlag = intent.getIntExtra("signFlag", 2);
		field55 = intent.getStringExtra("field55ForSign");
		// Falls back to the field 55 held in AppContext when the intent has none.
		if (TextUtils.isEmpty(field55)) {
			field55 = AppContext.field55;
		}
		// 生成签名的时候，交易金额、批次号、流水号
		if (signFlag == 0 || signFlag == 1) {
			orderInfo = (Order) intent.getSerializableExtra("toSignOrderInfo");
			AppContext.pan = orderInfo.realCardNo;
			AppContext.amountText = orderInfo.amount;
			AppContext.amount = AppUtils.toIsoAmount(orderInfo.amount);
			((TextView) findViewById(R.id.amount)).setText(AppContext.amountText);
			referenceNumber = orderInfo.orderNo;
			AppContext.batchNo = orderInfo.batchNo;
			AppContext.traceNo = orderInfo.traceNo;
		}
		// Mode 0 needs no drawing, so the upload starts at once on a background thread behind a
		// progress dialog.
		if (signFlag == 0) {
			AppUtils.showProgress(MFSign.this);
			new Thread() {
				public void run() {
					sendSignature();
				}
			}.start();
		} else {
			// signFlag is not 0 here, so only mode 1 builds the seed from orderTime characters 5
			// to 9 with dashes removed, followed by orderNo. The seed must decode to at least 8
			// bytes, or arraycopy throws. The watermark is the hex of bytes 0 to 3 XOR bytes 4 to
			// 7. For example, seed "1122334455667788" gives 11^55, 22^66, 33^77, 44^88, that is 44
			// 44 44 CC.
			String seed;
			if (signFlag == 0 || signFlag == 1) {
				seed = orderInfo.orderTime.substring(5, 10).replace("-", "") + orderInfo.orderNo;
			} else {
				seed = getIntent().getStringExtra("uniqueSrc");
			}
			byte[] srcByte = HexUtil.hexToBytes(seed);
			byte[] devend = new byte[4];
			byte[] cardend = new byte[4];
			System.arraycopy(srcByte, 0, devend, 0, 4);
			System.arraycopy(srcByte, 4, cardend, 0, 4);
			String bgpName = HexUtil.bytesToHex(HexUtil.xor(devend, cardend, 4));
			signView.setWatermark(bgpName);
		}
	}

	/**
	 * The dialog cannot be cancelled, so the user must choose between a new consume screen and the
	 * order list. Drawing is enabled again in both cases.
	 */
	private void showResultDialog(String tips) {
		AppUtils.dismissProgress();
		signView.setEnabled(true);
		LayoutInflater factory = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		View signTextEntryView = factory.inflate(R.layout.dialog_content, null);
		TextView tipsInfo = (TextView) signTextEntryView.findViewById(R.id.dialog_content_tv);
		tipsInfo.setText(tips);
		AlertDialog.Builder dialog = new AlertDialog.Builder(MFSign.this).setCustomTitle(signTextEntryView).setCancelable(false)
				.setPositiveButton(R.string.consume_next, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startActivity(new Intent(MFSign.this, ConsumeScreen.class));
						finish();
					}
				}).setNegativeButton(R.string.refresh_order_list, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startActivity(new Intent(MFSign.this, OrderScreen.class));
						finish();
					}
				});
		dialog.create().show();
	}

	/**
	 * Reached by the back key in mode 2 only. OK leaves for the order list, while the other button
	 * only dismisses, so signing can continue.
	 */
	private void showReversalDialog() {
		LayoutInflater factory = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		View signTextEntryView = factory.inflate(R.layout.dialog_content, null);
		TextView tipsInfo = (TextView) signTextEntryView.findViewById(R.id.dialog_content_tv);
		tipsInfo.setText(R.string.reversale_tips);
		AlertDialog.Builder dialog = new AlertDialog.Builder(MFSign.this).setCustomTitle(signTextEntryView)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(MFSign.this, OrderScreen.class));
						finish();
					}
				}).setNegativeButton(R.string.resume_sign, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		dialog.create().show();
	}

	// 确认签名
	private void confirmSignature() {
		// Checks run in order: a signature exists, it passes validity, the network is up, and the
		// device is connected. Only then does image generation start off the main thread.
		if (!signView.hasSigned()) {
			AppUtils.showToast(MFSign.this, getString(R.string.sign_tips));
		} else if (!signView.isSignValid()) {
			AppUtils.showToast(MFSign.this, getString(R.string.resign_tips));
		} else {
			if (AppUtils.isNetworkConnected(MFSign.this)) {
				if (AppUtils.isDeviceConnected(DeviceType.MF)) {
					AppUtils.showProgress(MFSign.this);
					new Thread() {
						public void run() {
							try {
								generateSignImage();
							} catch (Exception e) {
								AppLogger.error("sign err:", e);
								// The handler shows this text as a toast.
								HandlerUtil.sendMessage(uiHandler, -2, getString(R.string.sign_failed, "F6"));
							}
						}
					}.start();
				} else {
					// Without a connected device, the Bluetooth search screen opens with request
					// code 200. A RESULT_OK return runs this method again through
					// onActivityResult.
					Intent intent = new Intent(MFSign.this, BtSearchMF.class);
					intent.putExtra("REQUEST_CODE", 200);
					startActivityForResult(intent, 200);// 做蓝牙
				}
			} else {
				AppUtils.showNoNetworkDialog(this);
			}
		}
	}

	// 交易签名提交-->交易上送
	private void sendSignature() {
		try {
			Iso8583Message msg = new Iso8583Message();
			UnionPayBean u = new UnionPayBean();
			msg.setTransactionType(TransactionType.SIGNATURE);
			u.setPan(AppContext.pan);
			u.setAmount(AppContext.amount);
			u.setRetrievalReferenceNumber(referenceNumber);
			u.setBatchNo(AppContext.batchNo);
			u.setSystemsTraceAuditNumber(AppContext.traceNo);
			u.setCardAcceptorTerminalId(AppContext.getTerminalId());
			u.setCardAcceptorId(AppContext.getMerchantId());
			// Mode 2 adds field 55 only for IC_CARD cards and saves it under the reference number
			// before sending.
			if (signFlag == 2) {
				if ("IC_CARD".equals(AppContext.cardType)) {
					AppContext.saveValue(this, "sign_f55_" + referenceNumber, field55);
					u.setICSystemRelated(field55);
				}
				String bitmapStr = HexUtil.bytesToHex(signData);
				// A hex string longer than 3000 characters (over 1500 JBIG bytes) is rejected
				// before packing.
				if (bitmapStr.length() > 3000) {
					HandlerUtil.sendMessage(uiHandler, -1, getString(R.string.sign_tips_data_too_long));
					return;
				} else {
					// Saved before the network call, so the picture is still stored for a later
					// resend if the upload fails.
					AppContext.saveValue(this, "sign_pic_" + referenceNumber, bitmapStr);
					u.setSwitchingData(bitmapStr);
				}
			} else if (signFlag == 1) {
				String bitmapStr = HexUtil.bytesToHex(signData);
				if (bitmapStr.length() > 3000) {
					HandlerUtil.sendMessage(uiHandler, -1, getString(R.string.sign_tips_data_too_long));
					return;
				} else {
					AppContext.saveValue(this, "sign_pic_" + referenceNumber, bitmapStr);
					u.setSwitchingData(bitmapStr);
				}
			} else if (signFlag == 0) {
				// Mode 0 sends exactly what an earlier mode 1 or 2 run saved under this reference
				// number.
				field55 = AppContext.getValue(this, "sign_f55_" + referenceNumber);
				u.setICSystemRelated(field55);
				String bitmapStr = AppContext.getValue(this, "sign_pic_" + referenceNumber);
				u.setSwitchingData(bitmapStr);
			}
			u.setMsgTypeCode("22");
			msg.setBean(u);
			byte[] isoBytes = MessagePacker.pack(msg, MFSign.this);
			// calculateMac returns null on failure and records macError, so the failure is caught
			// here before any network call.
			if (macError != null) {
				HandlerUtil.sendMessage(uiHandler, -1, macError);
				return;
			}
			SignPicRequest req = new SignPicRequest();
			req.userName = AppContext.getUserName();
			req.deviceId = AppContext.getPhoneId();
			req.version = AppContext.getVersion();
			req.token = AppContext.getToken();
			req.key = AppContext.getLoginKey();
			// Order signatures (modes 0 and 1) pass the fixed value "3000"; mode 2 passes
			// AppContext.purchaseTime.
			if (signFlag == 0 || signFlag == 1) {
				req.setSignPic(isoBytes, "3000");
			} else {
				req.setSignPic(isoBytes, String.valueOf(AppContext.purchaseTime));
			}
			ResponseSignPicBean res = new SignPicTask().execute(req);
			if ("00".equals(res.tag)) {
				AppLogger.debug("++++++++++++++++++ MFSign  ------->   PosMessageDecoder.decoding ");
				UnionPayBean bao = ResponseParser.decode(res.isoMessage, MFSign.this);
				// Only response code "00" counts as success. Other codes are reported as "E68#"
				// plus the code, and unknown transport tags as "E69#" plus the tag.
				if ("00".equals(bao.getResponseCode())) {
					HandlerUtil.sendEmptyMessage(uiHandler, 1);
				} else {
					HandlerUtil.sendMessage(uiHandler, -1, "E68#" + bao.getResponseCode());
				}
			} else {
				if ("01".equals(res.tag) || "02".equals(res.tag)) {
					HandlerUtil.sendMessage(uiHandler, -1, getString(R.string.error_phone_mac));
				} else {
					HandlerUtil.sendMessage(uiHandler, -1, "E69#" + res.tag);
				}
			}
		} catch (MacException e) {
			if (1 == e.errorType) {
				HandlerUtil.sendMessage(uiHandler, -1, getString(R.string.error_phone_mac));// 手机
			} else {
				HandlerUtil.sendMessage(uiHandler, -1, getString(R.string.error_msg_8583_mac));// 8583
			}
		} catch (CommException e) {
			HandlerUtil.sendMessage(uiHandler, -1, getString(R.string.error_net));// 通讯超时
		} catch (Exception e) {
			AppLogger.error("fatal err:", e);
			// Prefers a recorded MAC error over the generic "E70" code.
			HandlerUtil.sendMessage(uiHandler, -1, macError != null ? macError : "E70");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.clear:
				signView.clear();// 清除签名
				break;
			case R.id.sign_sure:
				confirmSignature();
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.elec_sign_layout);
		initScreen();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (signFlag == 0 || signFlag == 1) {
					startActivity(new Intent(MFSign.this, OrderScreen.class));
					finish();
				} else {
					showReversalDialog();
				}
				result = true;
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				result = true;
				break;
			case KeyEvent.KEYCODE_VOLUME_UP:
				result = true;
				break;
			default:
				result = super.onKeyDown(keyCode, event);
				break;
		}
		return result;
	}

	@Override
	protected void onPause() {
		// Closes any progress dialog so it does not outlive the visible screen.
		AppUtils.dismissProgress();
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == 200) {
				confirmSignature();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 连接手机获取mac返回
	@Override
	public String calculateMac(String data) {
		// All three fields are cleared first, so a MAC or error from an earlier call cannot be
		// reused.
		pendingMac = null;
		lastMac = null;
		macError = null;
		AppContext.mfController.MfcalculateMac(AppUtils.toMacData(data + "0000000000000000"), new CalcMacListener() {
			public void onError(int errcode, String errmsg) {
				// Recorded for the polling below; the upload thread reports it.
				macError = "E66#" + errcode;
			}

			public void onCalcMacSucc(byte[] mac) {
				try {
					pendingMac = new String(mac, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
				}
			}
		});
		AppLogger.debug("++++++++++++++++++ macXORSource MFSign ------->  " + data + "  oldMac -----> " + pendingMac);
		// Polls every 200 ms and gives up after 101 misses, about 20.2 s, returning null and
		// recording a failure. Interruption is not counted.
		for (int i = 0; i <= 100;)// 最多等待20秒
		{
			try {
				Thread.sleep(200);
				// A device error ends the wait at once instead of using up the full timeout.
				if (macError != null) {
					break;
				}
				if (pendingMac == null) {
					i++;
					continue;
				} else {
					lastMac = pendingMac;
					break;
				}
			} catch (InterruptedException ex) {
				continue;
			}
		}
		if (lastMac == null && macError == null) {
			macError = getString(R.string.error_phone_mac);
		}
		return lastMac;
	}

	/**
	 * The bitmap is scaled, written as BMP, decoded, re-encoded to signaturePath, converted to
	 * JBIG, then sent. A null decode, a false encode or a nonzero bmp2jbg result throws without
	 * sending.
	 */
	public void generateSignImage() throws Exception {
		// Each step writes to or reads from a fixed path in the files directory, so the order of
		// calls matters.
		Bitmap signPic = signView.getSignBitmap(true);
		Bitmap newPic = BitmapUtil.scale(signPic);
		byte[][] bmpData = BitmapCodec.toPixelData(newPic);
		// The scaled bitmap is no longer needed once its pixel data has been extracted.
		newPic.recycle();
		BitmapCodec.writeBmp(bmpData, bmpPath);
		Bitmap bitmap = BitmapFactory.decodeFile(bmpPath);
		if (bitmap != null) {
			BmpEncoder coder = new BmpEncoder();
			if (coder.encode(bitmap, signaturePath)) {
				if (0 == JbigTools.bmp2jbg(signaturePath, jbgPath)) {
					byte[] signData1 = AppUtils.readFile(jbgPath);
					// signData must be set before sendSignature, which reads it on this same
					// background thread.
					signData = signData1;
					sendSignature();// 联网交易
					return;
				}
			}
		}
		throw new Exception("sign image not generated");
	}

	@Override
	public void finish() {
		System.gc();
		// Clearing the handler means results from a running upload are no longer delivered to this
		// screen.
		uiHandler = null;
		super.finish();
	}
}
