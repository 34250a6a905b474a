/*
 * Runs the card reader setup screen. It makes sure the reader is connected, opening a search
 * screen if not, then updates terminal parameters over the network and loads the returned master
 * key into the reader. It then reads batch and trace numbers from the reader, signs in, loads the
 * returned MAC and PIN keys, and writes batch and trace numbers back. Each network or reader step
 * runs on a background thread or in a reader callback and reports a message code to the handler,
 * which chains the next step or ends on a result screen. The running flag is shared by every step
 * and stops the chain once the user leaves or a result is shown. Keys and the batch number pass
 * between steps through fields.
 */
package com.jalsafen.zyt.ty;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.MessagePacker;
import com.jalsafen.utils.iso8583.ResponseParser;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.iso8583.common.TransactionType;
import com.jalsafen.utils.phone.client.TransTask;
import com.jalsafen.utils.phone.client.UpdateParamsTask;
import com.jalsafen.utils.phone.error.CommException;
import com.jalsafen.utils.model.request.TransRequest;
import com.jalsafen.utils.model.request.UpdateParamRequest;
import com.jalsafen.utils.phone.response.ResponseTransBean;
import com.jalsafen.utils.phone.response.ResponseUpdateParamBean;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.common.device.BtDevice;
import com.jalsafen.zyt.common.device.ConnectionType;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.whty.lfmposlib.listener.CloseDeviceListener;
import com.whty.lfmposlib.listener.GetUserDataListener;
import com.whty.lfmposlib.listener.LoadMacKeyListener;
import com.whty.lfmposlib.listener.LoadMasterKeyListener;
import com.whty.lfmposlib.listener.LoadPinKeyListener;
import com.whty.lfmposlib.listener.SetUserDataListener;

public class InitializationTy extends Activity {

	/**
	 * signIn fills macKey and pinKey, and login fills masterKey. batchNo holds the batch number
	 * from the sign-in response, which checkUserData compares with the one read from the reader.
	 */
	private String macKey, pinKey, masterKey, batchNo;
	/**
	 * Starts at 1, and the -3 handler case raises it before each retry. The third -3 therefore
	 * ends the flow, allowing at most two retries.
	 */
	private int retryCount = 1;
	private boolean finished = false; // 是否完成初始化
	private TextView statusLabel;
	/**
	 * Cleared by back navigation, by showResult and by every terminal handler case. While it is
	 * false the handler ignores all messages, and the reader callbacks stop chaining the next
	 * step.
	 */
	private boolean running = true;
	/**
	 * Sent with the parameter update request and checked by continueInit. While it is "0", a
	 * successful update leads to the master key load; "1" would go straight to reading user data.
	 */
	private String loginStatus = "0";  //启用更新终端主密钥
	private Button backButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.initialization_layout);
		initViews();
		// Starts only when the reader is connected and a serial number is known. Otherwise the
		// search screen opens and onActivityResult resumes the flow.
		if (AppUtils.isDeviceConnected(DeviceType.TY) && !"".equals(AppContext.getDeviceSn())) {
			startInitFlow();
		} else {
			Intent intent = new Intent(this, BtSearchTy.class);
			intent.putExtra("REQUEST_CODE", 904830);
			startActivityForResult(intent, 904830);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request or result code starts nothing, so the activity stays on the
		// initializing screen.
		if (requestCode == 904830
				&& resultCode == 906666) {
			// Null data shows the connection failure and closes the activity one second later.
			if (data == null) { // 连接失败
				running = false;
				showResult(false, getString(R.string.conn_bt_divice_tips));
				finishDelayed();
			} else {
				// Connection is checked again, because a non-null result alone does not start the
				// flow.
				if (!AppUtils.isDeviceConnected(DeviceType.TY)) {
					showResult(false, getString(R.string.conn_bt_divice_tips));
					finishDelayed();
				} else {
					data.getStringExtra("sn");
					startInitFlow();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A device whose parameters were updated on this phone skips the parameter update and master
	 * key load and goes straight to reading user data and signing in.
	 */
	private void startInitFlow() {
		// 开启更新参数流程
		new Thread() {
			public void run() {
				try {
					// 判断是否绑定状态
					if (!AppContext.isParamsUpdated()) {
						login(); // 更新参数
					} else {
						getUserData(); // 获取机具用户数据
					}
				} catch (Exception e) {
					// Any exception thrown while starting the chain goes to the -100 case, which
					// marks the app uninitialized and shows the failure screen.
					HandlerUtil.sendMessage(handler, -100, getString(
							R.string.error_call_dev, ":E07"));
				}
			}
		}.start();
	}

	private void initViews() {
		((ImageView) findViewById(R.id.title))
				.setImageResource(R.drawable.ty633_face);
		// showResult fetches statusLabel and backButton again after it swaps the layout.
		statusLabel = (TextView) findViewById(R.id.initialing_label);
		backButton = (Button)findViewById(R.id.back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing running first makes late callbacks and messages from background steps
				// do nothing once the screen closes.
				running = false;
				InitializationTy.this.finish();
			}
		});
	}

	/**
	 * 重试登录
	 */
	private void retryLogin() {
		// 开启更新参数流程
		new Thread() {
			public void run() {
				// A retry restarts from the parameter update, not from sign-in. It therefore
				// repeats the whole chain, including the master key load.
				loginStatus = "0";
				login();
			}
		}.start();
	}
	
	private void closeDevice() {
		new Thread() {
			public void run() {
				// Closing the reader runs on its own thread, and both callbacks are empty, so its
				// outcome is never reported.
				AppContext.tyMpos.TYMposCloseDevice(new CloseDeviceListener() {

					@Override
					public void closeSucc() {
					}

					@Override
					public void onError(int errCode, String errMsg) {
					}
				});
			}
		}.start();
	}

	private void finishDelayed() {
		// The finish is posted to the handler and runs one second later on the handler's thread. A
		// posted Runnable bypasses handleMessage, so the running check does not stop it.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 1000);
	}

	/**
	 * 更新参数
	 */
	
	private void login() {
		try {
			// This is a blocking network request, and both callers, startInitFlow and retryLogin,
			// run login on a new thread.
			UpdateParamRequest requestParamBean = new UpdateParamRequest();
			requestParamBean.sessionKey = AppContext.getSessionKey();
			requestParamBean.terminalCode = AppContext.getTerminalCode();
			requestParamBean.merchantCode = AppContext.getMerchantCode();
			requestParamBean.version = AppContext.getVersion();
			requestParamBean.key = AppContext.getLoginKey();
			requestParamBean.setUpdateParam(AppContext.getDeviceSn(), loginStatus);

			UpdateParamsTask task = new UpdateParamsTask();
			ResponseUpdateParamBean rt = task.execute(requestParamBean);
			// Tag "00" keeps the master key for loadMasterKey and stores the returned terminal and
			// merchant codes. Message 1 then marks the parameters as updated.
			if ("00".equals(rt.tag)) {
				masterKey = rt.masterKeyValue;
				
				AppContext.saveTerminalId(InitializationTy.this, rt.terminalCode);
				AppContext.saveMerchantId(InitializationTy.this, rt.shopCode);

				HandlerUtil.sendMessage(handler, 1);
			} else if ("01".equals(rt.tag)) { // 01-登录超时
				// Every other tag sends -1, which clears the params-updated flag and closes the
				// reader. An unknown tag is shown after an "01?" prefix.
				HandlerUtil.sendMessage(handler, -1, getString(
						R.string.login_overdue));
			} else if ("02".equals(rt.tag)) { // 02 手机侧MAC有误
				HandlerUtil.sendMessage(handler, -1, getString(
								R.string.error_request,
								getString(R.string.error_phone_mac)));
			} else if ("03".equals(rt.tag)) {
				HandlerUtil.sendMessage(handler, -1,
						getString(R.string.params_update_failed_01));
			} else if ("04".equals(rt.tag)) {
				HandlerUtil.sendMessage(handler, -1,
						getString(R.string.params_update_failed_02));
			} else if ("05".equals(rt.tag)) {
				HandlerUtil.sendMessage(handler, -1,
						getString(R.string.params_update_failed_03));
			} else {
				HandlerUtil.sendMessage(handler, -1, "01?" + rt.tag);
			}
		} catch (CommException e) {
			AppLogger.error("Initialization-1", e);
			HandlerUtil.sendMessage(handler, -1, getString(R.string.network_not_connected));

		} catch (MacException e) {
			AppLogger.error("Initialization-2", e);
			if (1 == e.errorCode) {
				HandlerUtil.sendMessage(handler, -1,
						getString(R.string.error_phone_mac));
			} else {
				HandlerUtil.sendMessage(handler, -1,
						getString(R.string.error_msg_8583_mac));
			}
		} catch (Exception e) {
			AppLogger.error("Initialization-3", e);
			HandlerUtil.sendMessage(handler, -1, ":E071");
		}
	}
	
	private void continueInit() {
		new Thread() {
			public void run() {
				try {
					// Runs after message 1. With loginStatus at "0", the new master key is loaded
					// before user data is read.
					if ("1".equals(loginStatus)) {
						getUserData(); // 获取机具用户数据
					} else {
						loadMasterKey();
					}
				} catch (Exception e) {
					HandlerUtil.sendMessage(handler, -100, getString(
									R.string.error_call_dev, ":E08"));
				}
			}
		}.start();
	}

	private void startMacKeyLoad() {
		new Thread() {
			public void run() {
				try {
					// Runs after message 2, so signIn has already set macKey and pinKey from the
					// switching data.
					loadMacKey();
				} catch (Exception e) {
					HandlerUtil.sendMessage(handler, -100, getString(
									R.string.error_call_dev, ":E09"));
				}
			}
		}.start();

	}

	private void getUserData() {
		// Reads user data slot 0 with a timeout of 6000. The reply holds the batch number followed
		// by the trace number.
		AppContext.tyMpos.TYMposGetUserData(0,
				new GetUserDataListener() {

					@Override
					public void onError(int errCode, String errMsg) {
						HandlerUtil.sendMessage(handler, -100, 
										getString(R.string.error_call_dev,
										":E16#") + errCode);
					}

					@Override
					public void onGetUserDataSucc(String userData) {
						// An empty reply falls back to batch 000001 and trace 000001. The string
						// is split at half its length: "000123000045" gives batch "000123" and
						// trace "000045". An odd length puts the extra character in the trace.
						if (TextUtils.isEmpty(userData))
							userData = "000001" + "000001";
						int n = userData.length() / 2;
						AppContext.batchNo = userData.substring(0, n);
						AppContext.traceNo = userData.substring(n, userData.length());
						// signIn blocks on the network, so it runs on a new thread, and it is
						// skipped once running is false.
						new Thread() {
							public void run() {
								if (running)
									signIn();
							}
						}.start();

					}
				}, 6000);
	}

	/**
	 * A successful MAC key load starts the PIN key load, whose success writes the batch and trace
	 * numbers.
	 */
	protected void loadMacKey() {
		byte[] macKeyBytes = toKeyBytes(macKey);
		AppContext.tyMpos.TYMposLoadMacKey((byte) 0, macKeyBytes,
				new LoadMacKeyListener() {

					@Override
					public void onLoadMacKeySucc() {
						if (running)
							loadPinKey();
					}

					@Override
					public void onError(int errCode, String errMsg) {
						// These three reader error codes send -3, which retries the flow up to the
						// retry cap. Any other code ends with -2 and shows the code after ":E10#".
						if (51717 == errCode
								|| 51714 == errCode
								|| 36357 == errCode) {
							HandlerUtil.sendMessage(handler, -3);
						} else {
							HandlerUtil.sendMessage(handler, -2, getString(R.string.error_call_dev,":E10#") + errCode);
						}
					}

				});
	}

	protected void loadPinKey() {

		byte[] pinKeyBytes = toKeyBytes(pinKey);
		AppContext.tyMpos.TYMposLoadPinKey((byte) 0, pinKeyBytes,
				new LoadPinKeyListener() {

					@Override
					public void onLoadPinKeySucc() {
						if (running)
							checkUserData();

					}

					@Override
					public void onError(int errCode, String errMsg) {
						// Same split as the MAC key load: the listed codes retry through -3, and
						// any other code fails with -2.
						if (51717 == errCode
								|| 51714 == errCode
								|| 36357 == errCode) {
							HandlerUtil.sendMessage(handler, -3);
						} else {
							HandlerUtil.sendMessage(handler, -2, getString(
											R.string.error_call_dev, ":E11#") + errCode);
						}
					}
				});
	}

	public void checkUserData() {
		// Compares the batch read from the reader with the one returned by sign-in. A new batch
		// resets the trace to 000001 and writes slot 0 and then slot 1. The same batch only
		// advances the trace: "000045" passes 46 to formatTraceNo, and the result is written to
		// slot 1.
		if (!AppContext.batchNo.equals(batchNo)) {
			AppContext.traceNo = "000001";
			AppContext.batchNo = batchNo; // 把签到返回的批次号写入设备
			sendFirstUserData(batchNo);
		} else {
			AppContext.traceNo = AppUtils.formatTraceNo((Integer.parseInt(AppContext.traceNo) + 1));
			sendSecondUserData(AppContext.traceNo);
		}
	}

	public void loadMasterKey() {
		// masterKey comes from the parameter update reply. A load failure sends -1, so it also
		// clears the params-updated flag.
		byte[] masterKeyBytes = toKeyBytes(masterKey);
		AppContext.tyMpos.TYMposLoadMasterKey((byte) 0, masterKeyBytes,
				new LoadMasterKeyListener() {

					@Override
					public void onLoadMasterKeySucc() {
						// 更新成功后再获取用户数据
						if (running)
							getUserData();
					}

					@Override
					public void onError(int errCode, String errMsg) {
						HandlerUtil.sendMessage(handler, -1, getString(R.string.error_call_dev, ":E15#") + errCode);
					}
				});
	}

	private void sendFirstUserData(String userData) {
		// Slot 0 takes the batch number, and the trace goes to slot 1 only after that write
		// succeeds.
		AppContext.tyMpos.TYMposSetUserData(0, userData, new SetUserDataListener() {

			@Override
			public void onSetUserDataSucc() {
				sendSecondUserData(AppContext.traceNo);
			}

			@Override
			public void onError(int errCode, String errMsg) {
				HandlerUtil.sendMessage(handler, -100, getString(R.string.error_call_dev, ":E14#") + errCode);
			}

		}, 6000);
	}

	private void sendSecondUserData(String userData) {
		AppContext.tyMpos.TYMposSetUserData(1, userData, new SetUserDataListener() {

			@Override
			public void onSetUserDataSucc() {
				// Only this callback sends 100, the single successful end of the flow.
				HandlerUtil.sendMessage(handler, 100);
			}

			@Override
			public void onError(int errCode, String errMsg) {
				HandlerUtil.sendMessage(handler, -100, getString(R.string.error_call_dev, ":E13#") + errCode);
			}
		}, 6000);
	}

	/**
	 * 签到
	 */
	public void signIn() {
		try {
			// Packs an 8583 sign-in message from the reader's trace and batch numbers and the
			// stored terminal and merchant ids. It then sends the message through TransTask on
			// this thread.
			Iso8583Message iso8583Msg = new Iso8583Message();
			UnionPayBean msg = new UnionPayBean();
			iso8583Msg.setTransactionType(TransactionType.SIGN_IN);
			msg.setSystemsTraceAuditNumber(AppContext.traceNo);
			msg.setCardAcceptorTerminalId(AppContext.getTerminalId());
			msg.setCardAcceptorId(AppContext.getMerchantId());
			msg.setMsgTypeCode("00");
			msg.setBatchNo(AppContext.batchNo); // 就批次号
			msg.setNetMngInfoCode("001");
			msg.setOperator("01 "); // 操作员号右补空格
			iso8583Msg.setBean(msg);
			byte[] sendMsg8583 = MessagePacker.pack(iso8583Msg, null);

			TransTask task = new TransTask();
			TransRequest requestParamBean = new TransRequest();
			requestParamBean.sessionKey = AppContext.getSessionKey();
			requestParamBean.terminalCode = AppContext.getTerminalCode();
			requestParamBean.merchantCode = AppContext.getMerchantCode();
			requestParamBean.version = AppContext.getVersion();
			requestParamBean.key = AppContext.getLoginKey();
			requestParamBean.setMsg8583(sendMsg8583);

			ResponseTransBean rt = task.execute(requestParamBean);
			// Tag "00" only means a reply arrived; the 8583 response code decides the outcome.
			if ("00".equals(rt.tag)) {
				UnionPayBean rspmsg = ResponseParser.parse(rt.isoMessage, null);
				if ("00".equals(rspmsg.getResponseCode())) {
					batchNo = rspmsg.getBatchNo(); // 批次号
					String PanAndKey = rspmsg.getSwitchingData();
					// The switching data holds the PIN key in its first half and the MAC key in
					// its second. A 64-character value gives two 32-character keys, which
					// toKeyBytes later widens.
					int n = PanAndKey.length() / 2;
					pinKey = PanAndKey.substring(0, n).toString();
					macKey = PanAndKey.substring(n, PanAndKey.length());
					HandlerUtil.sendMessage(handler, 2);
				} else if ("97".equals(rspmsg.getResponseCode())
						|| "96".equals(rspmsg.getResponseCode())) {
					// 超过3次失败不再重试
					if (retryCount == 3) {
						// With retryCount at 3, two retries have already run, so code 96 or 97 now
						// ends sign-in instead of retrying.
						HandlerUtil.sendMessage(handler, -2,
								getString(R.string.bind_dev_delay10));
					} else {
						HandlerUtil.sendMessage(handler, -3);
					}
				} else if ("03".equals(rspmsg.getResponseCode())) {
					// Response "03" clears the params-updated flag, so the next start repeats the parameter
					// update and master key load.
					AppContext.setParamsUpdated(this, false);
					HandlerUtil.sendMessage(handler, -2,
							getString(R.string.init_sign_in_err_03));
				} else {
					HandlerUtil.sendMessage(handler, -2, "033?"
							+ rspmsg.getResponseCode());
				}

			} else if ("01".equals(rt.tag)) { // 01-登录超时
				HandlerUtil.sendMessage(handler, -2, getString(
						R.string.login_overdue));
			} else {
				HandlerUtil.sendMessage(handler, -2, "04f?" + rt.tag);
			}

		} catch (CommException e) {
			// Every failure in signIn ends with -2. That case marks the app uninitialized but
			// keeps the params-updated flag, so the next start goes straight to reading user data.
			// Only response "03" clears that flag.
			HandlerUtil.sendMessage(handler, -2, getString(R.string.network_not_connected));
		} catch (MacException e) {
			AppLogger.error("Initialization failed-2", e);
			if (1 == e.errorCode) {
				HandlerUtil.sendMessage(handler, -2, getString(R.string.error_phone_mac));
			} else {
				HandlerUtil.sendMessage(handler, -2, getString(R.string.error_msg_8583_mac));
			}
		} catch (Exception e) {
			AppLogger.error("Initialization failed-2", e);
			HandlerUtil.sendMessage(handler, -2, "055?" + e.getMessage());
		}

	}

	private byte[] toKeyBytes(String key) {
		// Inserts sixteen '0' characters after the first 16 characters: a 32-digit key becomes 48
		// hex digits before hexToBytes. A key shorter than 16 characters makes substring throw
		// StringIndexOutOfBoundsException.
		String tmp = key.substring(0, 16);
		String newKey = tmp + "0000000000000000" + key.substring(16, key.length());
		return AppUtils.hexToBytes(newKey);
	}

	private void showResult(boolean isOk, String msg) {
		// Clears running so the handler ignores later messages, then swaps to the result layout
		// and rebinds its views. A success result finishes at once.
		running = false;
		setContentView(R.layout.initialization_result_layout);
		((ImageView) findViewById(R.id.title)).setImageResource(R.drawable.ty633_face);
		backButton = (Button) findViewById(R.id.back);
		statusLabel = (TextView) findViewById(R.id.initialing_label);
		statusLabel.setText(msg);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InitializationTy.this.finish();
			}
		});
		if (isOk) {
			finish();
		}
	}

	/**
	 * Created with the activity on the main thread, so handleMessage runs there. Cases -100, -2
	 * and -1 end the flow, -3 retries, 1 and 2 chain the next step, and 100 completes.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (!running) {
				return;
			}
			String msgstr;
			switch (msg.what) {
			case -100: // 调用设备SDK时异常
				msgstr = (String) msg.obj;
				finished = true;
				AppContext.setInitialized(InitializationTy.this, false);
				running = false;
				showResult(false,
						getString(R.string.init_failed, msgstr));
				break;
			case -3: // 重试签到
				retryCount++;
				// Once the count passes 3, the retry becomes a -2 failure with detail "R1".
				// removeMessages drops any queued -3, so no further retry starts.
				if (retryCount > 3) {
					// 3次失败后不再重试
					handler.removeMessages(-3);
					// 结束流程
					Message finishMsg = new Message();
					finishMsg.what = -2;
					finishMsg.obj = "R1";
					handler.sendMessage(finishMsg);
					break;
				}
				retryLogin();
				break;
			case -2: // 签到失败
				msgstr = (String) msg.obj;
				finished = true;
				AppContext.setInitialized(InitializationTy.this, false); // 退出时清除中间参数
				running = false;
				showResult(false,
						getString(R.string.init_sign_in_failed, msgstr));
				break;
			// Only a parameter update failure clears the params-updated flag and closes the device. The
			// next start then runs the full update again instead of going straight to sign-in.
			case -1: // 更新参数失败，断开设备
				msgstr = (String) msg.obj;
				finished = true;
				AppContext.setParamsUpdated(InitializationTy.this, false);
				AppContext.setInitialized(InitializationTy.this, false);
				running = false;
				// Saves a Bluetooth TY device record with the flag true, then closes the reader on
				// a background thread.
				AppContext.saveBtDevice(true, new BtDevice(DeviceType.TY,
						ConnectionType.BLUETOOTH), InitializationTy.this);
				closeDevice();
				showResult(false,
						getString(R.string.params_update_failed, msgstr));
				break;
			case 1: // 更新参数成功
				// Persisting the flag lets the next start skip the update and master key load.
				// continueInit then picks the next reader step.
				AppContext.setParamsUpdated(InitializationTy.this, true);
				continueInit();
				break;
			case 2: // 签到成功，加载MAC密钥
				startMacKeyLoad();
				break;
			case 100: // 完成初始化
				// Sets both the in-memory and the persisted initialized flags, records TY as the
				// device type and returns result 1604 to the caller.
				AppContext.initialized = true;
				AppContext.setInitialized(InitializationTy.this, true);
				AppContext.saveDeviceType(InitializationTy.this, DeviceType.TY);
				setResult(1604);
				running = false;
				showResult(true, getString(R.string.init_success));
				break;
			default:
				break;
			}

		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are reported as handled with no action. Back stops the flow like the back
		// button, and other keys go to the superclass.
		boolean used = true;
		if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
				&& keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
			if (KeyEvent.KEYCODE_BACK == keyCode) { // 返回键
				running = false;
				InitializationTy.this.finish();
			} else {
				used = super.onKeyDown(keyCode, event);
			}
		}
		return used;
	}

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		try {
			new Thread();
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		super.onPause();
	}
}
