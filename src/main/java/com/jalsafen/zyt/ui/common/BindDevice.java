/*
 * Lets the user obtain a card terminal's serial number and bind it to the current merchant account
 * on the server. The serial number can come from a model-specific Bluetooth search screen, a
 * barcode scan, or a "check_ok_action" broadcast. Every source stores the number in scannedSn and
 * sends message 1 to the main-thread handler. The handler requires the number to be all digits,
 * saves it and shows the confirm button. Confirming posts the bind request on a background thread,
 * which reports back as message 1091 on success or 32 on failure. On success the device is
 * recorded as bound, and after three seconds the app opens IshuaFunc and closes this screen.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.parse.ResponseParser;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.util.constant.EntryMode;
import com.jalsafen.zyt.bbpos.bt.BtSearchBTbbpos;
import com.jalsafen.zyt.centerm.BtSearchCenterm;
import com.jalsafen.zyt.mf.BtSearchMF;
import com.jalsafen.zyt.qpos.QPBtSearchQpos;
import com.jalsafen.zyt.ty.BtSearchTy;
import com.jalsafen.zyt.ui.landi.BtSearchLandi;
import com.jalsafen.zyt.ui.newland.BtSearchNewLand;
import com.jalsafen.zyt.zxing.MipcaActivityCapture;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BindDevice extends Activity implements View.OnClickListener {

	/**
	 * Written by onActivityResult and CheckOkReceiver just before they send message 1; the handler
	 * reads it when processing that message.
	 */
	private String scannedSn;	// 扫描出来的设备sn号
	private Button sureButton;
	private TextView feedbackTip;
	private TextView feedbackTip02;

	/**
	 * Set true only when a serial number arrives through a barcode scan or a result carrying code
	 * 906666. In that case the confirm button binds at once, without checking that the terminal is
	 * connected.
	 */
	private boolean scanned = false;
	/**
	 * Runs on the main thread, where every UI change on this screen happens; the loading dialog is
	 * dismissed for every message, whatever its code.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			AppUtils.dismissLoading();

			switch (msg.what) {
			case 1:
				try {
					// matches() needs the whole string to be at least one digit. "12345678"
					// passes, while "AB123" and "" fail. A null scannedSn throws in matcher() and
					// ends in the same toast, through the catch.
					Pattern patten = Pattern.compile("[0-9]{1,}");
					Matcher m = patten.matcher(scannedSn);
					if (m.matches()) {
						AppContext.saveDeviceSn(BindDevice.this, scannedSn);
						AppUtils.showToast(BindDevice.this,
								getString(R.string.bind_device_tips_0));
						feedbackTip.setText(scannedSn);
						sureButton.setVisibility(View.VISIBLE);
						// 隐藏这个
						findViewById(R.id.bind_device_serch).setVisibility(
								View.GONE);
						findViewById(R.id.bind_device_serching).setVisibility(
								View.GONE);

					} else {
						AppUtils.showToast(BindDevice.this, "请扫描正确的条形码");
					}
				} catch (Exception e) {
					AppUtils.showToast(BindDevice.this, "请扫描正确的条形码");
				}
				break;
			// Bind failure: the screen is reset so the user can search or scan again. Error code
			// 1092 always shows the server message; other codes go to AppUtils.handleApiException
			// first, and its message is shown only when that call returns false.
			case 32:
				AppUtils.dismissLoading();
				ApiException apiException = (ApiException) msg.obj;

				feedbackTip.setText("");
				feedbackTip02.setVisibility(View.INVISIBLE);
				feedbackTip02.setVisibility(View.INVISIBLE);

				sureButton.setVisibility(View.VISIBLE);
				findViewById(R.id.bind_sure).setVisibility(View.INVISIBLE);

				findViewById(R.id.bind_device_serch)
						.setVisibility(View.VISIBLE);
				findViewById(R.id.bind_device_serching).setVisibility(
						View.VISIBLE);

				if (apiException.getCode() == 1092) {
					AppUtils.showToast(BindDevice.this,
							apiException.getMessage());
				} else if (AppUtils.handleApiException(
						BindDevice.this, apiException)) {

				} else {
					AppUtils.showToast(BindDevice.this,
							apiException.getMessage());
				}

				break;
			// Expects msg.obj to be a String, which is inserted into the toast and tip texts. The
			// wording depends on whether a device is already recorded as bound.
			case 1092:
				feedbackTip02.setVisibility(View.INVISIBLE);
				sureButton.setVisibility(View.VISIBLE);
				feedbackTip.setText("");
				findViewById(R.id.bind_sure).setVisibility(View.INVISIBLE);

				findViewById(R.id.bind_device_serch)
						.setVisibility(View.VISIBLE);
				findViewById(R.id.bind_device_serching).setVisibility(
						View.VISIBLE);

				if (AppContext.isDeviceBound()) {
					AppUtils.showToast(BindDevice.this, getString(
							R.string.bind_only_one_device,
							(String) msg.obj));
				} else {
					AppUtils.showToast(BindDevice.this, getString(
							R.string.bind_device_tips_1, (String) msg.obj));
					feedbackTip.setText(getString(R.string.bind_device_tips_1,
							(String) msg.obj));
				}
				break;
			case 1091:
				AppUtils.showToast(BindDevice.this,
						getString(R.string.bind_device_tips_2));
				feedbackTip.setText(R.string.bind_device_tips_2);
				feedbackTip02.setVisibility(View.VISIBLE);

				// 绑定了。
				AppContext.setDeviceBound(BindDevice.this, true);
				AppContext.saveBoundDeviceName(BindDevice.this, AppContext.getDeviceType().toString());
				AppContext.saveBoundDeviceType(BindDevice.this, AppContext.getDeviceType());

				Message mesg = new Message();
				mesg.what = 100;
				// The 3 second delay gives the user time to read the success message before
				// message 100 switches screens.
				handler.sendMessageDelayed(mesg, 3000);
				break;
			case 100:
				startActivity(new Intent(BindDevice.this, IshuaFunc.class));
				BindDevice.this.finish();

				break;
			default:
			}
		}
	};

	/**
	 * Uses the stored AppContext device type, not the name picked in ChoseDevice, to decide what
	 * to start. Bluetooth-search models open their search activity with request code 90483, which
	 * is also passed as the REQUEST_CODE extra. ME11 and M1210 instead turn on listening and wait
	 * for a "check_ok_action" broadcast. Any other device type does nothing.
	 */
	private void openDeviceSearch() {

		if (AppContext.getDeviceType() == DeviceType.M35) {
			Intent bprint = new Intent(BindDevice.this, BtSearchLandi.class);
			bprint.putExtra("REQUEST_CODE",
					90483);
			startActivityForResult(bprint, 90483);
		} else if (AppContext.getDeviceType() == DeviceType.C821) {
			Intent centermIntent = new Intent(BindDevice.this,
					BtSearchCenterm.class);
			centermIntent.putExtra("REQUEST_CODE",
					90483);
			startActivityForResult(centermIntent, 90483);
		} else if (AppContext.getDeviceType() == DeviceType.ME30) {
			Intent meIntent = new Intent(BindDevice.this, BtSearchNewLand.class);
			meIntent.putExtra("REQUEST_CODE",
					90483);
			startActivityForResult(meIntent, 90483);
		} else if (AppContext.getDeviceType() == DeviceType.ME11) {
			AppContext.setMe11Listening(true, BindDevice.this);
			AppContext.deviceListening = true;
			IntentFilter filter = new IntentFilter();
			filter.addAction("check_ok_action");
			// The null check keeps the receiver from being registered twice when the search is
			// opened again; the same receiver object serves both ME11 and M1210.
			if (receiver == null) {
				receiver = new CheckOkReceiver();
				registerReceiver(receiver, filter);
			}
		} else if (AppContext.getDeviceType() == DeviceType.M1210) {
					AppContext.setM1210Listening(true, BindDevice.this);
					AppContext.deviceListening = true;
					IntentFilter filter = new IntentFilter();
					filter.addAction("check_ok_action");
					if (receiver == null) {
						receiver = new CheckOkReceiver();
						registerReceiver(receiver, filter);
					}
		} else if (AppContext.getDeviceType() == DeviceType.M188) {
			Intent bbposIntent = new Intent(BindDevice.this,
					BtSearchBTbbpos.class);
			bbposIntent.putExtra("REQUEST_CODE",
					90483);
			startActivityForResult(bbposIntent, 90483);
			
		} else if (AppContext.getDeviceType() == DeviceType.Qpos) {
			Intent qposIntent = new Intent(BindDevice.this,
					QPBtSearchQpos.class);
			qposIntent.putExtra("REQUEST_CODE",
					90483);
			startActivityForResult(qposIntent, 90483);
		} else if (AppContext.getDeviceType() == DeviceType.TY) {
			Intent qposIntent = new Intent(BindDevice.this, BtSearchTy.class);
			qposIntent.putExtra("REQUEST_CODE",
					90483);
			startActivityForResult(qposIntent, 90483);
		} else if(AppContext.getDeviceType() == DeviceType.MF) {
			Intent mfIntent = new Intent(BindDevice.this, BtSearchMF.class);
			mfIntent.putExtra("REQUEST_CODE",
					90483);
			startActivityForResult(mfIntent, 90483);
		}

	}

	private void initViews() {
		((TextView) findViewById(R.id.main_head_title))
				.setText(R.string.bind_device_title);

		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);

		findViewById(R.id.bind_device_serch).setOnClickListener(this);
		findViewById(R.id.bind_device_serching).setOnClickListener(this);

		sureButton = (Button) findViewById(R.id.bind_sure);
		sureButton.setOnClickListener(this);

		feedbackTip = (TextView) findViewById(R.id.bind_feedback_tip);
		feedbackTip02 = (TextView) findViewById(R.id.bind_feedback_tip02);

		// Both checks run, so when bind info is missing and a device is already bound, the
		// "already bound" text is the one that stays.
		if (TextUtils.isEmpty(AppContext.getBindInfo())) {
			feedbackTip.setText(R.string.bind_device_data_lost);
			sureButton.setVisibility(View.GONE);
		}

		if (AppContext.isDeviceBound()) {
			feedbackTip.setText(R.string.bind_device_already);
			sureButton.setVisibility(View.GONE);
		}

	}

	private void bindDevice() {

		// The network is checked first, so an offline user sees an error without a loading dialog.
		// After that, the dialog stays up until the handler gets 1091 or 32.
		if (AppUtils.isNetworkAvailable(this)) {

			AppUtils.showLoading(this);
			new Thread() {

				@Override
				public void run() {
					try {
						Map<String, String> reqParam = new HashMap<String, String>();
						reqParam.put("s", AppContext.getDeviceSn());
						reqParam.put("c", AppContext.getCustomerCode());
						reqParam.put("oc", AppContext.getOperatorCode());
						reqParam.put("lk", AppContext.getSessionKey());

						reqParam.put("pm", AppContext.getPhoneModel());
						// The empty sign content is passed to HttpClient.post unchanged.
						String sign_Content = "";

						String resResult = HttpClient.post(reqParam, sign_Content,
								"https://app.paygateway.example/mes/mbc/b");

						// If verifyPosResult returns without throwing, the bind counts as a
						// success. An ApiException it throws goes to message 32 unchanged, and any
						// other exception is sent as ApiException(35).
						ResponseParser.verifyPosResult(resResult);

						HandlerUtil.sendMessage(handler,
								1091);
					} catch (ApiException e) {
						AppLogger.error("pos bind ,failed:", e);
						HandlerUtil.sendMessage(handler,
								32, e);

					} catch (Exception e) {
						AppLogger.error("final err,", e);
						HandlerUtil.sendMessage(handler,
								32,
								new ApiException(35));
					}
				}
			}.start();

		} else {
			AppUtils.showNetworkError(this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Result from ChoseDevice: "NULL" means no model was chosen. Any listed name opens the
		// device search, and anything else is reported as unknown.
		if (requestCode == 90755
				&& resultCode == 807631) {
			String devName = data.getStringExtra("chooseDev");

			if ("M35".equals(devName)
					|| "LD18".equals(devName)
					|| "C821".equals(devName)
					|| "ME11".equals(devName)
					|| "ME30".equals(devName)
					|| "M1210".equals(devName)
					|| "M188".equals(devName)
					|| "A19".equals(devName)
					|| "A14".equals(devName)
					|| "TY633".equals(devName)
					|| "MF60".equals(devName)
					) {
				openDeviceSearch();
			} else if ("NULL".equals(devName)) {
				AppUtils.showToast(BindDevice.this,
						getString(R.string.chose_divice_title));
			} else {
				AppUtils.showToast(BindDevice.this, "unknown device:" + devName);
			}

		} else if (requestCode == 90483 && (resultCode == 904831
				|| resultCode == 904352
				|| resultCode == 904363
				|| requestCode == 906666)) {
			// A search result with no Intent means no serial number came back, so the user is
			// asked to connect the Bluetooth device.
			if (data == null) {
				AppUtils.showToast(BindDevice.this,
						getString(R.string.conn_bt_divice_tips));
			} else {
				String sn = data.getStringExtra("sn");
				Message msg = new Message();
				msg.what = 1;
				scannedSn = sn;
				handler.sendMessage(msg);

			}
		} else if (requestCode == 90486) {
			// Barcode scanner result: the number is read from the "result" extra. Marking scanned
			// lets the confirm button bind without a connection check.
			if (data != null) {
				scanned = true;
				Bundle bundle = data.getExtras();
				String scanResult = bundle.getString("result");
				Message msg = new Message();
				msg.what = 1;
				scannedSn = scanResult;
				handler.sendMessage(msg);
			}
		} else if (resultCode == 906666) {
			if (data != null) {
				scanned = true;
				Bundle bundle = data.getExtras();
				String scanResult = bundle.getString("sn");
				Message msg = new Message();
				msg.what = 1;
				scannedSn = scanResult;
				handler.sendMessage(msg);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onClick(View v) {
		switch ((v.getId())) {
		case R.id.bind_device_serch:
			
			// The model names offered to ChoseDevice; the name that comes back must be one of
			// those accepted in onActivityResult, or the search is not opened.
			CharSequence[] devices = {"M188",
					"A19", 
					"TY633", 
					"MF60", 
					"LD18",
					"ME11", 
					"M35",
					"C821",
					"M1210", 
					"A14", };

			Intent i = new Intent(BindDevice.this, ChoseDevice.class);
			i.putExtra("needInitDev", false);
			i.putExtra("deviceTypes", devices);
			startActivityForResult(i, 90755);
			break;
		case R.id.bind_device_serching:
			Intent qrIntent = new Intent(BindDevice.this,
					MipcaActivityCapture.class);
			startActivityForResult(qrIntent, 90486);

			break;

		case R.id.bind_sure:
			// Without a scan, each device type needs its own sign of a live connection before
			// binding. Qpos, TY and MF also accept an already saved serial number in place of a
			// connection.
			if (scanned) {
				// 手动扫描成功时，去绑定
				bindDevice();

			} else if (AppContext.getDeviceType() == DeviceType.ME11) {
				if (AppContext.deviceConnected) {
					bindDevice();
				} else {
					AppUtils.showToast(BindDevice.this,
							getString(R.string.connect_device_tips));
				}
			} else if (AppContext.getDeviceType() == DeviceType.M35) {
				if (AppUtils.isDeviceConnected(DeviceType.M35)) {
					// 可以绑定了
					bindDevice();
				} else {

					AppUtils.showToast(BindDevice.this,
							getString(R.string.connect_device_tips));
				}

			} else if (AppContext.getDeviceType() == DeviceType.C821) {
				if (AppUtils.isDeviceConnected(DeviceType.C821)) {
					// 可以绑定了
					bindDevice();
				} else {

					AppUtils.showToast(BindDevice.this,
							getString(R.string.connect_device_tips));
				}
			} else if (AppContext.getDeviceType() == DeviceType.ME30) {
				if (AppUtils.isDeviceConnected(DeviceType.ME30)) {
					// 可以绑定了
					bindDevice();
				} else {
					AppUtils.showToast(BindDevice.this,
							getString(R.string.connect_device_tips));

				}
			} else if (AppContext.getDeviceType() == DeviceType.M1210) {
				if (AppContext.deviceConnected) {
					bindDevice();
				} else {
					AppUtils.showToast(BindDevice.this,
							getString(R.string.connect_device_tips));
				}
			} else if (AppContext.getDeviceType() == DeviceType.M188) {
				if (AppContext.btBbposConnected) {
					bindDevice();
				} else {
					AppUtils.showToast(BindDevice.this,
							getString(R.string.connect_device_tips));
				}
			} else if (AppContext.getDeviceType() == DeviceType.Qpos) {
				if (AppUtils.isDeviceConnected(DeviceType.Qpos)) {
					// 可以绑定了
					bindDevice();
				} else {
					if(!TextUtils.isEmpty(AppContext.getDeviceSn())) {
						bindDevice();
					} else {
						AppUtils.showToast(BindDevice.this,
								getString(R.string.connect_device_tips));
					}
				}
			} else if (AppContext.getDeviceType() == DeviceType.TY) {
				if (AppUtils.isDeviceConnected(DeviceType.TY)) {
					// 可以绑定了
					bindDevice();
				} else {
					if(!TextUtils.isEmpty(AppContext.getDeviceSn())) {
						bindDevice();
					} else {
					AppUtils.showToast(BindDevice.this,
							getString(R.string.connect_device_tips));
					}
				}
			} else if (AppContext.getDeviceType() == DeviceType.MF) {
				if (AppUtils.isDeviceConnected(DeviceType.MF)) {
					// 可以绑定了
					bindDevice();
				} else {
					if(!TextUtils.isEmpty(AppContext.getDeviceSn())) {
						bindDevice();
					} else {
					AppUtils.showToast(BindDevice.this,
							getString(R.string.connect_device_tips));
					}
				}
			}

			break;

		case R.id.main_head_back:
			// The header back button leaves in TOOL entry mode, while the hardware BACK key in
			// onKeyDown leaves in MERCHANT mode.
			AppContext.entryMode = EntryMode.TOOL;
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bind_device_layout);

		initViews();

	}

	// 设备检测成功的广播，携带设备sn号
	public class CheckOkReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			String exrta_key = intent.getStringExtra("g-s");
			// The serial number comes from the "g-s" extra; a null value goes on to the handler,
			// which rejects it with the barcode toast.
			if (action.equals("check_ok_action")) {
				Message msg = new Message();
				msg.what = 1;
				scannedSn = exrta_key;
				handler.sendMessage(msg);
			}
		}
	}

	private CheckOkReceiver receiver;

	@Override
	protected void onDestroy() {

		// Any exception while unregistering is logged, so super.onDestroy still runs.
		try {
			if (receiver != null) {
				this.unregisterReceiver(receiver);
			}
		} catch (Exception e) {
			AppLogger.error("unregisterReceiver ",e);
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Volume keys are consumed without doing anything; BACK closes the screen directly,
		// without stepping back through any earlier screens.
		if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode
				|| KeyEvent.KEYCODE_VOLUME_UP == keyCode) {

		} else if (KeyEvent.KEYCODE_BACK == keyCode) {

			AppContext.entryMode = EntryMode.MERCHANT;
			finish();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	protected void onPause() {

		// The loading dialog is closed when the screen goes to the background. ME11 listening is
		// switched off here, while the M1210 listening flag is left as it is.
		AppUtils.dismissLoading();
		if (AppContext.getDeviceType() == DeviceType.ME11) {
			AppContext.setMe11Listening(false, this);
			AppContext.deviceListening = false;
		}
		super.onPause();
	}

}
