/*
 * Connects a Bluetooth device, either a saved C821 device straight away or one the user picks from
 * a scan. Work on the shared AppContext.c821Controller runs on short-lived threads. Each outcome
 * comes back as a what code posted to the handler, which updates the views on the main thread.
 * Once connected, handleConnected either finishes at once or reads a serial number. The first 13
 * characters of that serial are saved, then returned as the result or passed on to
 * InitializationCenterm. The searching and connecting flags are written from both the main and
 * background threads, and they gate repeated scans and taps.
 */
package com.jalsafen.zyt.centerm;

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

import com.centerm.b.a_2;
import com.centerm.c.b_2;
import com.centerm.mpos.bluetooth.BluetoothController;
import com.centerm.mpos.bluetooth.MposDevice;
import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.common.device.BtDevice;
import com.jalsafen.zyt.common.device.ConnectionType;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.util.constant.ErrorCategory;
import com.jalsafen.zyt.adptr.lists.SearchListAdapter;

public class BtSearchCenterm extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private Button startButton;
	private ListView deviceListView;
	private ProgressBar progressBar;
	private SearchListAdapter adapter;
	private TextView hintView;
	private ImageView waitingImage;

	/**
	 * Read from the REQUEST_CODE extra, defaulting to 0. It picks the branch taken in
	 * handleConnected, in fetchSerialNumber and on the back key, so the caller's value decides
	 * whether a serial number is read and what result is set.
	 */
	private int requestCode;
	/**
	 * searching switches the button between starting and stopping a scan. connecting blocks a
	 * second list tap while a connection runs, and it is cleared on each failure or finish path.
	 */
	private boolean searching = false, connecting = false;

	/**
	 * selectedDevice is the device being connected and the one saved on success. foundDevice only
	 * holds the last matching scan result, so the finish message can tell whether anything
	 * matched.
	 */
	private BtDevice selectedDevice, foundDevice;

	/**
	 * Background callbacks report here by what code. onDestroy nulls this field, and the scan
	 * callback copies it into a local first, so a result arriving after destruction is dropped.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// search could not be started
			case -100:
				searching = false;
				startButton.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);
				// A null message gives an empty hint, but showHint still hides the list, button
				// and progress bar.
				showHint(msg.obj == null ? "" : (String) msg.obj);
				break;
			// a device was found
			case 100:
				adapter.addEntry((BtDevice) msg.obj);
				break;
			// search finished
			case 200:
				searching = false;
				startButton.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);
				// Matching devices are already in the list. Only when none matched during this
				// activity's lifetime is this hint shown.
				if (foundDevice == null) {
					showHint("未发现设备，请检查是否打开POS或POS电量是否充足");
				}
				break;
			// device connected
			case 300:
				handleConnected();
				break;
			// connection failed
			case -300:
				AppUtils.dismissProgressDialog();
				showHint(msg.obj == null ? "" : (String) msg.obj);
				break;
			// reading the serial number failed
			case -400:
				AppUtils.dismissProgressDialog();
				showHint(msg.obj == null ? "" : (String) msg.obj);
				break;
			// serial number checked, device ready
			case 400:
				AppUtils.dismissProgressDialog();
				AppUtils.showToast(BtSearchCenterm.this, getString(R.string.search_conn_succ));
				// Reached only when the serial number matched the stored one on an initialized
				// setup. The screen closes without setResult being called.
				AppContext.saveDeviceType(BtSearchCenterm.this, DeviceType.C821);
				finish();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.choose_blue_start:
			// The one button starts a scan or stops the running one, depending on searching.
			if (!searching) {
				startSearch();
			} else {
				stopSearch();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature has to be requested before setContentView, so it comes ahead of the
		// layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search_bt_conn);

		TextView titleView = (TextView) findViewById(R.id.title_serach_bt);
		hintView = (TextView) findViewById(R.id.to_link_bt);
		deviceListView = (ListView) findViewById(R.id.choose_blue_listview);
		progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
		startButton = (Button) findViewById(R.id.choose_blue_start);
		waitingImage = (ImageView) findViewById(R.id.waiting_link_bt);

		requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);

		// With a saved C821 Bluetooth device the scan UI is skipped and the connection starts at
		// once. On this path the adapter and click listeners are never set up.
		selectedDevice = AppContext.getSavedDevice(this, DeviceType.C821, ConnectionType.BLUETOOTH);
		if (selectedDevice != null) {
			titleView.setText(R.string.search_conn_ing);
			hintView.setVisibility(View.VISIBLE);
			hintView.setText(selectedDevice.name);
			waitingImage.setVisibility(View.VISIBLE);
			deviceListView.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			startButton.setVisibility(View.GONE);

			connectDevice(selectedDevice);
		} else {
			titleView.setText(R.string.search_and_conn);
			waitingImage.setVisibility(View.GONE);
			deviceListView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			startButton.setVisibility(View.VISIBLE);

			adapter = new SearchListAdapter(this);
			deviceListView.setAdapter(adapter);
			deviceListView.setOnItemClickListener(this);
			startButton.setOnClickListener(this);
		}
	}

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The connecting guard turns quick repeated taps into a single connection, and the scan is
		// stopped before connecting.
		if (!connecting) {
			connecting = true;
			selectedDevice = adapter.getEntry(position);
			AppLogger.info("index" + position + ",click device:" + selectedDevice.name + ",mac:" + selectedDevice.address);
			AppUtils.showProgressDialog(this);
			stopSearch();
			connectDevice(selectedDevice);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = true;
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			stopSearch();
			// The controller is stopped only while a connection is in progress. The back key is
			// always consumed and finishes the screen.
			if (connecting) {
				stopController();
			}
			// Result code 904352 is also used by the success path in fetchSerialNumber, where it
			// carries an sn extra; here it carries no data.
			if (requestCode == 83474) {
				AppLogger.info("InitializationLandi---->BtSearch,BACK");
				setResult(904352, null);
			}
			finish();
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}

	@Override
	protected void onPause() {
		AppUtils.dismissProgressDialog();
		super.onPause();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The waiting image's background is cast to an AnimationDrawable, and it runs only while
		// the window has focus.
		AnimationDrawable animation = (AnimationDrawable) waitingImage.getBackground();
		if (hasFocus) {
			animation.start();
		} else {
			animation.stop();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Puts the screen into a message-only state. The hint turns orange and the list, progress bar,
	 * button and waiting image are all hidden, and no code path here shows them again.
	 */
	private void showHint(String s) {
		hintView.setVisibility(View.VISIBLE);
		hintView.setTextColor(getResources().getColor(R.color.orange));
		hintView.setText(s);

		deviceListView.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		startButton.setVisibility(View.GONE);

		waitingImage.setVisibility(View.GONE);
	}

	private void startSearch() {
		startButton.setText(R.string.search_bt_stop);
		progressBar.setVisibility(View.VISIBLE);
		searching = true;
		// The controller call runs off the main thread and its results arrive through the
		// listener. If the call throws, -100 resets the button and shows the error tag F00.
		new Thread() {
			public void run() {
				try {
					AppContext.c821Controller.a(6, new BluetoothController.BluetoothSearchListener() {

						@Override
						public void onStopSearch() {
							HandlerUtil.sendMessage(handler, 200);
						}

						@Override
						public void onSearchDevice(MposDevice mposDevice) {
							// Entries without an address or name are skipped, and only names
							// starting with C821 become BtDevice entries. For example, C821-01 is
							// listed but M35 is not.
							if (mposDevice != null && !TextUtils.isEmpty(mposDevice.getAddress()) && !TextUtils.isEmpty(mposDevice.getName())) {
								AppLogger.info("centerm search bt:" + mposDevice.getName() + "address:" + mposDevice.getAddress());
								if (mposDevice.getName().startsWith("C821")) {
									BtDevice device = new BtDevice(DeviceType.C821, ConnectionType.BLUETOOTH);
									device.address = mposDevice.getAddress();
									device.name = mposDevice.getName();
									foundDevice = device;
									Handler h = handler;
									if (h != null) {
										h.obtainMessage(100, device).sendToTarget();
									}
								}
							}

						}
					});
				} catch (Exception e) {
					AppLogger.error("searchDevice,error:", e);
					String errorMsg = BtSearchCenterm.this.getString(R.string.error_call_dev, ":F00");
					HandlerUtil.sendMessage(handler, -100, errorMsg);
				}
			}
		}.start();
	}

	private void connectDevice(final BtDevice device) {
		AppLogger.info("start open device..." + device.name + ",address:" + device.address);
		final String address = device.address;
		new Thread() {
			public void run() {
				try {
					// Set here as well because the saved-device path in onCreate reaches
					// connectDevice without going through onItemClick.
					connecting = true;
					connectToAddress(address);
				} catch (Exception e) {
					connecting = false;
					AppLogger.error("openDev ,err:", e);
					String errorMsg = getString(R.string.bt_conn_fail) + ":F02";
					HandlerUtil.sendMessage(handler, -300, errorMsg);
				}
			}
		}.start();
	}

	private void stopSearch() {
		if (searching) {
			AppLogger.info("停止搜索..");
			startButton.setText(R.string.search_bt_again);
			progressBar.setVisibility(View.GONE);
			try {
				AppContext.c821Controller.c();
			} catch (Exception e1) {
				AppLogger.error("stopDev ,err:", e1);
				String msg;
				msg = getString(R.string.error_call_dev, ":F01");
				HandlerUtil.sendMessage(handler, -300, msg);
			}
			// Cleared whether or not stopping threw; a throw is reported as -300 with tag F01.
			searching = false;
			AppLogger.info("停止搜索888");
		}
	}

	/**
	 * The state listener maps state 3 to the connected message. States 0 and 4 post a failure hint
	 * and clear connecting, and any other state is only logged.
	 */
	private void connectToAddress(String address) {
		AppContext.c821Controller.a(address, new BluetoothController.BluetoothStateListener() {
			@Override
			public void onStateChange(int state) {
				AppLogger.info("conn state:" + state);
				switch (state) {
				case 3:
					HandlerUtil.sendMessage(handler, 300);
					break;
				case 0:
				case 4:
					HandlerUtil.sendMessage(handler, -300, getString(R.string.search_bt_none) + ",请检查POS是否打开或电量是否充足");
					connecting = false;
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Request codes 200 to 205 save the device and return RESULT_OK without reading a serial
	 * number. Any other code runs fetchSerialNumber on a new thread, and an exception from it
	 * reports -400 with tag E04.
	 */
	private void handleConnected() {
		switch (requestCode) {
		// these requests only reconnect the device and skip the serial number check
		case 200:
		case 201:
		case 202:
		case 203:
		case 204:
		case 205:
			AppContext.saveDevice(false, selectedDevice, this);
			setResult(RESULT_OK);
			AppLogger.info("InitializationCenterm---->JUST_RECONN_DEV..success");
			connecting = false;
			AppContext.saveDeviceType(this, DeviceType.C821);
			finish();
			break;
		default:
			new Thread() {
				@Override
				public void run() {
					try {
						fetchSerialNumber();
					} catch (Exception e) {
						connecting = false;
						HandlerUtil.sendMessage(handler, -400, getString(R.string.error_call_dev, ":E04"));
					}
				}
			}.start();
			break;
		}
	}

	private void fetchSerialNumber() {
		AppContext.c821Controller.a(new b_2() {

			@Override
			public void a(int errorcode, String errorMsg) {
				AppLogger.info("get sn ,errCode:" + errorcode + ",:errDesc" + errorMsg);
				// The error code is looked up in AppContext.errorMessages under ErrorCategory.ST
				// and the result is appended after the F05 tag.
				String msg = getString(R.string.error_call_dev, ":F05") + AppContext.errorMessages.getMessage(Integer.valueOf(errorcode), ErrorCategory.ST);
				HandlerUtil.sendMessage(BtSearchCenterm.this.handler, -400, msg);
				connecting = false;
			}

			@Override
			public void a(a_2 sn) {
				String cpmsSn = sn.a();
				AppLogger.info("get the cmpossn:" + cpmsSn);
				String cpSn = "";
				try {
					// Keeps the first 13 characters, so a 20-character value yields its first 13.
					// A shorter value makes substring throw; the toast is shown and the failure is
					// reported without saving or returning anything.
					cpSn = cpmsSn.substring(0, 13);
					AppLogger.info("get the sn succ:" + cpSn);
				} catch (Exception e) {
					String msg = BtSearchCenterm.this.getString(R.string.error_illegal_sn, cpmsSn);
					AppUtils.showToast(BtSearchCenterm.this, msg);
					connecting = false;
					HandlerUtil.sendMessage(BtSearchCenterm.this.handler, -400, msg);
					return;
				}

				// For 83474 and 90483 the serial and device are saved, and the serial goes back as
				// the sn extra on the launching intent with result code 904352.
				if (requestCode == 83474 || requestCode == 90483) {
					AppContext.saveTerminalSn(BtSearchCenterm.this, cpSn);
					AppContext.saveDevice(false, selectedDevice, BtSearchCenterm.this);

					Intent intent = getIntent();
					intent.putExtra("sn", cpSn);
					setResult(904352, intent);
					AppLogger.info("InitializationCenterm---->BtSearch..");
					connecting = false;
					finish();
				} else {
					boolean notSameDevice = true;
					// The device counts as the same only if the stored serial is non-empty, equals
					// the new one and the app is initialized. For example, a stored 1234567890123
					// that matches on an initialized app takes the 400 path. A mismatch, an empty
					// stored value or an uninitialized app opens InitializationCenterm instead.
					if (!"".equals(AppContext.getTerminalSn()) && AppContext.getTerminalSn().equals(cpSn) && AppContext.isInitialized()) {
						notSameDevice = false;
					}
					// Both branches save the new serial and device before choosing where to go
					// next.
					AppContext.saveTerminalSn(BtSearchCenterm.this, cpSn);
					AppContext.saveDevice(false, selectedDevice, BtSearchCenterm.this);

					if (notSameDevice) {
						connecting = false;
						AppUtils.dismissProgressDialog();
						startActivity(new Intent(BtSearchCenterm.this, InitializationCenterm.class));
						finish();
					} else {
						HandlerUtil.sendMessage(handler, 400);
						connecting = false;

					}
				}

			}
		});
	}

	/**
	 * The controller call runs on its own thread, so the back-key handler finishes without waiting
	 * for it.
	 */
	private void stopController() {
		new Thread() {
			@Override
			public void run() {
				AppLogger.info("controller.stop()..");
				AppContext.c821Controller.a();
			}
		}.start();
	}
}
