/*
 * Runs the reader setup as a chain that alternates between worker threads and uiHandler. startInit
 * checks the reader and runs login on a new thread, and login posts 1. The handler then calls
 * loadMasterKey, whose device callback starts signIn on another thread. signIn posts 2, the
 * handler calls loadWorkKeys, and its callback posts 100. The keys pass from step to step in the
 * masterKey, pinKey and macKey fields, and a negative code ends the chain with a toast and finish.
 * controller, deviceType and isDeviceConnected are the hooks InitializationBBPOS_BT overrides to
 * run the same chain on the M188 reader.
 */
package com.jalsafen.zyt.bbpos;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.bbpos.BBPOSListener;
import com.bbpos.M1210Controller;
import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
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
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.constant.DeviceType;

import java.util.Hashtable;

/**
 * Initializes the M1210 audio reader: a parameter update (login) that brings the master key, the
 * master key loaded into the reader, an ISO 8583 sign-in and the PIN and MAC keys it returns
 * loaded into the reader. Success returns result code 1604.
 */
public class InitializationBBPOS extends Activity {

	/**
	 * Hex strings. masterKey is set by login and pinKey and macKey by signIn, each on a worker
	 * thread, and each is read only after the handler message posted right after its write.
	 */
	private String masterKey;
	private String pinKey;
	private String macKey;
	/**
	 * Starts true; showResult, the back view and the Back key set it to false, and it is never set
	 * back.
	 */
	private boolean active = true;

	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Late messages after a final result or leaving the screen are dropped.
			if (!active) {
				return;
			}
			// Positive codes move the chain on: 1 after login, 2 after sign-in, 100 once the work
			// keys are loaded. Negative codes end it: -1 for the parameter update, -2 for sign-in
			// or work-key loading, -100 for a missing reader or a master-key load error.
			switch (msg.what) {
			case 1:
				// This flag is recorded before the master key is loaded, so a later -2 or -100
				// leaves the parameters marked updated and clears only the initialized flag.
				AppContext.setParamsUpdated(InitializationBBPOS.this, true);
				loadMasterKey();
				break;
			case 2:
				loadWorkKeys();
				break;
			case 100:
				AppContext.setInitialized(InitializationBBPOS.this, true);
				// The type comes from the overridable hook, so the BT subclass records M188 here.
				AppContext.setDeviceType(InitializationBBPOS.this, deviceType());
				setResult(1604);
				showResult(getString(R.string.init_success));
				break;
			case -1:
				// Only a parameter update failure also resets the params-updated flag.
				AppContext.setParamsUpdated(InitializationBBPOS.this, false);
				AppContext.setInitialized(InitializationBBPOS.this, false);
				showResult(getString(R.string.params_update_failed, (String) msg.obj));
				break;
			case -2:
				AppContext.setInitialized(InitializationBBPOS.this, false);
				showResult(getString(R.string.init_sign_in_failed, (String) msg.obj));
				break;
			case -100:
				AppContext.setInitialized(InitializationBBPOS.this, false);
				showResult(getString(R.string.init_failed, (String) msg.obj));
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Used by loadMasterKey and loadWorkKeys; InitializationBBPOS_BT returns the M188 controller
	 * instead.
	 */
	protected M1210Controller controller() {
		return AppContext.m1210Controller;
	}

	protected DeviceType deviceType() {
		return DeviceType.M1210;
	}

	/**
	 * Read only by startInit; the BT subclass reads its Bluetooth connection flag instead.
	 */
	protected boolean isDeviceConnected() {
		return AppContext.deviceConnected;
	}

	/**
	 * Setup needs a connected reader with a known serial number, because the serial is sent in the
	 * parameter update request.
	 */
	protected void startInit() {
		if (!isDeviceConnected() || TextUtils.isEmpty(AppContext.getDeviceSn())) {
			HandlerUtil.sendTextMessage(uiHandler, -100, getString(R.string.connect_device_tips));
			return;
		}
		// UpdateParamsTask.execute returns its response directly, so the call runs off the UI
		// thread and reports back only through uiHandler.
		new Thread() {
			@Override
			public void run() {
				login();
			}
		}.start();
	}

	/**
	 * 参数更新，取得主密钥
	 */
	private void login() {
		try {
			UpdateParamRequest request = new UpdateParamRequest();
			request.userName = AppContext.getUserName();
			request.imei = AppContext.getImei();
			request.imsi = AppContext.getImsi();
			request.sessionId = AppContext.getSessionId();
			request.key = AppContext.getLoginKey();
			request.setUpdateParam(AppContext.getDeviceSn(), "0");
			ResponseUpdateParamBean updateParamBean = new UpdateParamsTask().execute(request);
			// Tag 00 is the only success. Tags 01 and 02 map to fixed texts, and any other tag is
			// shown after :T06#, e.g. tag 05 gives :T06#05.
			if ("00".equals(updateParamBean.tag)) {
				masterKey = updateParamBean.masterKeyValue;
				// The terminal and shop codes are saved before message 1 because signIn reads them
				// back from AppContext for its request.
				AppContext.setTerminalCode(this, updateParamBean.terminalCode);
				AppContext.setShopCode(this, updateParamBean.shopCode);
				HandlerUtil.sendEmptyMessage(uiHandler, 1);
			} else if ("01".equals(updateParamBean.tag)) {
				HandlerUtil.sendTextMessage(uiHandler, -1, getString(R.string.login_overdue));
			} else if ("02".equals(updateParamBean.tag)) {
				HandlerUtil.sendTextMessage(uiHandler, -1, getString(R.string.error_phone_mac));
			} else {
				HandlerUtil.sendTextMessage(uiHandler, -1, ":T06#" + updateParamBean.tag);
			}
		} catch (CommException e) {
			HandlerUtil.sendTextMessage(uiHandler, -1, getString(R.string.network_not_connected));
		} catch (Exception e) {
			AppLogger.error("fatal err:", e);
			HandlerUtil.sendTextMessage(uiHandler, -1, ":T07");
		}
	}

	private void loadMasterKey() {
		// The hex master key is converted to bytes, and the outcome arrives in the listener rather
		// than as a return value.
		controller().loadMasterKey(AppUtils.hexToBytes(masterKey), new BBPOSListener() {

			@Override
			public void onResult(Hashtable<String, String> data) {
				// signIn waits on a network reply, so the callback starts a new thread for it.
				new Thread() {
					@Override
					public void run() {
						signIn();
					}
				}.start();
			}

			@Override
			public void onError(int errCode, String errMsg) {
				HandlerUtil.sendTextMessage(uiHandler, -100, getString(R.string.error_call_dev, ":T14#") + errCode);
			}
		});
	}

	/**
	 * 签到: the switching data of the reply is the PIN key followed by the MAC key.
	 */
	private void signIn() {
		try {
			// The reader keeps no batch or trace number; the sign-in starts a batch.
			AppContext.batchNo = "000001";
			AppContext.traceNo = "000001";
			Iso8583Message message = new Iso8583Message();
			UnionPayBean bean = new UnionPayBean();
			message.setTransactionType(TransactionType.SIGN_IN);
			bean.setSystemsTraceAuditNumber(AppContext.traceNo);
			bean.setCardAcceptorTerminalId(AppContext.getTerminalCode());
			bean.setCardAcceptorId(AppContext.getShopCode());
			bean.setMsgTypeCode("00");
			bean.setBatchNo(AppContext.batchNo);
			bean.setNetMngInfoCode("001");
			bean.setOperator("01 ");
			message.setBean(bean);
			byte[] data = MessagePacker.pack(message, null);

			TransRequest request = new TransRequest();
			request.userName = AppContext.getUserName();
			request.imei = AppContext.getImei();
			request.imsi = AppContext.getImsi();
			request.sessionId = AppContext.getSessionId();
			request.key = AppContext.getLoginKey();
			request.setMsg8583(data);
			ResponseTransBean responseTransBean = new TransTask().execute(request);
			// There are two levels of result: the transport tag must be 00 before the ISO response
			// code is checked, and a non-00 response code is shown after :T10#.
			if ("00".equals(responseTransBean.tag)) {
				UnionPayBean resBean = ResponseParser.parse(responseTransBean.isoMessage, null);
				if ("00".equals(resBean.getResponseCode())) {
					// The batch number from the reply replaces the 000001 set above, and the trade
					// screens send this value in their requests.
					AppContext.batchNo = resBean.getBatchNo();
					String key = resBean.getSwitchingData();
					// The value is split in half by character count. A 64-character value gives
					// two 32-character keys; with an odd length such as 33, the PIN key gets 16
					// characters and the MAC key 17.
					pinKey = key.substring(0, key.length() / 2);
					macKey = key.substring(key.length() / 2);
					HandlerUtil.sendEmptyMessage(uiHandler, 2);
				} else {
					HandlerUtil.sendTextMessage(uiHandler, -2, ":T10#" + resBean.getResponseCode());
				}
			} else if ("01".equals(responseTransBean.tag)) {
				HandlerUtil.sendTextMessage(uiHandler, -2, getString(R.string.login_overdue));
			} else {
				HandlerUtil.sendTextMessage(uiHandler, -2, ":T11#" + responseTransBean.tag);
			}
		} catch (CommException e) {
			HandlerUtil.sendTextMessage(uiHandler, -2, getString(R.string.network_not_connected));
		} catch (MacException macE) {
			HandlerUtil.sendTextMessage(uiHandler, -2, getString(R.string.error_msg_8583_mac));
		} catch (Exception e) {
			AppLogger.error("Initialization failed-2", e);
			HandlerUtil.sendTextMessage(uiHandler, -2, ":T12" + e.getMessage());
		}
	}

	private void loadWorkKeys() {
		// Both halves are converted from hex and loaded in one call. A load error is posted as -2,
		// so it shows as a sign-in failure.
		controller().loadWorkKeys(AppUtils.hexToBytes(pinKey), AppUtils.hexToBytes(macKey), new BBPOSListener() {

			@Override
			public void onResult(Hashtable<String, String> data) {
				HandlerUtil.sendEmptyMessage(uiHandler, 100);
			}

			@Override
			public void onError(int errCode, String errMsg) {
				HandlerUtil.sendTextMessage(uiHandler, -2, getString(R.string.error_call_dev, ":T14#") + errCode);
			}
		});
	}

	private void showResult(String message) {
		// Every final result, success or failure, comes through here, so active is cleared once an
		// outcome is shown.
		active = false;
		AppUtils.showToast(this, message);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.initialization_layout);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				active = false;
				finish();
			}
		});
		// Setup starts as soon as the screen is created; the BT subclass may first open the search
		// screen.
		startInit();
	}

	@Override
	protected void onDestroy() {
		uiHandler = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Cleared before finishing so device callbacks still in flight stop the chain.
			active = false;
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
