/*
 * Finds a Bluetooth card reader whose name starts with "MF" through the shared
 * AppContext.mfController, connects it, and then either just saves it or reads its serial number.
 * onCreate reconnects a saved device straight away; otherwise it shows a list that fills during
 * searches the user starts and stops with one button. SDK calls run on background threads, and
 * their listener callbacks post numbered messages to messageHandler, which updates the views and
 * moves the flow on. A successful connect leads to onDeviceReady, which either finishes or calls
 * getSerialNumber. The searching and connecting flags are shared by these threads and the UI.
 */
package com.jalsafen.zyt.mf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.mf.mpos.lefu.CloseDeviceListener;
import com.mf.mpos.lefu.DeviceInfo;
import com.mf.mpos.lefu.DeviceSearchListener;
import com.mf.mpos.lefu.GetUserDataListener;
import com.mf.mpos.lefu.OpenDeviceListener;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.common.device.BtDevice;
import com.jalsafen.zyt.common.device.ConnectionType;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.adptr.lists.SearchListAdapter;

public class BtSearchMF extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private Button startButton;
	private ProgressBar progressBar;
	private ListView deviceList;

	private TextView statusText;
	private ImageView waitingIcon;
	private SearchListAdapter adapter;

	// 记录用户选中要链接的设备，用于对读卡器初始化的时候，获取设备的sn，以及保存设备信息
	private BtDevice selectedDevice;

	// 记录搜索到的设备
	private BtDevice foundDevice;

	/**
	 * True from startSearch until stopSearch or a search-finished or search-error message; onClick
	 * uses it to choose between starting and stopping.
	 */
	private boolean searching = false;
	/**
	 * Set before opening the device and cleared on each open or init failure and after the device
	 * is saved; while true, list taps are ignored and the back key closes the device.
	 */
	private boolean connecting = false;
	/**
	 * Read from the "REQUEST_CODE" intent extra, defaulting to 0, and used to pick the result path
	 * in onDeviceReady, getSerialNumber and onKeyDown.
	 */
	private int requestCode;


	/**
	 * Switches the button to its stop label and shows the spinner before the background search
	 * begins, so the UI reflects the search at once.
	 */
	private void startSearch() {
		startButton.setText(R.string.search_bt_stop);
		progressBar.setVisibility(View.VISIBLE);
		searching = true;

		// 开始搜索设备
		new Thread() {
			public void run() {
				try {
					// The callbacks only post messages, so views are changed by messageHandler and
					// never touched directly here.
					AppContext.mfController.MfstartSearchDev(
							new DeviceSearchListener() {
								@Override
								public void discoverComplete() {
									HandlerUtil.sendEmptyMessage(messageHandler,
											MSG_SEARCH_FINISHED);
								}

								@Override
								public void discoverOneDevice(DeviceInfo deviceinfo) {
									if(deviceinfo != null && deviceinfo.getName() != null ){
										AppLogger.info(deviceinfo.getName());
										// Only names starting with "MF" become list entries; for
										// example "MF60" is posted to the list, while any other
										// name is only logged.
										if (deviceinfo.getName().startsWith("MF")) {
											// 只显示MF设备
											BtDevice device = new BtDevice(
													DeviceType.MF,
													ConnectionType.BLUETOOTH);
											device.address = deviceinfo.getIdentifier();
											device.name = deviceinfo.getName();
											foundDevice = device;
											AppLogger.info("蓝牙名=========="+device.name);
											// Read into a local once, because onDestroy sets
											// messageHandler to null and the field could change
											// between the check and the send.
											Handler handler = messageHandler;
											if (handler != null) {
												handler.obtainMessage(MSG_DEVICE_FOUND, device).sendToTarget();
											}
										}
									}
								}
							}, false,true, 6000L);
				} catch (Exception e) {
					AppLogger.error("searchDevice,error:", e);
					HandlerUtil.sendMessage(messageHandler, MSG_DEVICE_SEARCH_ERROR,
							getString(R.string.error_call_dev, ":E00"));
				}
			};
		}.start();
	}

	/**
	 * The result arrives through the listener; success does not clear connecting, which is left to
	 * onDeviceReady or getSerialNumber.
	 */
	private void openDevice(final DeviceInfo deviceInfo) {
		AppLogger.info("open device..." + deviceInfo.getName());
		//链接设备
		AppContext.mfController.MfopenDevice(deviceInfo,new OpenDeviceListener() {
			@Override
			public void openSucc() {
				AppLogger.info("open device success");
				HandlerUtil.sendEmptyMessage(messageHandler, MSG_DEVICE_CONNECT_SUCC);
			}
			@Override
			public void onError(int code, String error) {
				connecting = false;
				AppLogger.info("open device failed");
				HandlerUtil.sendMessage(messageHandler, MSG_DEVICE_CONNECT_ERROR,
						getString(R.string.bt_conn_fail) + ":E03");
			}
		});
	}

	/**
	 * 连接设备
	 */
	private void connectDevice(BtDevice device) {
		// 开始连接设备
		final DeviceInfo deviceInfo = new DeviceInfo();
		deviceInfo.setIdentifier(device.address);
		deviceInfo.setName(device.name);
		connecting = true;
		// Exceptions thrown while starting the open are reported as E02, while failures reported
		// by the listener use E03.
		new Thread() {
			public void run() {
				try {
					connecting = true;
					openDevice(deviceInfo);
				} catch (Exception e) {
					connecting = false;
					AppLogger.error("openDev ,err:", e);
					HandlerUtil.sendMessage(messageHandler, MSG_DEVICE_CONNECT_ERROR,
							getString(R.string.bt_conn_fail) + ":E02");
				}
			};
		}.start();

	}

	/**
	 * Leaves only the orange message visible, hiding the list, spinner, button and waiting icon,
	 * so no retry control remains on screen.
	 */
	private void showError(String msg) {
		statusText.setVisibility(View.VISIBLE);
		statusText.setTextColor(getResources().getColor(R.color.orange));
		statusText.setText(msg);
		deviceList.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		startButton.setVisibility(View.GONE);

		waitingIcon.setVisibility(View.GONE);
	}

	/**
	 * 停止搜索设备
	 */
	private void stopSearch() {
		// The guard makes this a no-op when no search runs, which lets the back key and list taps
		// call it unconditionally.
		if (searching) {
			AppLogger.info("停止搜索..");
			startButton.setText(R.string.search_bt_again);
			progressBar.setVisibility(View.GONE);
			// The SDK stop call runs off the UI thread; its failure is reported with code E01
			// through the connect-error message.
			new Thread(){
				public void run() {
					try {
						AppContext.mfController.MfstopSearchDev();
					} catch (Exception e) {
						AppLogger.error("stopDev ,err:", e);
						HandlerUtil.sendMessage(messageHandler, MSG_DEVICE_CONNECT_ERROR,
								getString(R.string.error_call_dev, ":E01"));
					}
				}
			}.start();
			// Cleared right after the stop thread starts, without waiting for the SDK call to
			// return.
			searching = false;
			AppLogger.info("停止搜索888");
		}
	}

	private void onDeviceReady() {
		// Codes 200 to 205 save the device and return RESULT_OK without a serial read; every other
		// code, including the default 0, reads the serial on a new thread.
		switch (requestCode) {
		// 请求码 200 到 205：只需重连设备，不读取sn
		case 200:
		case 201:
		case 202:
		case 203:
		case 204:
		case 205:
			AppContext.saveDevice(false, selectedDevice,this);
			setResult(Activity.RESULT_OK);
			AppLogger.info("InitializationLandi---->JUST_RECONN_DEV..success");
			connecting = false;
			AppContext.setCurrentDevType(BtSearchMF.this,DeviceType.MF);
			finish();
			break;
		default:
			new Thread(){
				public void run() {
					try {
						getSerialNumber();
					} catch (Exception e) {
						connecting=false;
						HandlerUtil.sendMessage(messageHandler, MSG_DEVICE_INIT_ERROR,getString(R.string.error_call_dev,":E04"));
					}
				}
			}.start();
			break;
		}
	}

	/**
	 * 读卡器初始化，获取读卡器sn
	 */
	private void getSerialNumber() {
		AppContext.mfController.MfgetUserData(1, new GetUserDataListener() {
			@Override
			public void onError(int errcode, String errdesc) {
				AppLogger.info("get sn ,errCode:"+errcode+",:errDesc"+errdesc);
				
				HandlerUtil.sendMessage(messageHandler, MSG_DEVICE_INIT_ERROR,getString(R.string.error_call_dev,":E05#")+errcode);
				connecting = false;
			}
			@Override
			public void onGetUserDataSucc(String sn) {
				AppLogger.info("get the sn succ:" + sn);

				// For 904830 or 90483 the serial is saved and returned to the caller as the "sn"
				// extra with result code 906666.
				if (requestCode == 904830 || requestCode == 90483) {
					AppContext.saveSn(BtSearchMF.this,sn);
					AppContext.saveDevice(false, selectedDevice, BtSearchMF.this);

					Intent intent = getIntent();
					intent.putExtra("sn", sn);
					setResult(906666, intent);

					AppLogger.info("InitializationLandi---->BtSearch..");
					connecting = false;
					finish();
				} else {
					boolean snChanges = false;

					// Trace: saved "A" and read "A" on an initialized device leaves snChanges
					// false, so the ready message shows a success toast; read "B", or "A" on an
					// uninitialized device, or an empty saved serial sets it true and opens
					// InitializationMf.
					if (!"".equals(AppContext.getSavedSn())&& AppContext.getSavedSn().equals(sn)) {
						if (!AppContext.isDeviceInitialized()) {
							snChanges = true;
						}
					} else {
						snChanges = true;
					}

					// Serial and device are saved in both branches before the result decides which
					// screen follows.
					AppContext.saveSn(BtSearchMF.this,sn);
					AppContext.saveDevice(false, selectedDevice, BtSearchMF.this);
					if (snChanges) {
						connecting = false;
						AppUtils.dismissProgress();
						startActivity(new Intent(BtSearchMF.this,InitializationMf.class));
						finish();
					} else {
						HandlerUtil.sendEmptyMessage(messageHandler, MSG_INIT_DEVICE_READY);
						connecting = false;
					}
				}
			}
		}, 6000);
	}

	/**
	 * 关闭设备
	 */
	private void closeDevice() {
		// The close runs on its own thread; a close error is ignored and success is only logged.
		new Thread(){
			@Override
			public void run() {
				AppContext.mfController.MfcloseDevice(new CloseDeviceListener() {
					@Override
					public void closeSucc() {
						AppLogger.info("close the MF bluetooth --");
					}
					@Override
					public void onError(int code, String error) {
					}
				});
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.choose_blue_start) {
			if (!searching) {
				startSearch();
			} else {
				stopSearch();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature has to be requested before setContentView or the window rejects it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_bt_conn);

		TextView titleView = (TextView) findViewById(R.id.title_serach_bt);// 标题

		statusText = (TextView) findViewById(R.id.to_link_bt);// 查看是否有配对蓝牙记录
		deviceList = (ListView) findViewById(R.id.choose_blue_listview);// 蓝牙设备的列表
		progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
		startButton = (Button) findViewById(R.id.choose_blue_start);// 开始搜索按钮
		waitingIcon = (ImageView) findViewById(R.id.waiting_link_bt);

		requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);
		selectedDevice = AppContext.getSavedDevice(this,DeviceType.MF,ConnectionType.BLUETOOTH);

		// With a saved device the search controls are hidden and connecting starts at once; the
		// adapter and click listeners are set up only in the else branch, where no connection
		// starts until the user picks an entry.
		if (selectedDevice != null) {// 有配对过的蓝牙设备
			titleView.setText(R.string.search_conn_ing);

			statusText.setVisibility(View.VISIBLE);
			statusText.setText(selectedDevice.name);
			waitingIcon.setVisibility(View.VISIBLE);
			deviceList.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			startButton.setVisibility(View.GONE);

			connectDevice(selectedDevice);
		} else {// 没有配对过的蓝牙设备
			titleView.setText(R.string.search_and_conn);
			waitingIcon.setVisibility(View.GONE);
			deviceList.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			startButton.setVisibility(View.VISIBLE);

			adapter = new SearchListAdapter(this);
			deviceList.setAdapter(adapter);
			deviceList.setOnItemClickListener(this);
			startButton.setOnClickListener(this);
		}

	}

	@Override
	protected void onDestroy() {
		// After this, discoverOneDevice sees a null handler and posts nothing.
		messageHandler = null;
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// Taps are dropped while a connection is in progress, so a second device cannot be opened
		// over the first.
		if (!connecting) {
			selectedDevice = adapter.getEntry(position);
			AppLogger.info("index" + position + ",click device:"+ selectedDevice.name + ",mac:" + selectedDevice.address);
			AppUtils.showProgress(this);
			stopSearch();
			connectDevice(selectedDevice);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean processed = false;
		// Back stops any search, closes a device still connecting, and for code 904830 returns
		// 906666 without an "sn" extra before finishing.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			stopSearch();
			if (connecting) {
				closeDevice();
			}
			if (requestCode == 904830) {
				AppLogger.info("InitializationTy---->BtSearch,BACK");
				setResult(906666, null);
			}
			finish();
			processed = true;
		} else {
			processed = super.onKeyDown(keyCode, event);
		}
		return processed;
	}

	@Override
	protected void onPause() {
		// The progress dialog shown by onItemClick is dismissed whenever the screen pauses.
		AppUtils.dismissProgress();
		super.onPause();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The waiting icon's background is cast to AnimationDrawable and animates only while the
		// window has focus, even when the icon is hidden.
		AnimationDrawable drawable = (AnimationDrawable) waitingIcon.getBackground();
		if (hasFocus) {
			drawable.start();
		} else {
			drawable.stop();
		}
		super.onWindowFocusChanged(hasFocus);
	}


	/**
	 * Success codes are positive and each failure code is the negative of its stage: search,
	 * connect, init.
	 */
	private static final int MSG_DEVICE_FOUND = 100;
	private static final int MSG_SEARCH_FINISHED = 200;
	private static final int MSG_DEVICE_SEARCH_ERROR = -100;

	private static final int MSG_DEVICE_CONNECT_SUCC = 300;
	private static final int MSG_DEVICE_CONNECT_ERROR = -300;

	private static final int MSG_INIT_DEVICE_READY = 400;
	private static final int MSG_DEVICE_INIT_ERROR = -400;


	/**
	 * Created with no looper argument, so it runs on the thread that built the activity and is the
	 * only place these messages change views.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_DEVICE_FOUND:
				// Adds the device carried by this message, as it was at discovery time.
				adapter.addEntry((BtDevice) msg.obj);
				break;
			// A completed search resets the button to its search-again label so the user can scan
			// again.
			case MSG_SEARCH_FINISHED:
				AppUtils.dismissProgress();
				searching = false;
				startButton.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);
				break;
			case MSG_DEVICE_SEARCH_ERROR:
				AppUtils.dismissProgress();
				searching = false;
				startButton.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);
				// A message without text shows an empty error string.
				showError(msg.obj == null ? "" : (String) msg.obj);
				break;
			case MSG_DEVICE_CONNECT_SUCC:
				// Connect success continues in onDeviceReady on this thread, which finishes or
				// starts the serial read.
				onDeviceReady();
				break;
			// Reached only when the serial matches the saved one on an initialized device; the
			// current device type is set to MF before finishing.
			case MSG_INIT_DEVICE_READY:
				AppUtils.dismissProgress();
				AppUtils.showToast(BtSearchMF.this, getString(R.string.search_conn_succ));
				AppContext.setCurrentDevType(BtSearchMF.this,DeviceType.MF);
				finish();
				break;
			case MSG_DEVICE_CONNECT_ERROR:
				AppUtils.dismissProgress();
				showError(msg.obj == null ? "" : (String) msg.obj);
				break;
			case MSG_DEVICE_INIT_ERROR:
				AppUtils.dismissProgress();
				showError(msg.obj == null ? "" : (String) msg.obj);
				break;
			default:
				break;
			}
		};
	};

}
