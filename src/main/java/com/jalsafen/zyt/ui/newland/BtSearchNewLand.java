/*
 * Finds and opens an ME30 card reader over Bluetooth, then decides where to go next. onCreate
 * either opens a saved device at once or shows a list and a search button; the search runs on a
 * thread through me30Controller and posts found devices, the end of the search and errors to the
 * handler. When openDevice's callback reports success, onDeviceReady either returns straight away
 * for request codes 200 to 205 or reads the reader's serial number. With that serial it returns it
 * to the caller, opens initialization, or finishes with a success message. isSearching and
 * isConnecting gate the button, list taps and Back.
 */
package com.jalsafen.zyt.ui.newland;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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
import com.newland.controller.Listener.CloseDeviceListener;
import com.newland.controller.Listener.DeviceSearchListener;
import com.newland.controller.Listener.OpenDeviceListener;
import com.newland.controller.Listener.PosDetailInfoListener;
import com.newland.controller.common.DeviceInfo;
import com.newland.controller.common.POSDetailInfo;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.common.device.BtDevice;
import com.jalsafen.zyt.common.device.ConnectionType;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.util.constant.ErrorCategory;
import com.jalsafen.zyt.adptr.lists.SearchListAdapter;

public class BtSearchNewLand extends Activity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	private Button actionButton;
	private ListView deviceList;
	
	private ProgressBar progressBar;
	private SearchListAdapter deviceAdapter;
	private ImageView waitingImage;
	
	private TextView linkStatus;
	/**
	 * connectedDevice is the device being opened, either the saved one or the one tapped in the
	 * list, and is what setDeviceStatus records.
	 */
	private BtDevice foundDevice, connectedDevice;
	/**
	 * Read from the "REQUEST_CODE" extra in onCreate; 0 when absent, which falls through to the
	 * serial-number checks.
	 */
	private int requestCode;
	private boolean isSearching = false;
	/**
	 * True from the start of an open until a final outcome; it blocks further list taps and makes
	 * Back close the device.
	 */
	private boolean isConnecting = false;
	/**
	 * Handles codes on the main thread: 100 found device, 200 search ended, 300 opened, 400 done.
	 * -100 is a search error that also resets the search UI; -300 and -400 are open and serial
	 * errors that dismiss the dialog first.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// Adds the device carried by the message.
			case 100:
				deviceAdapter.addEntry((BtDevice) msg.obj);
				break;
			case 200: // 停止扫描
				isSearching = false;
				
				actionButton.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);
				break;
			case 300: // 连接成功
				onDeviceReady();
				break;
			case -400:
				AppUtils.dismissDialog();
				showError(msg.obj == null ? "" : (String) msg.obj);
				break;
			case 400: // 设备已初始化，无需再次初始化
				AppUtils.dismissDialog();
				AppUtils.showMessage(BtSearchNewLand.this, getString(R.string.search_conn_succ));
				AppContext.setDeviceType(BtSearchNewLand.this,DeviceType.ME30);
				finish();
				break;
			case -300:
				AppUtils.dismissDialog();
				showError(msg.obj == null ? "" : (String) msg.obj);
				break;

			case -100:
				isSearching = false;
				
				actionButton.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);
				showError(msg.obj == null ? "" : (String) msg.obj);
				break;
			}
		}

	};

	/**
	 * 开始搜索设备
	 */
	private void startSearch() {
		// Searches for 10 s. The callback fires once per discovered device; errCode 1 marks the
		// end of the search and posts 200, and any other non-zero code posts -100 with the
		// described error.
		actionButton.setText(R.string.search_bt_stop);
		progressBar.setVisibility(View.VISIBLE);
		isSearching = true;
		new Thread(){
			public void run(){
				try {
					
					AppContext.me30Controller.searchDev(new DeviceSearchListener() {
						
						@Override
						public void discoverOneDevice(DeviceInfo dInfo, int errCode) {
							if (errCode==0) {
								if (null != dInfo && !TextUtils.isEmpty(dInfo.address)
										&& !TextUtils.isEmpty(dInfo.bluetoothName)) {
									AppLogger.info("newland search bt:"+dInfo.bluetoothName+"address:"+dInfo.address);
									// Only names starting with "ME30" reach the list; devices with
									// an empty name or address are ignored.
									if (dInfo.bluetoothName.startsWith("ME30")) {
										BtDevice device = new BtDevice(DeviceType.ME30,
												ConnectionType.BLUETOOTH);
										device.address = dInfo.address;
										device.name = dInfo.bluetoothName;
										foundDevice = device;
										// The handler is copied and null-checked because onDestroy
										// clears the field while the search may still report.
										Handler h = handler;
										if (h != null) {
											h.obtainMessage(100, device).sendToTarget();
										}
									}
								}
							}else if (errCode == 1) {
								HandlerUtil.sendMessage(handler, 200);
							} else {
								HandlerUtil.sendMessage(
										handler,
										-100,
										new StringBuilder(
												(getString(
														R.string.error_call_dev,
														":D00")))
												.append(AppContext.errorMessages
														.describe(errCode,
																ErrorCategory.NL))
												.toString());
							}	
						}
					}, 10*1000);
					
				} catch (Exception e) {
					AppLogger.error("searchDevice,error:", e);
					HandlerUtil.sendMessage(handler, -100,
							getString(R.string.error_call_dev, ":D01"));
				}
			}
		}.start();
		
		
	}

	/**
	 * Sets isConnecting on the worker thread; if opening throws, it clears the flag and posts -300
	 * with ":D3".
	 */
	private void openDevice(final BtDevice device) {
		AppLogger.info("start open device..." + device.name + ",address:"
				+ device.address);
		new Thread() {
			public void run() {
				try {
					isConnecting = true;
					openDeviceSync(device);

				} catch (Exception e) {
					isConnecting = false;
					AppLogger.error("openDev ,err:", e);
					HandlerUtil.sendMessage(
							handler,
							-300,
							new StringBuilder(
									(getString(R.string.bt_conn_fail)))
									.append(":D3").toString());
				}
			};
		}.start();
	}

	/**
	 * Hides the list, progress bar and button, so after an error the screen offers only Back.
	 */
	private void showError(String errMsg) {
		linkStatus.setVisibility(View.VISIBLE);
		linkStatus.setTextColor(getResources().getColor(R.color.orange));
		linkStatus.setText(errMsg);
		deviceList.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		actionButton.setVisibility(View.GONE);
		waitingImage.setVisibility(View.GONE);
	}

	/**
	 * 停止搜索
	 */
	private void stopSearch() {
		// Does nothing unless a search is running. The UI is reset and isSearching is cleared even
		// if stopSearchDev throws, in which case a -300 error is also posted.
		if (isSearching) {
			AppLogger.info("停止搜索..");
			/*
			 * 停止搜索 取消当前查找设备
			 */
			actionButton.setText(R.string.search_bt_again);
			progressBar.setVisibility(View.GONE);
			try {
				AppContext.me30Controller.stopSearchDev(0);
			} catch (Exception e) {
				AppLogger.error("stopDev ,err:", e);
				HandlerUtil.sendMessage(handler, -300, getString(R.string.error_call_dev, ":D02"));
			}
			// 复位
			isSearching = false;
			AppLogger.info("停止搜索888");
		}
	}

	/**
	 * 打开设备
	 */
	private void openDeviceSync(final BtDevice device) {
		DeviceInfo deviceInfo = new DeviceInfo(device.name, device.address);
		// Result 0 posts 300 and leaves isConnecting set for onDeviceReady's path to clear; 1001
		// shows the no-device text; other codes show "D4:" with the described error.
		AppContext.me30Controller.openDevice(deviceInfo, new OpenDeviceListener() {
			@Override
			public void result(int errCode) {
				if (errCode == 0) {
					HandlerUtil.sendMessage(handler, 300);
				} else if (errCode == 1001) {
					HandlerUtil.sendMessage(handler, -300,getString(R.string.search_bt_none));
					isConnecting = false;
				} else {
					HandlerUtil.sendMessage(
							handler,
							-300,
							"D4:"
									+ AppContext.errorMessages.describe(
											errCode, ErrorCategory.NL));

					isConnecting = false;
				}
			}
		});

	}

	/**
	 * 设备连接成功后处理
	 */
	private void onDeviceReady() {

		// 重连类请求：直接返回结果
		if ((requestCode - 200 == 0)
				|| (requestCode - 200 == 1)
				|| (requestCode - 200 == 2)
				|| (requestCode - 200 == 3)
				|| (requestCode - 200 == 4)
				|| (requestCode - 200 == 5)) {

			AppContext.setDeviceStatus(false, connectedDevice, this);// 连接成功
			setResult(RESULT_OK);
			AppLogger.info("InitializationNewLand---->JUST_RECONN_DEV..success");
			AppContext.setDeviceType(this, DeviceType.ME30);
			isConnecting = false;
			finish();
		} else {
			// Other request codes read the serial number on a worker thread; an exception there
			// posts -400 with ":D05".
			new Thread() {
				public void run() {
					try {
						readPosSn();
					} catch (Exception e) {
						isConnecting = false;
						HandlerUtil.sendMessage(handler, -400,getString(R.string.error_call_dev, ":D05"));
					}
				}
			}.start();

		}
	}

	/**
	 * 从POS获取Sn
	 */
	private void readPosSn() {
		AppContext.me30Controller.getPosDetailInfo(new PosDetailInfoListener() {
			
			@Override
			public void result(POSDetailInfo posDetailInfo, int errCode) {
				if (errCode==0) {
					String sn = posDetailInfo.getCSN();
					// For these two request codes the serial is saved and returned to the caller
					// as the "sn" extra with result 904363, and no initialization check is done.
					if ((requestCode == 83474)
							|| (requestCode == 90483)) {
						AppContext.saveSn(BtSearchNewLand.this, sn);
						AppContext.setDeviceStatus(false,
								connectedDevice, BtSearchNewLand.this);// 连接成功
						Intent intent = getIntent();
						intent.putExtra("sn", sn);
						BtSearchNewLand.this.setResult(904363, intent);
						AppLogger.info("InitializationNewLand---->BtSearch..");
						isConnecting = false;
						finish();
						
					} else {
						// needInit is false only when the cached CSN is non-empty, equals this SN
						// and is initialized. For example, an empty cache or a different SN sends the
						// user to initialization.
						boolean needInit = (false == "".equals(AppContext
								.getCsnCache()))
								&& AppContext.getCsnCache().equals(sn)
								&& AppContext.isDeviceInitialized() ? false : true;
						// needInit was computed from the cache as it stood before this saveSn
						// call.
						AppContext.saveSn(BtSearchNewLand.this, sn);
						AppContext.setDeviceStatus(false,
								connectedDevice, BtSearchNewLand.this);// 连接成功

						if (needInit) {
							isConnecting = false;
							AppUtils.dismissDialog();
							startActivity(new Intent(
									BtSearchNewLand.this,
									InitializationNewLand.class));
							finish();
						} else {
							// No initialization needed: the handler's 400 case shows success, sets
							// the device type and finishes.
							HandlerUtil.sendMessage(handler, 400);
							isConnecting = false;
						}

					}	
				} else {
					AppLogger.info("get sn ,errCode:" + errCode);

					HandlerUtil.sendMessage(
							handler,
							-400,
							new StringBuilder(
									getString(R.string.error_call_dev, ":D06"))
									.append(AppContext.errorMessages
											.describe(errCode,
													ErrorCategory.NL))
									.toString());
					// A failed serial read marks the device as not ready, in addition to showing
					// the error.
					AppContext.deviceReady = false;
					isConnecting = false;
					
				}
			}
		});
	}

	/**
	 * 关闭设备连接
	 */
	private void closeDevice() {
		
		// Runs on a worker thread; the close result is only logged.
		new Thread(){
			public void run(){
				AppContext.me30Controller.closeDevice(new CloseDeviceListener() {
					
					@Override
					public void result(int errCode) {
						
						AppLogger.info("newLandPos.stop()..");
					}
				});
			}
		}.start();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		
		case R.id.choose_blue_start:
			// The same button starts a search or stops the running one.
			if (!isSearching) {
				startSearch();
			} else {
				stopSearch();
			}
			break;

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_bt_conn);

		TextView titleView = (TextView) findViewById(R.id.title_serach_bt);
		linkStatus = (TextView) findViewById(R.id.to_link_bt);
		deviceList = (ListView) findViewById(R.id.choose_blue_listview);
		progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
		actionButton = (Button) findViewById(R.id.choose_blue_start);
		waitingImage = (ImageView) findViewById(R.id.waiting_link_bt);

		requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);

		// With a saved device the search UI is hidden and opening starts at once; deviceAdapter
		// and the list listeners are only set up in the else branch.
		connectedDevice = AppContext.findDevice(this, DeviceType.ME30,
				ConnectionType.BLUETOOTH);
		if (null != connectedDevice) {
			titleView.setText(R.string.search_conn_ing);
			linkStatus.setVisibility(View.VISIBLE);
			linkStatus.setText(connectedDevice.name);
			waitingImage.setVisibility(View.VISIBLE);
			deviceList.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			actionButton.setVisibility(View.GONE);
			openDevice(connectedDevice);

		} else {

			titleView.setText(R.string.search_and_conn);
			waitingImage.setVisibility(View.GONE);
			deviceList.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			actionButton.setVisibility(View.VISIBLE);
			deviceAdapter = new SearchListAdapter(this);
			deviceList.setAdapter(deviceAdapter);
			deviceList.setOnItemClickListener(this);
			actionButton.setOnClickListener(this);
		}
	}

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long id) {

		// Ignores taps while a device is opening, so a second tap cannot start a second open.
		if (isConnecting) {
			return;
		}
		connectedDevice = deviceAdapter.getEntry(index);
		AppLogger.info("index" + index + ",click device:"
				+ connectedDevice.name + ",mac:" + connectedDevice.address);

		// Any running search is stopped before the open starts.
		AppUtils.resetState(this);
		stopSearch();
		isConnecting = true;
		openDevice(connectedDevice);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		boolean flag = true;
		// Back stops any search and closes a device still opening. Request code 83474 returns
		// result 904363 with no data, and the screen always finishes, consuming the key.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			stopSearch();
			if (isConnecting) {
				closeDevice();
			}
			if(requestCode==83474){
				AppLogger.info("InitializationLandi---->BtSearch,BACK");
				setResult(904363, null);
			}
			finish();
		} else {
			flag = super.onKeyDown(keyCode, keyEvent);
		}

		return flag;
	}

	@Override
	protected void onPause() {
		AppUtils.dismissDialog();
		super.onPause();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The waiting image's background must be an AnimationDrawable; it animates only while the
		// window has focus.
		AnimationDrawable animationDrawable = (AnimationDrawable) waitingImage
				.getBackground();
		if (hasFocus) {
			animationDrawable.start();
		} else {
			animationDrawable.stop();
		}
		super.onWindowFocusChanged(hasFocus);
	}
}
