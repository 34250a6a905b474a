/*
 * Runs the Qpos device's first-time setup screen. It makes sure a device is connected, opening the
 * search screen for a result if not. It then logs in to fetch the master key and the terminal and
 * shop codes, reads batch and trace numbers from the device, signs in with an ISO 8583 message,
 * and loads the returned switching keys into the device. Blocking work runs on short-lived
 * threads, and the device reports back through PosEventHandler. Both report through numbered
 * messages to the main-thread handler, which records outcomes in AppContext and shows the result.
 * Fields such as updateMode, loginKey, batchNo and the switching halves are written by one step
 * and read by a later one, so the steps must run in order.
 */
package com.jalsafen.zyt.qpos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.iso8583.util.HexUtil;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.MessagePacker;
import com.jalsafen.utils.iso8583.ResponseParser;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.iso8583.common.TransactionType;
import com.jalsafen.utils.model.request.TransRequest;
import com.jalsafen.utils.model.request.UpdateParamRequest;
import com.jalsafen.utils.phone.client.TransTask;
import com.jalsafen.utils.phone.client.UpdateParamsTask;
import com.jalsafen.utils.phone.error.CommException;
import com.jalsafen.utils.phone.response.ResponseTransBean;
import com.jalsafen.utils.phone.response.ResponseUpdateParamBean;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.common.device.BtDevice;
import com.jalsafen.zyt.common.device.ConnectionType;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * 设备激活流程造作主界面
 */
public class QPInitializationQpos extends Activity {
	/**
	 * Set to "1" for the first login, after which continueInit reads batch numbers. Set to "0" by
	 * retryLogin, after which continueInit loads the sign-in key first. It is also passed as the
	 * mode of the parameter request.
	 */
	private String updateMode = "1";
	/**
	 * Cleared once a final result is shown or the user leaves. While it is false, the handler
	 * drops every message, and the update and key callbacks stop moving the flow on.
	 */
	private boolean active = true;
	/**
	 * Passed to the device service in onCreate and again in onResume.
	 */
	private com.dspread.xpos.a_2.j posListener = new PosEventHandler();
	/**
	 * Runs on the main thread and turns step outcomes into the next step or a final screen. 1
	 * means login succeeded, 2 means sign-in succeeded, 100 means keys were loaded, -1 means a
	 * parameter or key failure, -2 means sign-in failed, -3 means sign-in should be retried, and
	 * -100 means a device call threw. For the negative codes, msg.obj carries the error text.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (!active) {
				return;
			}
			switch (msg.what) {
			case 1:
				// Marks parameters as updated before continuing, so a later start skips login in
				// checkDeviceThenLogin and goes straight to reading batch numbers.
				AppContext.setParamsUpdated(QPInitializationQpos.this,
						true);
				continueInit();
				break;
			case 2:
				startParamUpdate();
				break;
			case 100: {

				// initSuccess must be set before showResult, because showResult checks it to
				// return result code 1604 and finish at once.
				AppContext.deviceReady = true;
				initSuccess = true;
				AppContext.setInitialized(QPInitializationQpos.this,
						true);
				AppContext.setDeviceType(QPInitializationQpos.this, DeviceType.Qpos);
				active = false;
				showResult(true, getString(R.string.init_success));
			}
				break;
			case -2: {
				String error = (String) msg.obj;
				finished = true;
				AppContext
						.setInitialized(QPInitializationQpos.this, false);
				active = false;
				showResult(false, getString(R.string.init_sign_in_failed, error));
			}
				break;
			case -100: {
				String error = (String) msg.obj;
				finished = true;
				AppContext.setInitialized(QPInitializationQpos.this,
						false);
				active = false;
				showResult(false, getString(R.string.init_failed, error));
			}
				break;

			// retryCount starts at 1, and signIn reports -2 by itself when it sees 96 or 97 with
			// the count at 3. So sign-in retries alone give two retry logins, at counts 2 and 3.
			// The limit here is passed only when -3 arrives with the count already at 3, for
			// example from a failed key update: 3 becomes 4, and -2 follows.
			case -3: {// 签到失败
				retryCount++;
				if (retryCount > 3) {// 超过3次则按签到失败处理
					// Drops any queued retries so that only the final failure is handled.
					handler.removeMessages(-3);
					Message message = new Message();
					message.what = -2;
					message.obj = "R1";
					handler.sendMessage(message);
				} else {
					retryLogin();
				}

			}
				break;

			// Clears both stored flags so the next start logs in again. It also records a
			// bluetooth M35 device in AppContext and calls disconnect on a worker thread before
			// showing the error.
			case -1: {// 参数更新失败
				String error = (String) msg.obj;
				finished = true;
				AppContext.setParamsUpdated(QPInitializationQpos.this,
						false);// 参数
				AppContext.setInitialized(QPInitializationQpos.this,
						false);
				active = false;
				AppContext.setDevice(true, new BtDevice(DeviceType.M35,
						ConnectionType.BLUETOOTH), QPInitializationQpos.this);
				disconnectDevice();
				showResult(false, getString(R.string.params_update_failed,
						error));
			}
				break;
			}
		}

	};

	/**
	 * Only QPOS_STEP_GET_BATCN_NO is ever assigned; the batch-number callback checks for it before
	 * starting sign-in.
	 */
	enum InitStep {
		QPOS_STEP_GET_INIT, QPOS_STEP_GET_QPOSID, QPOS_STEP_GET_BATCN_NO
	}

	private Button backButton;

	private boolean initSuccess = false;
	/**
	 * Counts sign-in attempts; it is compared with 3 both in signIn and in the -3 branch.
	 */
	private int retryCount = 1;

	private boolean finished = false;
	/**
	 * Master key from a successful parameter response, consumed by sendSignInKey.
	 */
	private String loginKey;
	/**
	 * Batch number from the sign-in reply; updateSerial compares it with AppContext.batchNo.
	 */
	private String batchNo;
	public InitStep step = InitStep.QPOS_STEP_GET_INIT;
	private TextView statusLabel;
	/**
	 * First and second halves of the sign-in switching data, which sendSetParams turns into device
	 * keys.
	 */
	private String switchingHead;
	private String switchingTail;

	/**
	 * 发送批次号和流水号给pos
	 * 
	 * @param keyData
	 */
	private void sendKeyData(String keyData) {
		// Joins batch, trace and three zeros, then hex-encodes the default-charset bytes. For
		// example, "000123" plus "000001" gives the 15 characters "000123000001000", which become
		// 30 hex digits.
		String updateData = keyData + AppContext.traceNo+"000";
		String updateDataEn = HexUtil.bytesToHex(updateData.getBytes());
		AppContext.qposService.c(
				updateDataEn, 5);
	}

	private void showResult(boolean state, String info) {
		// Swaps in the result layout, so the title, label and back button are looked up again; the
		// views found in initViews no longer apply.
		active = false;
		super.setContentView(R.layout.initialization_result_layout);
		if ("A19".equals(AppContext.getDeviceModel())) {
			((ImageView) findViewById(R.id.title))
					.setImageResource(R.drawable.qpos_a14);
		} else {
			((ImageView) findViewById(R.id.title))
					.setImageResource(R.drawable.qpos);
		}
		backButton = (Button) findViewById(R.id.back);
		statusLabel = (TextView) findViewById(R.id.initialing_label);
		statusLabel.setText(info);

		backButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
		// On success the screen does not wait for the back button: it returns result code 1604 and
		// closes.
		if (initSuccess) {
			setResult(1604, null);
			finish();
		}
	}

	/**
	 * 发送流水号给pos
	 */
	private void sendBatchData(String batchNo) {
		// Builds the same payload as sendKeyData, from the field batchNo and the trace number that
		// updateSerial has just advanced.
		String updateData = this.batchNo + AppContext.traceNo+"000";
		String updateDataEn = HexUtil.bytesToHex(updateData.getBytes());
		AppContext.qposService.c(
				updateDataEn, 5);
	}

	/**
	 * 密钥数据补零后转为字节
	 * 
	 * @param key
	 * @return
	 */
	private byte[] toKeyBytes(String key) {
		// Inserts sixteen '0' digits after the first 16 characters of the key. A 40-character key
		// thus becomes 56 hex digits: its first 16 characters, the zeros, then its last 24. The
		// key needs at least 16 characters, or substring throws.
		return AppUtils.hexToBytes(key.substring(0, 16)
				+ "0"
				+ "0"
				+ "0"
				+ "0"
				+ "0"
				+ "0"
				+ "0"
				+ "0"
				+ "0"
				+ "0"
				+ "0"
				+ "0"
				+ "0"
				+ "0"
				+ "0"
				+ "0"
				+ key.substring(
						16, key.length()));
	}

	/**
	 * Runs on a worker thread because login blocks. If parameters were already updated, it skips
	 * login and reads batch numbers directly. A thrown exception ends the flow with -100.
	 */
	private void checkDeviceThenLogin() {
		new Thread() {
			@Override
			public void run() {
				try {
					boolean updateSn = AppContext
							.isParamsUpdated();
					if (!updateSn) {
						updateMode = "1";
						login();
					} else {
						requestBatchNo();
					}
				} catch (Exception e) {
					HandlerUtil.sendMessage(handler, -100,
							getString(R.string.error_call_dev, ":E07"));
				}
			};
		}.start();
	}

	/**
	 * Retries with mode "0", so a successful login leads to loading the sign-in key rather than
	 * reading batch numbers.
	 */
	private void retryLogin() {
		new Thread() {
			@Override
			public void run() {
				updateMode = "0";
				login();
			}
		}.start();
	}

	private void login() {
		// Must run off the main thread because execute waits for the server. Tag "00" stores the
		// key and codes, then posts 1. Every other tag and every caught exception posts -1 with
		// its own text, so each call posts a single outcome.
		try {
			UpdateParamRequest request = new UpdateParamRequest();
			request.loginName = AppContext.getLoginName();
			request.deviceId = AppContext.getPhoneId();
			request.phoneMac = AppContext.getPhoneMac();
			request.sessionToken = AppContext
					.getSessionToken();
			request.key = AppContext.getLoginKey();

			request.setUpdateParam(
					AppContext
							.getDeviceSn(),
					updateMode);
			UpdateParamsTask task = new UpdateParamsTask();
			ResponseUpdateParamBean response = task.execute(request);
			if ("00".equals(response.tag)) {
				loginKey = response.masterKeyValue;
				AppContext.setTerminalCode(
						QPInitializationQpos.this, response.terminalCode);
				AppContext.setShopCode(
						QPInitializationQpos.this, response.shopCode);
				HandlerUtil.sendMessage(handler, 1);
			} else if ("01".equals(response.tag)) {
				HandlerUtil.sendMessage(handler, -1, getString(R.string.login_overdue));
			} else if ("02".equals(response.tag)) {
				HandlerUtil
						.sendMessage(handler, -1,
								getString(R.string.error_request,
										getString(R.string.error_phone_mac)));
				return;
			} else if ("03".equals(response.tag)) {
				HandlerUtil.sendMessage(handler, -1,
						getString(R.string.params_update_failed_01));
			} else if ("04".equals(response.tag)) {
				HandlerUtil.sendMessage(handler, -1,
						getString(R.string.params_update_failed_02));
			} else if ("05".equals(response.tag)) {
				HandlerUtil.sendMessage(handler, -1,
						getString(R.string.params_update_failed_03));
			} else {
				HandlerUtil.sendMessage(handler, -1, "01?" + response.tag);
			}
		} catch (CommException e) {
			HandlerUtil.sendMessage(handler, -1,
					getString(R.string.network_not_connected));
		} catch (MacException e) {
			// Error code 1 is reported as a phone MAC problem; any other MAC error is reported as
			// a message MAC problem.
			if (1 == e.errorCode) {
				HandlerUtil.sendMessage(handler, -1,
						getString(R.string.error_phone_mac));
				return;
			}
			HandlerUtil.sendMessage(handler, -1,
					getString(R.string.error_msg_8583_mac));
		} catch (Exception e) {
			HandlerUtil.sendMessage(handler, -1, ":E071");
		}
	}

	/**
	 * 登陆成功之后接着初始化 获取流水号 参数下载等
	 */
	private void continueInit() {
		// The branch depends on the updateMode of the login that just succeeded.
		new Thread() {
			@Override
			public void run() {
				try {
					if ("1".equals(updateMode)) {
						requestBatchNo();
					} else {
						sendSignInKey();
					}
				} catch (Exception e) {
					HandlerUtil.sendMessage(handler, -100,
							getString(R.string.error_call_dev, ":E08"));
				}
			};
		}.start();
	}

	// 发起参数更新操作
	private void startParamUpdate() {
		new Thread() {
			@Override
			public void run() {
				try {
					sendSetParams();
				} catch (Exception e) {
					HandlerUtil.sendMessage(handler, -100,
							getString(R.string.error_call_dev, ":E09"));
				}
			};
		}.start();

	}

	private void requestBatchNo() {
		// The step is set before the device call, so the batch-number table callback knows to
		// start sign-in.
		step = InitStep.QPOS_STEP_GET_BATCN_NO;
		AppContext.qposService.o();
	}

	private void initViews() {
		if ("A19".equals(AppContext.getDeviceModel())) {
			((ImageView) findViewById(R.id.title))
					.setImageResource(R.drawable.qpos_a14);
		} else {
			((ImageView) findViewById(R.id.title))
					.setImageResource(R.drawable.qpos);
		}
		statusLabel = (TextView) findViewById(R.id.initialing_label);
		backButton = (Button) findViewById(R.id.back);
		backButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				active = false;
				finish();
			}
		});

	}

	/**
	 * 断开设备
	 */
	private void disconnectDevice() {
		new Thread() {
			@Override
			public void run() {
				AppContext.qposService
						.l();
			}
		}.start();

	}

	private void finishDelayed() {
		// Posted on the handler, so the finish runs on the main thread one second after the
		// failure text is shown.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				finish();
			}
		}, 1000);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the reply from the device search screen is handled here. Missing data or a
		// still-disconnected device shows the connect hint and closes after one second; otherwise
		// setup continues.
		if (requestCode == 904830
				&& resultCode == 904831) {
			if (null == data) {//搜索页未返回数据时
				active = false;
				showResult(false, getString(R.string.conn_bt_divice_tips));
				finishDelayed();
			} else if (!AppUtils.isDeviceConnected(DeviceType.Qpos)) {//当搜索页返回时没有连接上设备时
				showResult(false, getString(R.string.conn_bt_divice_tips));
				finishDelayed();
			} else {
				data.getStringExtra("sn");
				checkDeviceThenLogin();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.initialization_layout);
		initViews();
		AppContext.qposService
				.a(posListener);
		// Both a connected Qpos device and a non-empty stored serial number are needed to start at
		// once. Otherwise the user is sent to the search screen first.
		if (AppUtils.isDeviceConnected(DeviceType.Qpos)
				&& !"".equals(AppContext
						.getDeviceSn())) {
			checkDeviceThenLogin();
		} else {
			Intent intent = new Intent(this, QPBtSearchQpos.class);
			intent.putExtra("REQUEST_CODE", 904830);
			startActivityForResult(intent, 904830);
		}
	}

	protected void onDestroy() {
		// Clears the handler when the screen is destroyed.
		handler = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode
				|| KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
			return true;
		} else if (KeyEvent.KEYCODE_BACK == keyCode) {
			active = false;
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		// Blocks the calling thread for one second before pausing.
		try {
			new Thread();
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Passes the listener to the service again on every resume, as onCreate does.
		AppContext.qposService.a(posListener);
	}

	protected void sendSetParams() {
		// Pads both switching halves with toKeyBytes and hex-encodes them. From each, the first 32
		// digits and the next 8 are taken, and each 8-digit part is padded with eight zeros. Each
		// half therefore needs at least 24 characters, so that the padded text reaches 40 digits.
		byte[] keyTailBytes = toKeyBytes(switchingTail);
		String switchingHeadTemp = HexUtil.bytesToHex(toKeyBytes(switchingHead));
		String switchingTailTemp = HexUtil.bytesToHex(keyTailBytes);

		String keyload = switchingTailTemp.substring(0, 32);
		String keytag = switchingTailTemp.substring(32, 40);

		String master = switchingHeadTemp.substring(0, 32);
		String trustBr = switchingHeadTemp.substring(32, 40);
		AppContext.qposService.a(master, trustBr + "00000000", master, trustBr + "00000000", keyload, keytag
				+ "00000000", 0, 5);
	}

	/**
	 * Four callbacks act: the update result, the batch-number table, the parameter-set result and
	 * the single-boolean c result. All the others are empty.
	 */
	class PosEventHandler implements com.dspread.xpos.a_2.j {

		@Override
		public void a() {
		}

		@Override
		public void a(int errorCode, String s, String desc) {
		}

		@Override
		public void a(com.dspread.xpos.a_2.e emvResult) {
		}

		@Override
		public void a(com.dspread.xpos.a_2.g cardResult,
				Hashtable<String, String> decodeData) {
		}

		@Override
		public void a(com.dspread.xpos.a_2.i pinResult) {
		}

		@Override
		public void a(com.dspread.xpos.a_2.k tradeResult) {
		}

		@Override
		public void a(com.dspread.xpos.a_2.m updateResult) {
			// Success advances the trace or batch numbers only while the screen is active. Any
			// other result counts as a sign-in retry through -3.
			if (updateResult == com.dspread.xpos.a_2.m.UPDATE_SUCCESS) {
				if (active) {
					updateSerial();
				}
			} else {
				HandlerUtil.sendMessage(handler, -3);
			}
		}

		@Override
		public void a(String displayMessage) {
		}

		@Override
		public void a(ArrayList<String> publicKey) {
		}

		@Override
		public void a(HashMap<String, String> posIdTable) {
		}

		/**
		 * 获取流水号的结果
		 */
		@Override
		public void a(Hashtable<String, String> result) {

			AppContext.isKeyboard = result
					.get("isKeyboard");
			// The first 12 characters of merchantId are split into batch and trace numbers. For
			// example, "000123000045" gives batch "000123" and trace "000045". The value needs at
			// least 12 characters, or substring throws; a missing or empty value resets both to
			// "000000".
			String batchNo = result.get("merchantId");
			if (batchNo != null && !"".equals(batchNo)) {

				AppContext.batchNo = batchNo
						.substring(0, 6);

				AppContext.traceNo = batchNo
						.substring(6, 12);
			} else {
				AppContext.batchNo = "000000";

				AppContext.traceNo = "000000";
			}

			AppContext.isKeyboard = result
					.get("isKeyboard");
			// Sign-in is started only when requestBatchNo set the step, and on a new thread
			// because it blocks on the network.
			if (step == InitStep.QPOS_STEP_GET_BATCN_NO) {
				new Thread() {
					@Override
					public void run() {
						if (active) {
							signIn();
						}
					}
				}.start();

			}
		}

		@Override
		public void a(LinkedHashMap<Integer, String> result) {
		}

		@Override
		public void a(boolean isSuccess) {
		}

		@Override
		public void a(boolean isSuccess, String tlv) {
		}

		@Override
		public void a(boolean isSuccess, String serialNo, int lrc) {
		}

		@Override
		public void a(boolean isSuccess, String serialNo, String pan, int lrc) {
		}

		@Override
		public void a(boolean isSuccess, Hashtable<String, String> result) {
		}

		@Override
		public void a(byte[] result) {
		}

		@Override
		public void b() {
		}

		@Override
		public void b(com.dspread.xpos.a_2.m updateResult) {
		}

		@Override
		public void b(String qkInfo) {
		}

		@Override
		public void b(Hashtable<String, String> result) {
		}

		@Override
		public void b(boolean isSuccess) {
		}

		@Override
		public void b(boolean isSuccess, String s) {
		}

		@Override
		public void b(boolean isSuccess, String cardNo, int errorCode) {
		}

		@Override
		public void b(boolean isSuccess, String cardNo, String total,
				int errorCode) {
		}

		@Override
		public void b(boolean isSuccess, Hashtable<String, Object> paramsResult) {

			// Loading the switching keys is the last step, so success goes straight to the success
			// message 100.
			if (isSuccess) {
				HandlerUtil.sendMessage(handler, 100);
			} else {
				HandlerUtil.sendMessage(handler, -100,
						getString(R.string.error_call_dev, ":E14#")
								+ "onSetParamsResult");
			}
		}

		@Override
		public void c() {
		}

		@Override
		public void c(String info) {
		}

		@Override
		public void c(Hashtable<String, String> result) {
		}

		@Override
		public void c(boolean isSuccess) {

			// On success, batch numbers are read again, which restarts sign-in through the table
			// callback. On failure, the flow ends with -1.
			if (isSuccess) {
				if (active) {
					requestBatchNo();
				}
			} else {
				HandlerUtil.sendMessage(handler, -1,
						getString(R.string.error_call_dev, ":E15#") + 12);
			}
		}

		@Override
		public void c(boolean ifSuccess, String trxStr) {
		}

		@Override
		public void d() {
		}

		@Override
		public void d(String arqc) {
		}

		@Override
		public void d(Hashtable<String, String> desKey) {
		}

		@Override
		public void d(boolean isResult) {
		}

		@Override
		public void e() {
		}

		@Override
		public void e(String tlv) {
		}

		@Override
		public void e(boolean isTrue) {
		}

		@Override
		public void f() {
		}

		@Override
		public void f(String cancelPinResult) {
		}

		@Override
		public void f(boolean isSuccess) {
		}

		@Override
		public void g() {
		}

		@Override
		public void g(String data) {
		}

		@Override
		public void g(boolean isTrue) {
		}

		@Override
		public void h() {
		}

		@Override
		public void h(String data) {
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

	public void updateSerial() {
		// A batch number that differs from the stored one starts trace numbers over at "000001".
		// Otherwise the stored trace is incremented: "000041" is parsed as 41 and formatted from
		// 42. A trace that is not numeric makes parseInt throw.
		if (!AppContext.batchNo.equals(batchNo)) {// 新的签到

			AppContext.traceNo = "000001";

			AppContext.batchNo = batchNo;
			sendKeyData(batchNo);
		} else {// 已经签到

			AppContext.traceNo = AppUtils.formatTraceNo(Integer.parseInt(AppContext.traceNo) + 1);
			sendBatchData(AppContext.traceNo);
		}

	}

	/**
	 * 发送签到的key
	 */
	public void sendSignInKey() {
		// The padded login key gives 32 hex digits for the first value and 8 digits, padded with
		// eight zeros, for the second. The key therefore needs at least 24 characters.
		byte[] keyBytes = toKeyBytes(loginKey);
		String keyBytesSrt = HexUtil.bytesToHex(keyBytes);
		String xor = keyBytesSrt.substring(0, 32);
		String mainKey = keyBytesSrt.substring(32, 40) + "00000000";
		AppContext.qposService.a(xor, mainKey, 0, 5);
	}

	// 签到上送的数据方式如下
	/**
	 * 
	 * <pre>
	 * 系统跟踪号；
	 * 受卡方终端代码  ;包含在签到交易的请求中上送；
	 * 受卡方代码   ;商户代码，包含在签到交易的请求中上送；
	 * </pre>
	 */
	public void signIn() {
		// Runs on a worker thread and blocks on the server. It sends a sign-in message carrying
		// the current trace, batch, terminal and shop codes, and each path posts 2, -2 or -3.
		try {
			Iso8583Message message = new Iso8583Message();
			UnionPayBean unionPayBean = new UnionPayBean();
			message.setTransType(TransactionType.SIGN_IN);
			unionPayBean.setSystemsTraceAuditNumber(AppContext.traceNo);
			unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			unionPayBean.setCardAcceptorId(AppContext.getShopCode());
			unionPayBean.setMsgTypeCode("00");
			unionPayBean.setBatchNo(AppContext.batchNo);
			unionPayBean.setNetMngInfoCode("001");
			unionPayBean.setOperator("01 ");
			message.setBean(unionPayBean);
			byte[] packed = MessagePacker.pack(message, null);
			TransTask transTask = new TransTask();
			TransRequest transRequest = new TransRequest();
			transRequest.loginName = AppContext.getLoginName();
			transRequest.deviceId = AppContext.getPhoneId();
			transRequest.phoneMac = AppContext.getPhoneMac();
			transRequest.sessionToken = AppContext
					.getSessionToken();
			transRequest.key = AppContext.getLoginKey();

			transRequest.setMsg8583(packed);
			ResponseTransBean respBean = transTask.execute(transRequest);
			if ("00".equals(respBean.tag)) {
				UnionPayBean bean = ResponseParser.parse(
						respBean.isoMessage, null);
				if ("00".equals(bean.getResponseCode())) {// 签到成功
					batchNo = bean.getBatchNo();

					String data = bean.getSwitchingData();

					// Splits the switching data in half. An 80-character value gives two
					// 40-character halves; with an odd length, the tail gets the extra character.
					int len = data.length() / 2;

					switchingHead = data.substring(0, len).toString();

					switchingTail = data.substring(len, data.length());

					HandlerUtil.sendMessage(handler, 2);
				} else if ("97".equals(bean.getResponseCode())
						|| "96".equals(bean.getResponseCode())) {// 签到不成功、流水参数需要再次重试
					// The third 96 or 97 reply, seen with retryCount at 3, ends sign-in at once
					// instead of retrying.
					if (retryCount == 3) {
						HandlerUtil.sendMessage(handler, -2,
								getString(R.string.bind_dev_delay10));
					} else {
						HandlerUtil.sendMessage(handler, -3);
					}
				} else if ("03".equals(bean.getResponseCode())) {
					// Clears the parameters-updated flag so the next start logs in again before
					// signing in.
					AppContext.setParamsUpdated(QPInitializationQpos.this,
							false);
					HandlerUtil.sendMessage(handler, -2,
							getString(R.string.init_sign_in_err_03));
				} else {
					HandlerUtil.sendMessage(handler, -2, "033?"
							+ bean.getResponseCode());
				}
			} else if ("01".equals(respBean.tag)) {
				HandlerUtil.sendMessage(handler, -2,
						getString(R.string.login_overdue));
			} else {
				HandlerUtil.sendMessage(handler, -2, "04f?" + respBean.tag);
			}

		} catch (CommException e) {
			HandlerUtil.sendMessage(handler, -2,
					getString(R.string.network_not_connected));
		} catch (MacException e) {
			if (1 == e.errorCode) {
				HandlerUtil.sendMessage(handler, -2,
						getString(R.string.error_phone_mac));
				return;
			}
			HandlerUtil.sendMessage(handler, -2,
					getString(R.string.error_msg_8583_mac));
		} catch (Exception e) {
			HandlerUtil.sendMessage(handler, -2, "055?" + e.getMessage());
		}
	}
}
