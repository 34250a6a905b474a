/*
 * Collects a customer's handwritten signature, compresses it to JBIG and uploads it as an ISO 8583
 * signature message, then shows the outcome in a dialog. The intent's signFlag chooses the mode: 2
 * signs the current transaction, 1 signs a stored order, and 0 resends signature data saved
 * earlier without drawing. A confirmed drawing goes checkAndSign → worker thread →
 * saveSignAndConvert → submitSignToServer, and results return to the UI thread through the
 * Handler's what codes. Packing the message computes a MAC on the POS: generateMac sends the data
 * and then polls lastMac, which the PosListener registered in onResume fills in.
 */
package com.jalsafen.zyt.qpos;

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
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.model.Order;
import com.jalsafen.utils.model.request.SignPicRequest;
import com.jalsafen.utils.phone.client.SignPicTask;
import com.jalsafen.utils.phone.error.CommException;
import com.jalsafen.utils.phone.response.ResponseSignPicBean;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.MacProvider;
import com.jalsafen.utils.iso8583.ResponseParser;
import com.jalsafen.utils.iso8583.MessagePacker;
import com.jalsafen.utils.iso8583.util.HexUtil;
import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.iso8583.common.TransactionType;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.BitmapCodec;
import com.jalsafen.zyt.util.BitmapUtil;
import com.jalsafen.zyt.util.BmpEncoder;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.jni.JbigTools;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.OrderScreen;
import com.jalsafen.zyt.widget.AlwaysMarqueeTextView;
import com.jalsafen.zyt.widget.ElecSign;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * Implements MacProvider so that the message packer and response parser, which are given this
 * activity, can have MACs computed through the connected POS.
 */
public class QPSign extends Activity implements View.OnClickListener,MacProvider {

	private ElecSign signCanvas = null;
	/**
	 * Mode chosen at start-up from the intent; 2 is kept when the extra is absent.
	 */
	private int signFlag = 2;
	/**
	 * Set only in modes 0 and 1, from the serialized order in the intent.
	 */
	private Order orderInfo = null;
	/** 保存签名数据的图片**/
	private String signBmpPath;
	/** 保存转换后的压缩数据**/
	private String jbgPath;
	/**
	 * Second BMP file, written by BmpEncoder from the decoded sign.bmp; it is the input to the
	 * JBIG conversion.
	 */
	private String signatureBmpPath;
	/** 压缩后的签名数据**/
	private byte[] signData;
	/** 系统参考号**/
	private String retrievalRefNum;
	/**
	 * IC chip data uploaded with the signature; in mode 2 it is saved only for IC cards, and mode
	 * 0 reloads it from local storage.
	 */
	private String field55;
	private String filesDir;

	/**
	 * Last MAC handed back by generateMac; it also serves as the old value that a new callback
	 * must differ from.
	 */
	private String macResult = null;
	/**
	 * Written by the POS listener callback and read by the polling loop on the worker thread,
	 * hence volatile.
	 */
	private volatile String lastMac = null;
	private com.dspread.xpos.a_2.j posListener = new PosListener();
	


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.clear:
				this.signCanvas.clear();
				break;
			case R.id.sign_sure:
				checkAndSign();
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

	
	/**
	 * Runs every worker result on the UI thread. Each message first closes the progress dialog and
	 * marks the order list for refresh. What -2 shows a toast, 1 is success and -1 is failure.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			AppUtils.dismissProgressDialog();
			AppContext.refreshOrderList = true;
			switch (msg.what) {
			case -2:
				AppUtils.showToast(QPSign.this, msg.obj == null ? getString(R.string.plz_sign) : (String) msg.obj);
				break;
			case 1:
				// On success, the locally saved field-55 and picture entries for this reference
				// number are no longer needed and are deleted.
				clearSignData(true);
				AppContext.signSucceeded = true;
				showResultDialog(getString(R.string.sign_success));
				break;
			case -1:
				// On failure, the saved entries stay, so a later mode 0 run can resend them.
				clearSignData(false);
				String error = (msg.obj == null) ? "" : (String) msg.obj;
				showResultDialog(getString(R.string.sign_failed, error));
				break;

			}
		}
	};

	/**
	 * The JBIG file is deleted in both cases; the stored key/value entries are removed only when
	 * the flag is true, that is after the server accepted the signature.
	 */
	private void clearSignData(boolean isSignkey4Server2del) {
		File f = new File(jbgPath);
		if (f.exists()) {
			f.delete();
		}
		if (isSignkey4Server2del) {
			AppLogger.info("del sign-f55 data from local, key:sign_f55_"+ retrievalRefNum);
			AppContext.removeValue(this, "sign_f55_" + retrievalRefNum);
			AppLogger.info("del sign-pic data from local, key:sign_pic_"+ retrievalRefNum);
			AppContext.removeValue(this, "sign_pic_" + retrievalRefNum);
		}
	}

	private void initViews() {
		((TextView) findViewById(R.id.amount)).setText(AppContext.amount);
		((AlwaysMarqueeTextView) findViewById(R.id.customer_name_090))
				.setText(AppContext.getCustomerName());

		findViewById(R.id.clear).setOnClickListener(this);
		findViewById(R.id.sign_sure).setOnClickListener(this);

		signCanvas = (ElecSign) findViewById(R.id.es_canvas_02);
		// All three work files live in the app's private files directory and are overwritten on
		// each signature.
		filesDir = QPSign.this.getApplicationContext().getFilesDir() + "/";
		signBmpPath = filesDir + "sign.bmp";
		jbgPath = filesDir + "test.jbg";
		signatureBmpPath = filesDir + "signature.bmp";


		Intent intent = getIntent();
		retrievalRefNum = intent.getStringExtra("retrievalReferenceNumber");
		signFlag = intent.getIntExtra("signFlag", 2);
		// IC刷卡需要上传55域
		field55 = intent.getStringExtra("field55ForSign");
		// Falls back to the globally held field 55 when the intent did not supply a non-empty one.
		if(TextUtils.isEmpty(field55)){
			field55 = AppContext.field55;
		}

		// 签名标志为0或1时，交易信息取自待签名订单
		if (signFlag == 0
				|| signFlag == 1) {
			// Modes 0 and 1 require the toSignOrderInfo extra. Its values overwrite the global
			// card, amount, batch and trace fields, and its order number replaces the reference
			// number taken from the intent.
			orderInfo = (Order) intent
					.getSerializableExtra("toSignOrderInfo");
			AppContext.cardNo = orderInfo.realCardNo;
			AppContext.amount = orderInfo.amount;
			AppContext.formattedAmount = AppUtils.formatAmount(orderInfo.amount);
			retrievalRefNum = orderInfo.orderNo;
			AppContext.batchNo = orderInfo.batchNo;
			AppContext.traceNo = orderInfo.traceNo;
			((TextView) findViewById(R.id.amount)).setText(AppContext.amount);

		}
		// 签名标志为0时，直接上送本地保存的签名数据
		if (signFlag == 0) {
			// Mode 0 has nothing to draw: it shows the progress dialog and submits the stored data
			// straight away on a background thread.
			AppUtils.showProgressDialog(this);
			new Thread() {
				public void run() {
					submitSignToServer();
				}
			}.start();
		} else {
			String uniqueSrc;
			if (signFlag == 0
					|| signFlag == 1) {
				// For a stored order, the sign code source is characters 5 to 9 of orderTime with
				// dashes removed, followed by the order number. With a time that starts
				// "yyyy-MM-dd", this gives the four digits MMdd.
				uniqueSrc = orderInfo.orderTime.substring(5, 10).replace("-",
						"") + orderInfo.orderNo;
			} else {
				uniqueSrc = getIntent().getStringExtra("uniqueSrc");
			}
			// The source must decode to at least 8 bytes. Bytes 0–3 and bytes 4–7 are combined
			// with HexUtil.xor over length 4. For example, 16 hex characters give 8 bytes, two
			// 4-byte halves and an 8-character code for the canvas.
			byte[] signOriData = HexUtil.hexToBytes(uniqueSrc);
			byte[] leftArr = new byte[4];
			byte[] rightArr = new byte[4];
			System.arraycopy(signOriData, 0, leftArr, 0, 4);
			System.arraycopy(signOriData, 4, rightArr, 0, 4);
			String signRandom = HexUtil.bytesToHex(HexUtil.xor(leftArr,
					rightArr, 4));
			signCanvas.setSignCode(signRandom);
		}
	}

	/**
	 * Not cancelable, so the user must choose either a new sale or the order list. Both buttons
	 * finish this screen, and the canvas is enabled again before the dialog appears.
	 */
	private void showResultDialog(String msg) {
		AppUtils.dismissProgressDialog();
		signCanvas.setEnabled(true);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View dialogContent = inflater
				.inflate(R.layout.dialog_content, null);
		((TextView) dialogContent.findViewById(R.id.dialog_content_tv))
				.setText(msg);
		new AlertDialog.Builder(this)
				.setCustomTitle(dialogContent)
				.setCancelable(false)
				.setPositiveButton(R.string.consume_next,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												 int which) {
								dialog.dismiss();
								startActivity(new Intent(QPSign.this,
										ConsumeScreen.class));
								finish();
							}
						})
				.setNegativeButton(R.string.refresh_order_list,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												 int which) {
								dialog.dismiss();
								startActivity(new Intent(QPSign.this,
										OrderScreen.class));
								finish();
							}

						}).create().show();
	}

	/**
	 * Shown when Back is pressed in mode 2. OK leaves for the order list without signing; the
	 * other button only closes the dialog so signing can go on.
	 */
	private void showReversalDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View dialogContent = inflater
				.inflate(R.layout.dialog_content, null);
		((TextView) dialogContent.findViewById(R.id.dialog_content_tv))
				.setText(R.string.reversale_tips);
		new AlertDialog.Builder(this)
				.setCustomTitle(dialogContent)
				.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												 int which) {
								startActivity(new Intent(QPSign.this,
										OrderScreen.class));
								finish();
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
	 * Checks run in order: a drawing must exist, it must pass the canvas validity check, the
	 * network must be up and the POS must be connected. Only then does the work move to a
	 * background thread.
	 */
	private void checkAndSign() {
		if (!signCanvas.hasSignature()) {
			AppUtils.showToast(QPSign.this,
					getString(R.string.sign_tips));
		} else if (!signCanvas.isSignatureValid()) {
			AppUtils.showToast(QPSign.this,
					getString(R.string.resign_tips));
		} else {
			if (AppUtils.isNetworkConnected(QPSign.this)) {
				if(AppUtils.isDeviceConnected(DeviceType.Qpos)){
					AppUtils.showProgressDialog(this);
					// 转到POS签名中
					new Thread() {
						public void run() {
							try {
								saveSignAndConvert();
							} catch (Exception e) {
								// An exception here comes from the conversion step, because
								// submitSignToServer catches its own exceptions; it is shown as a
								// toast with code F6.
								HandlerUtil.sendMessage(handler, -2, getString(
										R.string.sign_failed, "F6"));
							}
						}
					}.start();
				}else{
					// 切换蓝牙设备
					Intent intent = new Intent(QPSign.this, QPBtSearchQpos.class);
					// The device search is started with request code 200; onActivityResult retries
					// checkAndSign when it returns RESULT_OK.
					intent.putExtra("REQUEST_CODE", 200);
					startActivityForResult(intent, 200);
				}
			}else{
				AppUtils.showNetworkError(QPSign.this);
			}

		}
	}

	/**
	 * 上送签名
	 * */
	private void submitSignToServer() {
		// Builds the SIGNATURE-type message from global transaction state, packs it with a MAC,
		// sends it, and maps each outcome to a Handler message. Every failure path reports through
		// what -1.
		AppLogger.info("上送签名！！---------------");
		try {
			String errorStr = null;
			Iso8583Message isoMsg = new Iso8583Message();
			UnionPayBean unionPayBean = new UnionPayBean();
			isoMsg.setTransactionType(TransactionType.SIGNATURE);
			unionPayBean.setPan(AppContext.cardNo);
			unionPayBean.setAmount(AppContext.formattedAmount);
			unionPayBean.setRetrievalReferenceNumber(retrievalRefNum);
			unionPayBean.setBatchNo(AppContext.batchNo);// 批次号
			unionPayBean.setSystemsTraceAuditNumber(AppContext.traceNo);// 流水号
			unionPayBean.setCardAcceptorTerminalId(AppContext.getCardAcceptorTerminalId());
			unionPayBean.setCardAcceptorId(AppContext.getCardAcceptorId());
	
			// In mode 2, field 55 (IC cards only) and the picture hex are saved under keys
			// suffixed with the reference number before sending, so that mode 0 can resend them if
			// this upload fails.
			if (signFlag == 2) {
				if("IC_CARD".equals(AppContext.cardType)){
					AppLogger.info("save sign-f55 data to local, key:sign_f55_"+ retrievalRefNum);
					AppContext.saveValue(this, "sign_f55_" + retrievalRefNum,field55);
					AppLogger.info("save sign-f55 data to local, length:"+ (field55 == null ? 0 : field55.length()));
					unionPayBean.setICSystemRelated(field55);
				}
	
				AppLogger.info("save sign-pic data to local, key:sign_pic_"+ retrievalRefNum);
				String signHex = HexUtil.bytesToHex(signData);
				AppLogger.info("debug- sign size:"+signHex.length());
				// The limit is in hex characters, so more than 1500 bytes of JBIG data is refused
				// before anything is saved or sent.
				if(signHex.length()>3000){
					HandlerUtil.sendMessage(handler,-1,getString(R.string.sign_tips_data_too_long));
					return;
				}
				AppContext.saveValue(this, "sign_pic_" + retrievalRefNum, signHex);
				AppLogger.info("save sign-pic data to local, length:"+ signHex.length());
				unionPayBean.setSwitchingData(signHex);
	
			} else if (signFlag == 1) {
				String signHex = HexUtil.bytesToHex(signData);
				AppLogger.info("debug- sign size:"+signHex.length());
				if(signHex.length()>3000){
					HandlerUtil.sendMessage(handler,-1,getString(R.string.sign_tips_data_too_long));
					return;
				}
				AppContext.saveValue(this, "sign_pic_" + retrievalRefNum, signHex);
				AppLogger.info("save sign-pic data to local, key:sign_pic_"+ retrievalRefNum);
				AppLogger.info("save sign-pic data to local, length:"+ signHex.length());
				unionPayBean.setSwitchingData(signHex);
			} else if (signFlag == 0) {
				AppLogger.info("read sign-f55 data from local, key:sign_f55_"+ retrievalRefNum);
				field55 = AppContext.readValue(this, "sign_f55_" + retrievalRefNum);
				AppLogger.info("read sign-f55 data from local, length:"+ (field55 == null ? 0 : field55.length()));
				unionPayBean.setICSystemRelated(field55);
	
				AppLogger.info("read sign-pic data from local, key:sign_pic_"+ retrievalRefNum);
				String signHex = AppContext.readValue(this, "sign_pic_" + retrievalRefNum);
				AppLogger.info("read sign-pic data from local, length:"
						+ (signHex == null ? 0 : signHex.length()));
				unionPayBean.setSwitchingData(signHex);
			}
	
			unionPayBean.setMsgTypeCode("22");
			isoMsg.setBean(unionPayBean);
			byte[] contentBytes = MessagePacker
					.pack(isoMsg,this);
			SignPicRequest req = new SignPicRequest();
			req.terminalId = AppContext.getTerminalId();
			req.operatorId = AppContext.getOperatorId();
			req.sessionId = AppContext.getSessionId();
			req.merchantId = AppContext.getMerchantId();
			req.key = AppContext.getLoginKey();
			// The second argument to setSignPic is the literal "3000" for modes 0 and 1, and the
			// current purchase time otherwise.
			if(signFlag == 0
					|| signFlag == 1){
				req.setSignPic(contentBytes,"3000");
			}else{
				req.setSignPic(contentBytes,String.valueOf(AppContext.purchaseTime));
			}
			AppLogger.info("current-purchase-time:"+AppContext.purchaseTime);
	
	
	
			ResponseSignPicBean response = new SignPicTask().execute(req);
			AppLogger.info("debug- send" + response.tag);
			// Tag "00" means a transport-level reply whose ISO message is parsed, and its response
			// code decides the result: "00" succeeds, anything else fails as E68#code. Tags 01 and
			// 02 report a phone MAC error, and any other tag fails as E69#tag.
			if ("00".equals(response.tag)) {
				unionPayBean = ResponseParser.parse(
						response.isoMessage,this);
				AppLogger.info("debug- send2" + unionPayBean.responseMessage);
				if ("00".equals(unionPayBean
						.getResponseCode())) {
					HandlerUtil.sendMessage(handler, 1);
				} else {
					errorStr = "E68#" + unionPayBean.getResponseCode();
					HandlerUtil.sendMessage(handler, -1, errorStr);
				}
			} else if ("01"
					.equals(response.tag)
					|| "02".equals(response.tag)) {
				HandlerUtil.sendMessage(handler, -1, getString(R.string.error_phone_mac));
			} else {
				errorStr = "E69#" + response.tag;
				HandlerUtil.sendMessage(handler, -1, errorStr);
			}
	
		} catch (MacException e) {
				// MAC error code 1 is reported as a phone MAC error and every other code as an ISO
				// 8583 MAC error. Network failures and all other exceptions get their own
				// messages.
				if(1 == e.errorCode){
					HandlerUtil.sendMessage(handler, -1, getString(R.string.error_phone_mac));
				}else{
					HandlerUtil.sendMessage(handler, -1, getString(R.string.error_msg_8583_mac));
				}

		}catch (CommException e) {
			HandlerUtil.sendMessage(handler, -1, getString(R.string.error_net));
		}catch (Exception e) {
			HandlerUtil.sendMessage(handler, -1, "E70");
		}

	}

	/**
	 * 由POS计算MAC，结果通过回调写入lastMac
	 * */
	@Override
	public String generateMac(String preMac) {
        // Runs on the packing thread, which blocks until the POS listener delivers a MAC different
        // from the previous one.
        byte[] mCommand = AppUtils.toBytes(preMac);
        AppLogger.info("generateMacWithPos: " + HexUtil.bytesToHex(mCommand));

        // The MAC input is converted to bytes and reduced by HexUtil.calculateEcb, and that result
        // is sent to the POS service as hex with the argument 5.
        byte[] ecb = HexUtil.calculateEcb(mCommand);
        AppLogger.info("ecb: " + HexUtil.bytesToHex(ecb));
        AppContext.qposService.a(HexUtil.bytesToHex(ecb), 5);

		// Each empty 200 ms poll adds one, and the loop ends after 101 misses, about 20 seconds.
		// An interrupt skips the increment, so it does not shorten the wait.
		int count = 0;

		// 轮询等待POS回调新的MAC
		while(count <= 100){
			try {
				Thread.sleep(200);
				AppLogger.info("sleep oldMac" + lastMac + ",mac:" + macResult);
				// A MAC counts as new only when it is non-null and not equal to the one returned
				// last time. A repeated value is therefore treated as no answer yet.
				if (lastMac == null || lastMac.equals(macResult)) {
					++count;
				} else {
					macResult = lastMac;
					break;
				}
			} catch (InterruptedException e) {
				// 被中断时继续等待
			}
		}
		// Only a timeout leaves count above 100; this exception reaches submitSignToServer's
		// generic handler and is reported as E70.
		if (count > 100) {
			throw new IllegalStateException("no mac received from pos");
		}


		AppLogger.info("generate mac: " + macResult);
		return macResult;
	}


	/**
	 * 将签名保存为bmp存储，并转化为jbg格式
	 * */
	public void saveSignAndConvert() throws Exception{
		// Goes canvas bitmap → BitmapUtil.transform → pixel data → sign.bmp. The source bitmap is
		// recycled as soon as its pixels have been copied.
		Bitmap srcBmp = signCanvas.getBitmap(true);
		srcBmp = BitmapUtil.transform(srcBmp);
		byte[][] colorData =  BitmapCodec.toPixelData(srcBmp);
		srcBmp.recycle();
		BitmapCodec.saveBmp(colorData, signBmpPath);
		// The saved BMP is decoded again and re-encoded by BmpEncoder into signature.bmp, which is
		// the file that bmp2jbg reads.
		Bitmap sign = BitmapFactory.decodeFile(signBmpPath);
		if (sign != null) {
			boolean isResult = new BmpEncoder().save(sign, signatureBmpPath);
			if (isResult) {
				AppLogger.info("bmp 转成  jbg----------"+signatureBmpPath+"........+"+jbgPath);
				int result = JbigTools.bmp2jbg(signatureBmpPath, jbgPath);
				AppLogger.info("bmp 转成  jbg----------1");
				AppLogger.info(result+"+++++++++");
				// A result of 0 from the native conversion counts as success; the JBIG bytes then
				// become signData and are uploaded on this same thread.
				if (result == 0) {
					signData = AppUtils.readFile(jbgPath);
					submitSignToServer();
					return;
				}
			}
		}
		// Reached when decoding returns null, the BMP save returns false, or the conversion
		// returns non-zero.
		throw new Exception("sign convert failed");
	}

	@Override
	public void finish() {
		System.gc();
		handler = null;
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return from the device search started with code 200 retries the
		// signing; the super call still runs for every result.
		if (resultCode == RESULT_OK && requestCode == 200) {
			checkAndSign();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Volume keys are consumed so that they have no effect on this screen.
		case KeyEvent.KEYCODE_VOLUME_DOWN: 
		case KeyEvent.KEYCODE_VOLUME_UP: {
			return true;
		}
		// Back never simply closes the screen: modes 0 and 1 go to the order list, and mode 2 asks
		// first through the reversal dialog.
		case KeyEvent.KEYCODE_BACK: {
			if(signFlag == 0
					|| signFlag == 1){
				startActivity(new Intent(QPSign.this, OrderScreen.class));
				finish();
			}else{
				showReversalDialog();
			}

			return true;
		}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		// Keeps a progress dialog from outliving the visible activity.
		AppUtils.dismissProgressDialog();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener is handed to the POS service on every resume, so MAC callbacks reach this
		// activity while it is in front.
		AppContext.qposService.a(posListener);

	}

	/**
	 * Callback receiver for the POS service. Most callbacks are empty or only log; the ones with
	 * bodies answer the POS with fixed or computed values, and e(String) delivers the MAC.
	 */
	class PosListener implements com.dspread.xpos.a_2.j {

		@Override
		public void a() {
			AppLogger.info("onRequestWaitingUser");
		}

		@Override
		public void a(int code, String value, String extra) {
		}

		@Override
		public void h() {
			// Answers this callback with the fixed string "000000".
			AppContext.qposService.f("000000");
		}

		@Override
		public void a(HashMap<String, String> terminalInfo) {

		}

		@Override
		public void a(LinkedHashMap<Integer, String> data) {
		}

		@Override
		public void b(boolean flag, Hashtable<String, Object> conditions) {

		}

		@Override
		public void b(Hashtable<String, String> data) {
		}

		@Override
		public void c(Hashtable<String, String> conditions) {

		}

		@Override
		public void d(Hashtable<String, String> data) {

		}

		@Override
		public void e() {
		}

		@Override
		public void f() {
		}

		@Override
		public void g() {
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

		@Override
		public void a(boolean isSuccess) {
		}

		@Override
		public void d(boolean isSuccess) {
		}

		@Override
		public void b(boolean isSuccess) {
		}

		@Override
		public void c(boolean isSuccess) {
		}

		@Override
		public void e(boolean isSuccess) {
		}

		@Override
		public void f(boolean isSuccess) {
		}

		@Override
		public void g(boolean isSuccess) {
		}

		@Override
		public void a(String terminalTime) {
		}

		@Override
		public void b(String bluetoothName) {
		}

		@Override
		public void c(String value) {
		}

		@Override
		public void d(String iccData) {
		}

		// 记录POS返回的MAC
		@Override
		public void e(String othervalue) {
			// Keeps the first 8 characters of the returned value as the MAC, so the value must be
			// at least 8 characters long. Storing it into lastMac is what ends generateMac's
			// polling loop.
			HexUtil.bytesToHex(HexUtil.process(HexUtil.hexToBytes(othervalue)));
			lastMac = othervalue.substring(0, 8);
		}

		@Override
		public void f(String value) {
		}

		@Override
		public void g(String value) {
		}

		@Override
		public void h(String value) {
		}

		@Override
		public void a(com.dspread.xpos.a_2.i error) {
			AppLogger.info("onError: " + error);
		}

		@Override
		public void a(com.dspread.xpos.a_2.e display) {
			AppLogger.info("onRequestDisplay: " + display);
		}

		@Override
		public void a(boolean paramBoolean, String paramString) {
		}

		@Override
		public void a(boolean flag, String value, int code) {
		}

		@Override
		public void a(boolean flag, String value, String extra, int code) {
		}

		@Override
		public void b(boolean flag, String value) {
		}

		@Override
		public void b(boolean flag, String value, int code) {
		}

		@Override
		public void b(boolean flag, String value, String extra, int code) {
		}

		@Override
		public void c(boolean flag, String value) {
		}

		@Override
		public void a(com.dspread.xpos.a_2.g result, Hashtable<String, String> decodeData) {
		}

		@Override
		public void a(boolean flag, Hashtable<String, String> data) {

		}

		@Override
		public void a(ArrayList<String> result) {
			AppContext.qposService.e(0);
		}

		@Override
		public void a(byte[] data) {
		}

		@Override
		public void b() {
			String amount = AppContext.formattedAmount;
			// Leading zeros are stripped from the formatted amount, for example "000000001000"
			// becomes "1000". It is then passed with "156" and GOODS.
			amount=amount.replaceAll("^(0+)", "");
			AppContext.qposService.a(amount,"","156",com.dspread.xpos.a_2.l.GOODS);
			AppLogger.info(amount+"多少钱，多少钱！");
		}

		@Override
		public void c() {
			AppContext.qposService.f(true);
		}

		@Override
		public void a(Hashtable<String, String> data) {
		}

		@Override
		public void a(com.dspread.xpos.a_2.m result) {

		}

		@Override
		public void b(com.dspread.xpos.a_2.m result) {

		}

		@Override
		public void a(com.dspread.xpos.a_2.k result) {

		}

		@Override
		public void d() {
			// Sends the current local time as 14 digits in yyyyMMddHHmmss form.
			String time = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
			AppContext.qposService.e(time);
		}
	}

}
