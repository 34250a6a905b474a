/*
 * Makes one Bluetooth connection attempt on the shared M188 controller and turns its callbacks
 * into messageHandler codes: 100 brings search results, 300 the connected reader's serial, and
 * -100 an error. With a saved device, onCreate connects at once and never sets up the list.
 * Otherwise the user starts a search with the button and picks an entry, which connects it. The
 * searching and connecting flags keep the button and list from starting a second search or
 * connection while one is pending. onDeviceReady saves the device and serial and finishes
 * according to the request code.
 */
package com.jalsafen.zyt.bbpos.bt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bbpos.BBPOSListener;
import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.adptr.lists.SearchListAdapter;
import com.jalsafen.zyt.common.device.BtDevice;
import com.jalsafen.zyt.common.device.ConnectionType;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.constant.DeviceType;

import java.util.Hashtable;
import java.util.Map;

/**
 * Connects the M188 Bluetooth reader: reconnects the saved device directly, or lets the user
 * search and pick one, then finishes according to REQUEST_CODE: 200 to 205 return RESULT_OK,
 * 904830 / 90483 return the reader's "sn" with result 904831, any other code opens
 * InitializationBBPOS_BT when the reader is new or not initialized.
 */
public class BtSearchBTbbpos extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private Button startButton;
	private ProgressBar progressBar;
	private ListView deviceList;
	private TextView statusText;
	/**
	 * Created only when there is no saved device. On the saved-device path it stays null, and no
	 * search can start there because the button gets no listener.
	 */
	private SearchListAdapter adapter;

	/**
	 * Holds the saved device or the entry picked from the list; onDeviceReady stores whichever one
	 * connected.
	 */
	private BtDevice selectedDevice;
	private boolean searching = false;
	private boolean connecting = false;
	/**
	 * Taken from the starting intent and 0 when absent, which falls to the last branch of
	 * onDeviceReady.
	 */
	private int requestCode;

	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any progress dialog opened by an item click is closed for every message, success or
			// error.
			AppUtils.dismissProgress();
			switch (msg.what) {
			case 100:
				// 搜索结果: address -> name
				@SuppressWarnings("unchecked")
				Hashtable<String, String> found = (Hashtable<String, String>) msg.obj;
				// Each address/name pair becomes an M188 Bluetooth entry, and nothing here clears
				// the list between searches.
				for (Map.Entry<String, String> entry : found.entrySet()) {
					BtDevice device = new BtDevice(DeviceType.M188, ConnectionType.BLUETOOTH);
					device.address = entry.getKey();
					device.name = entry.getValue();
					adapter.addEntry(device);
				}
				// The search counts as finished when its result arrives, so the button can start
				// another.
				searching = false;
				startButton.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);
				break;
			case 300:
				onDeviceReady((String) msg.obj);
				break;
			case -100:
				// Both flags are reset on any error, whether it came from a search or a
				// connection.
				connecting = false;
				searching = false;
				showError(msg.obj == null ? "" : (String) msg.obj);
				break;
			default:
				break;
			}
		}
	};

	private void startSearch() {
		startButton.setText(R.string.search_bt_stop);
		progressBar.setVisibility(View.VISIBLE);
		searching = true;
		AppContext.m188Controller.searchDevices(new BBPOSListener() {

			@Override
			public void onResult(Hashtable<String, String> devices) {
				HandlerUtil.sendMessage(messageHandler, 100, devices);
			}

			@Override
			public void onError(int errCode, String errMsg) {
				AppLogger.info("searchDevice,error:" + errCode);
				HandlerUtil.sendMessage(messageHandler, -100, getString(R.string.error_call_dev, ":E00#") + errCode);
			}
		});
	}

	/**
	 * 连接设备，连接后返回设备sn
	 */
	private void connectDevice(BtDevice device) {
		connecting = true;
		AppContext.m188Controller.connect(device.address, new BBPOSListener() {

			@Override
			public void onResult(Hashtable<String, String> data) {
				// The connected flag is set in the callback itself, before the handler runs, so
				// InitializationBBPOS_BT finds the reader connected when it resumes.
				AppContext.btBbposConnected = true;
				// The serial comes from the "sn" entry of the result, and onDeviceReady calls
				// sn.equals in its last branch, so that path needs the entry to be present.
				HandlerUtil.sendMessage(messageHandler, 300, data.get("sn"));
			}

			@Override
			public void onError(int errCode, String errMsg) {
				AppLogger.info("open device failed:" + errCode);
				HandlerUtil.sendMessage(messageHandler, -100, getString(R.string.bt_conn_fail) + ":E03#" + errCode);
			}
		});
	}

	private void onDeviceReady(String sn) {
		connecting = false;
		AppContext.saveDevice(false, selectedDevice, this);
		AppContext.setCurrentDevType(this, DeviceType.M188);
		// The branches are checked in order, so codes 200 to 205 only set RESULT_OK and never
		// store the serial.
		if (requestCode >= 200 && requestCode <= 205) {
			// 只需重连设备
			setResult(Activity.RESULT_OK);
		} else if (requestCode == 904830 || requestCode == 90483) {
			AppContext.saveSn(this, sn);
			Intent intent = getIntent();
			intent.putExtra("sn", sn);
			setResult(904831, intent);
		} else {
			// A new sn or an uninitialized reader goes to the initialization.
			boolean snChanged = !sn.equals(AppContext.getSavedSn()) || !AppContext.isDeviceInitialized();
			// The check above compares against the serial saved before this call, so the new one
			// is stored only after the comparison.
			AppContext.saveSn(this, sn);
			if (snChanged) {
				// Initialization opens as a new screen and this one finishes right after, so no
				// result comes back here.
				startActivity(new Intent(this, InitializationBBPOS_BT.class));
			} else {
				AppUtils.showToast(this, getString(R.string.search_conn_succ));
			}
		}
		finish();
	}

	/**
	 * Hides the list, button and progress, so the only way off this screen is Back.
	 */
	private void showError(String msg) {
		statusText.setVisibility(View.VISIBLE);
		statusText.setTextColor(getResources().getColor(R.color.orange));
		statusText.setText(msg);
		deviceList.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		startButton.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		// A click on the search button is ignored while a search is running.
		if (v.getId() == R.id.choose_blue_start && !searching) {
			startSearch();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_bt_conn);

		TextView titleView = (TextView) findViewById(R.id.title_serach_bt);
		statusText = (TextView) findViewById(R.id.to_link_bt);
		deviceList = (ListView) findViewById(R.id.choose_blue_listview);
		progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
		startButton = (Button) findViewById(R.id.choose_blue_start);
		ImageView waitingIcon = (ImageView) findViewById(R.id.waiting_link_bt);

		requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);
		selectedDevice = AppContext.getSavedDevice(this, DeviceType.M188, ConnectionType.BLUETOOTH);

		// Saved device: connect without showing the list.
		if (selectedDevice != null) {// 有配对过的蓝牙设备
			titleView.setText(R.string.search_conn_ing);
			statusText.setVisibility(View.VISIBLE);
			statusText.setText(selectedDevice.name);
			waitingIcon.setVisibility(View.VISIBLE);
			deviceList.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			startButton.setVisibility(View.GONE);
			// Connecting straight away involves no item click, so no progress dialog is shown; the
			// waiting icon takes its place.
			connectDevice(selectedDevice);
		} else {// 没有配对过的蓝牙设备
			titleView.setText(R.string.search_and_conn);
			waitingIcon.setVisibility(View.GONE);
			progressBar.setVisibility(View.INVISIBLE);
			adapter = new SearchListAdapter(this);
			deviceList.setAdapter(adapter);
			deviceList.setOnItemClickListener(this);
			startButton.setOnClickListener(this);
		}
	}

	@Override
	protected void onDestroy() {
		messageHandler = null;
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A click while a connection is pending is ignored, so the list starts only one connect
		// call at a time.
		if (!connecting) {
			selectedDevice = adapter.getEntry(position);
			AppUtils.showProgress(this);
			connectDevice(selectedDevice);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Only 904830 gets 904831 on Back, with no data.
			if (requestCode == 904830) {
				// With no data, InitializationBBPOS_BT finishes instead of starting setup.
				setResult(904831, null);
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		// A progress dialog from an item click is closed whenever the screen leaves the
		// foreground.
		AppUtils.dismissProgress();
		super.onPause();
	}
}
