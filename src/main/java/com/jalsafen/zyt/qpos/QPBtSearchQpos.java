/*
 * Lets the user pick a Bluetooth card reader whose name starts with "MPOS" and connect to it, or
 * reconnects straight away to a device already saved in AppContext. Work runs on background
 * threads and in a broadcast receiver, and results come back as HANDLER_* codes to the handler on
 * the main thread, which updates the screen. Service events arrive in QposCallback, which reads
 * the shared fields currentStep, requestCode, connecting and connectingDevice. The order is: the
 * listener is registered in onCreate, then connectDevice, then callback e(), then
 * finishWithResult. That last step either returns at once or calls requestQposId, which leads to
 * callback a(Hashtable).
 */
package com.jalsafen.zyt.qpos;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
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

import com.centerm.mpos.b.c;
import com.lefu8.jtf.R;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.common.device.BtDevice;
import com.jalsafen.zyt.common.device.ConnectionType;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.adptr.lists.SearchListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * Serves as the click listener for the search button and the item click listener for the device
 * list, and both are registered only when no saved device exists.
 */
public class QPBtSearchQpos extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	/**
	 * Passed to AppContext.qposService.a(...) in onCreate and again on every onResume.
	 */
	private com.dspread.xpos.a_2.j qposListener = new QposCallback();
	/**
	 * Only three overrides have bodies: a(Hashtable) handles the POS ID result, e() moves on after
	 * the connection, and g() reports a connection error. Every other override is empty.
	 */
	class QposCallback implements com.dspread.xpos.a_2.j {

		@Override
		public void a() {
		}

		@Override
		public void a(com.dspread.xpos.a_2.g cardResult, Hashtable<String, String> decodeData) {
		}

		@Override
		public void a(com.dspread.xpos.a_2.e info) {
		}

		@Override
		public void a(com.dspread.xpos.a_2.i result) {
		}

		@Override
		public void a(com.dspread.xpos.a_2.k result) {
		}

		@Override
		public void a(com.dspread.xpos.a_2.m result) {
		}

		@Override
		public void a(boolean transactionResult) {
		}

		@Override
		public void a(ArrayList<String> arrayListDeviceBT) {
		}

		// POS ID 查询结果
		@Override
		public void a(Hashtable<String, String> posIdTable) {
			// Keeps characters 4 to 19 (16 in all), so "posId" must be present with at least 20
			// characters or this line throws.
			String posId = posIdTable.get("posId").substring(4, 20);
			String merchantId = posIdTable.get("merchantId");
			AppContext.isKeyboard = posIdTable.get("isKeyboard");
			// A 12-character id such as "123456789012" splits into "123456" and "789012", and it
			// needs at least 12 characters. If it is null or empty, both parts fall back to
			// "000000".
			if (merchantId != null && !"".equals(merchantId)) {
				AppContext.merchantIdPart1 = merchantId.substring(0, 6);
				AppContext.merchantIdPart2 = merchantId.substring(6, 12);
			} else {
				AppContext.merchantIdPart1 = "000000";
				AppContext.merchantIdPart2 = "000000";
			}
			// The fields above are updated for any step, but navigation happens only after
			// requestQposId has set QPOS_STEP_GET_QPOSID.
			if (currentStep == QposStep.QPOS_STEP_GET_QPOSID) {
				// With 904830 or 90483 the serial goes back to the caller. Any other code saves
				// the device and decides whether initialization is needed.
				if (requestCode != 904830 && requestCode != 90483) {
					// 设备不同或尚未初始化时需要初始化
					boolean needInit = "".equals(AppContext.getPosId())
							|| !AppContext.getPosId().equals(posId)
							|| !AppContext.isPosInitialized();
					// needInit has to be computed before this save, or the stored id would already
					// equal posId and the device-changed check would always be false.
					AppContext.savePosId(QPBtSearchQpos.this, posId);
					AppContext.saveDevice(false, connectingDevice, QPBtSearchQpos.this);
					if (needInit) {
						// This screen finishes after starting QPInitializationQpos, so it is
						// removed and not left open behind the new screen.
						connecting = false;
						AppUtils.dismissProgress();
						startActivity(new Intent(QPBtSearchQpos.this, QPInitializationQpos.class));
						finish();
					} else {
						// The same device is already initialized, so HANDLER_CONN_SUCC shows the
						// success toast, records the Qpos device type and closes the screen.
						HandlerUtil.sendEmptyMessage(handler, HANDLER_CONN_SUCC);
						connecting = false;
					}
				} else {
					AppContext.savePosId(QPBtSearchQpos.this, posId);
					AppContext.saveDevice(false, connectingDevice, QPBtSearchQpos.this);
					// Reuses the launching intent and adds the serial as "sn", returned with
					// result code 904831.
					Intent intent = getIntent();
					intent.putExtra("sn", posId);
					setResult(904831, intent);
					connecting = false;
					finish();
				}
			} else if (currentStep == QposStep.QPOS_STEP_GET_BATCN_NO) {
				// 批次号步骤无需处理
			}
		}

		@Override
		public void a(boolean isSuccess, Hashtable<String, String> table) {
		}

		@Override
		public void a(byte[] successQPbOCReturn) {
		}

		@Override
		public void a(int errorCode, String data, String errorMessage) {
		}

		@Override
		public void a(String orderId) {
		}

		@Override
		public void a(boolean transactionResult, String text, String amount, int arg3) {
		}

		@Override
		public void a(boolean updateResult, String errorMessage) {
		}

		@Override
		public void a(boolean transactionResult, String text, int arg2) {
		}
		
	    @Override
	    public void a(LinkedHashMap<Integer, String> emvConfigValues) {
	    }

		@Override
		public void b() {
		}

		@Override
		public void b(com.dspread.xpos.a_2.m result) {
		}

		@Override
		public void b(String result) {
		}

		@Override
		public void b(Hashtable<String, String> decodeData) {
		}

		@Override
		public void b(boolean transactionResult, String text, int arg2) {
		}

		@Override
		public void b(boolean transactionResult, String text, String transactionNo, int arg3) {
		}

		@Override
		public void b(boolean transactionResult, Hashtable<String, Object> resultCode) {
		}

		@Override
		public void c() {
		}

		@Override
		public void c(String tlv) {
		}

		@Override
		public void c(Hashtable<String, String> decodeData) {
		}

		@Override
		public void d() {
		}

		@Override
		public void d(String tlv) {
		}

		@Override
		public void d(Hashtable<String, String> decodeData) {
		}

		@Override
		public void e() {
			// Runs once the connection is up and posts HANDLER_CONN_ESTABLISHED, so
			// finishWithResult runs on the main thread.
			c.c("onRequestQposConnected");
			HandlerUtil.sendEmptyMessage(handler, HANDLER_CONN_ESTABLISHED);
		}

		@Override
		public void f(String btState) {
		}

		@Override
		public void f() {
		}

		@Override
		public void g(String batteryLife) {
		}

		@Override
		public void g() {
			// Shows the connection-failure text with the ":E03" suffix through the
			// HANDLER_BT_ERROR path.
			HandlerUtil.sendMessage(handler, HANDLER_BT_ERROR,getString(R.string.bt_conn_fail) + ":E03");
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

		@Override
		public void b(boolean isPhoneOnHook) {
		}

		@Override
		public void b(boolean isSuccess, String result) {
		}

		@Override
		public void c(boolean isPass) {
		}

		@Override
		public void c(boolean arg0, String arg1) {
		}

        @Override
        public void d(boolean arg0) {

        }

        @Override
        public void e(boolean arg0) {
        }

        @Override
		public void e(String pan) {
		}

		@Override
		public void f(boolean arg0) {
			
		}

		@Override
		public void g(boolean arg0) {
			
		}
		
		@Override
		public void a(HashMap<String, String> maps) {
			
		}

	}
	
	/**
	 * Negative codes are failures, and each one ends in showStatusError. Positive codes mark scan
	 * and connection progress.
	 */
	private static final int HANDLER_SEARCH_ERROR = -100;
	private static final int HANDLER_BT_ERROR = -300;
	private static final int HANDLER_CONN_ERROR = -400;
	private static final int HANDLER_BT_ADD_DEVICE = 100;
	private static final int HANDLER_BT_END_SCAN = 200;
	private static final int HANDLER_CONN_ESTABLISHED = 300;
	private static final int HANDLER_CONN_SUCC = 400;

	private SearchListAdapter deviceAdapter;
	private Button searchButton;
	private ListView deviceListView;
	private ProgressBar progressBar;
	private ImageView waitingImage;
	private TextView statusText;
	/**
	 * Decides whether a tap on the search button starts or stops a scan.
	 */
	private boolean scanning = false;
	// 是否正在连接设备
	private boolean connecting = false;
	
	/**
	 * Holds only the most recent match. The handler reads it when HANDLER_BT_END_SCAN arrives.
	 */
	private BtDevice foundDevice;
	/**
	 * Read from the "REQUEST_CODE" extra, which defaults to 0. It picks the branch in
	 * finishWithResult, in the POS ID callback and in the back-key handling.
	 */
	private int requestCode;
	/**
	 * Either the device saved in AppContext or the list entry the user tapped. It is saved again
	 * on success.
	 */
	private BtDevice connectingDevice;
	
	//蓝牙搜索
	BluetoothAdapter bluetoothAdapter;
	
	/**<B>枚举</B>
	 * <p/>
	 * QPOSID获取步骤
	 */

	enum QposStep {

		/**
		 * currentStep starts at QPOS_STEP_GET_INIT, and requestQposId moves it to
		 * QPOS_STEP_GET_QPOSID.
		 */
		QPOS_STEP_GET_INIT, QPOS_STEP_GET_QPOSID, QPOS_STEP_GET_BATCN_NO;

	}
	public QposStep currentStep = QposStep.QPOS_STEP_GET_INIT;
	@Override
	public void onClick(View v) {
		// The search button is the only view that registers this listener.
		switch (v.getId()) {
		case R.id.choose_blue_start:
			if (!scanning) {
				startScan();//开始搜索，点击事件
			} else {
				stopScan();//停止搜索
			}
			break;
		}
	}

	/**
	 * Hides the list, progress bar, button and waiting image, so the orange message is the only
	 * thing left on screen.
	 */
	private void showStatusError(String errorMsg) {
		statusText.setVisibility(View.VISIBLE);
		statusText.setTextColor(getResources().getColor(R.color.orange));
		statusText.setText(errorMsg);
		deviceListView.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		searchButton.setVisibility(View.GONE);
		waitingImage.setVisibility(View.GONE);
	}
	
	private BroadcastReceiver discoveryReceiver = null;

	/**
	 * Clears the adapter reference after cancelling, so startScan always fetches the default
	 * adapter again. It locks the activity, which is the same monitor the scan threads hold.
	 */
	private synchronized void cancelDiscovery(){
		if(bluetoothAdapter != null){
			bluetoothAdapter.cancelDiscovery();
			bluetoothAdapter = null;
		}
	}
	
	/**
	 * The null check means a second call does nothing, for example after discovery has finished
	 * and stopScan then runs. Unregistering the same receiver twice would throw
	 * IllegalArgumentException.
	 */
	private synchronized void stopDiscovery() {
		if(discoveryReceiver != null){
			unregisterReceiver(discoveryReceiver); // 注销蓝牙接收receiver
			releaseAdapter();
			discoveryReceiver = null;
		}
	}
	
	private void saveConnectedDevice(BtDevice btDevice) {
		AppContext.qposService.a(true,25,btDevice.address);
	}
	
	/**
	 * Only drops the reference and does not cancel discovery, unlike cancelDiscovery.
	 */
	private void releaseAdapter(){
		if(bluetoothAdapter != null){
			bluetoothAdapter = null;
		}
	}
	
	private void releaseDevice(){
		// Runs the service call on a new thread, because onKeyDown calls this on the main thread
		// just before finishing.
		new Thread() {
			public void run() {
				//设备释放
				AppContext.qposService.l();
			}
		}.start();	
	}

	/**
	 * The button and progress bar change at once, and discovery is torn down on a worker thread. A
	 * failure there is reported as E01.
	 */
	private void stopScan() {
		if (scanning) {
			searchButton.setText(R.string.search_bt_again);
			progressBar.setVisibility(View.GONE);
			new Thread() {
				public void run() {
					try {
						synchronized (QPBtSearchQpos.this) {
						cancelDiscovery();
						stopDiscovery();
						}
					} catch (Exception e) {
						HandlerUtil.sendMessage(handler, HANDLER_BT_ERROR,getString(R.string.error_call_dev,":E01"));
					}
				}
			}.start();

			// Cleared straight away without waiting for the worker, so the next tap starts a new
			// scan.
			scanning = false;
		}

	}
	
	private void startScan() {
		// The same service call releaseDevice makes, done here before each new scan.
		AppContext.qposService.l();
		searchButton.setText(R.string.search_bt_stop);
		progressBar.setVisibility(View.VISIBLE);
		scanning = true;
		// The whole setup holds the activity monitor, so it cannot overlap the teardown in
		// stopScan.
		new Thread() {
			public void run() {
				try {
					synchronized (QPBtSearchQpos.this) {
					cancelDiscovery();
					
					bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					// Discovery is still started right away. It does not wait for the user's
					// answer to the enable request, so with Bluetooth off it does not start and
					// the catch reports E00.
					if(!bluetoothAdapter.isEnabled()){
						Intent enableBtIntent = new Intent(
								android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivity(enableBtIntent);
					}
					
					// A receiver from an earlier scan that was not yet unregistered is removed
					// before the field is replaced, so it cannot stay registered with no reference
					// to it.
					if(discoveryReceiver != null){
						unregisterReceiver(discoveryReceiver);
					}
					
					discoveryReceiver = new BroadcastReceiver() {
						@Override
						public void onReceive(Context context, Intent intent) {
							String action = intent.getAction();
							if (BluetoothDevice.ACTION_FOUND.equals(action)) {
								BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
								// The name match is case-sensitive, so "MPOS-01" is listed and
								// "mpos-01" is not, and unnamed devices are skipped.
								if (device != null
										&& device.getName() != null
										&& device.getName().startsWith("MPOS")) {
									foundDevice = new BtDevice(DeviceType.Qpos, ConnectionType.BLUETOOTH);
									foundDevice.address = device.getAddress();//mac
									foundDevice.name = device.getName();//name
									deviceAdapter.addEntry(foundDevice);
								}
							} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
									.equals(action)) {
								// Unregistering inside onReceive is allowed. The null check in
								// stopDiscovery keeps a later stopScan from unregistering again.
								stopDiscovery();
								HandlerUtil.sendEmptyMessage(handler, HANDLER_BT_END_SCAN);
							}
						}
					};
					IntentFilter filter = new IntentFilter( BluetoothDevice.ACTION_FOUND);
					filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
					registerReceiver(discoveryReceiver, filter);
					if (!bluetoothAdapter.startDiscovery()) {
						throw new IllegalStateException("discovery not started");
					}
					}
				} catch(Exception e){
					HandlerUtil.sendMessage(handler, HANDLER_SEARCH_ERROR,getString(R.string.error_call_dev,":E00"));
				}
			}
		}.start();

	}
	
	/**
	 * A failure while starting the connection resets connecting and reports ":E02" through
	 * HANDLER_BT_ERROR.
	 */
	private void connectDevice(final BtDevice device) {
		new Thread() {
			public void run() {
				try {
					connecting = true;
					saveConnectedDevice(device);
				} catch(Exception e){
					connecting = false;
					HandlerUtil.sendMessage(handler, HANDLER_BT_ERROR,getString(R.string.bt_conn_fail) + ":E02");
				}
			}
		}.start();

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Taps are ignored while a connection is in progress, so only one connection attempt runs
		// at a time.
		if (!connecting) {
			connectingDevice = deviceAdapter.getEntry(position);
			AppUtils.showProgress(this);
			// Discovery is cancelled before connecting. The receiver stays registered until
			// stopDiscovery runs.
			cancelDiscovery();
			connecting = true;
			connectDevice(connectingDevice);
		}

	}

	/**
	 * Created while the activity is constructed on the main thread, so every case below runs
	 * there. Worker threads, the receiver and the callbacks all post here through HandlerUtil.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case HANDLER_CONN_ERROR:// 获取POS ID出错
				AppUtils.dismissProgress();
				// A message with no text shows an empty status instead of failing the cast-and-set
				// path on null.
				String err = (String) msg.obj;
				if (err == null) {
					err = "";
				}
				showStatusError(err);
				break;
			case HANDLER_BT_ERROR://蓝牙连接或停止搜索出错
				AppUtils.dismissProgress();
				
				String msgStr = (String) msg.obj;
				if(msgStr == null){
					msgStr = "";
				}
				
				showStatusError(msgStr);
				break;
			// Unlike the other error cases, this one also resets the scan state and the button
			// label.
			case HANDLER_SEARCH_ERROR:// 搜索出错
				AppUtils.dismissProgress();
				scanning = false;
				searchButton.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);
				String conErr = (String) msg.obj;
				if(conErr == null){
					conErr = "";
				}
				
				showStatusError(conErr);
				break;
			case HANDLER_BT_ADD_DEVICE://添加蓝牙设备
				deviceAdapter.addEntry(foundDevice);
				break;
			case HANDLER_BT_END_SCAN://结束搜索
				AppUtils.dismissProgress();
				scanning = false;
				searchButton.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);
				// The message appears only if no matching device has been recorded. A single match
				// during the scan keeps the list on screen.
				if(foundDevice == null){
					showStatusError("未发现设备，请检查是否打开POS或POS电量是否充足");
				}
				break;
			case HANDLER_CONN_ESTABLISHED://设备已连接
				finishWithResult();
				break;
			case HANDLER_CONN_SUCC://成功连接
				AppUtils.dismissProgress();
				AppUtils.showToast(QPBtSearchQpos.this, getString(R.string.search_conn_succ));
				AppContext.setDeviceType(QPBtSearchQpos.this, DeviceType.Qpos);
				finish();
				break;
			}
		}
	};
	
	/**
	 * Example: REQUEST_CODE 203 gives 3, which matches a case and returns at once. The default of
	 * 0 gives -200, and 904830 also falls outside 0 to 5, so both of those request the POS ID.
	 */
	private void finishWithResult(){
		//判断tag
		switch(requestCode - 200){
		
		// 请求码200~205：保存设备后直接返回
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			// Saves the device and records the Qpos type before finishing with RESULT_OK.
			AppContext.saveDevice(false, connectingDevice,this);
			setResult(RESULT_OK);
			connecting = false;
			AppContext.setDeviceType(this, DeviceType.Qpos);
			finish();
 	        break;

			default:
				//获取POS ID
 				new Thread() {
					public void run() {
						try {
							requestQposId();
						}catch(final Exception e){
							connecting = false;
							HandlerUtil.sendMessage(handler, HANDLER_CONN_ERROR,getString(R.string.error_call_dev,":E04"));
						}
					}
 	            }.start();
		}
	}
	
	private void requestQposId(){
		// Set before the request so that callback a(Hashtable) sees QPOS_STEP_GET_QPOSID when the
		// answer arrives.
		currentStep = QposStep.QPOS_STEP_GET_QPOSID;
		AppContext.qposService.o();
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because Android rejects window features requested after
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_bt_conn);
		
		TextView title = (TextView) findViewById(R.id.title_serach_bt);
		statusText = (TextView) findViewById(R.id.to_link_bt);
		deviceListView = (ListView) findViewById(R.id.choose_blue_listview);
		progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
		searchButton = (Button) findViewById(R.id.choose_blue_start);
		waitingImage = (ImageView) findViewById(R.id.waiting_link_bt);
		
		requestCode = this.getIntent().getIntExtra("REQUEST_CODE", 0);
		
		connectingDevice = AppContext.getSavedDevice(this, DeviceType.Qpos,ConnectionType.BLUETOOTH);
		
		//设置监听
	    AppContext.qposService.a(qposListener);
	    
		// With a saved device the search UI is skipped and the connection starts at once.
		// deviceAdapter and the list click listener exist only in the else branch.
		if(connectingDevice != null){
			title.setText(R.string.search_conn_ing);
			statusText.setVisibility(View.VISIBLE);
			statusText.setText(connectingDevice.name);
			waitingImage.setVisibility(View.VISIBLE);
			deviceListView.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			searchButton.setVisibility(View.GONE);
			
			connectDevice(connectingDevice);
		}else {
			title.setText(R.string.search_and_conn);
			
			waitingImage.setVisibility(View.GONE);
			deviceListView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			searchButton.setVisibility(View.VISIBLE);
			
			deviceAdapter = new SearchListAdapter(this);
			deviceListView.setAdapter(deviceAdapter);
			deviceListView.setOnItemClickListener(this);
			searchButton.setOnClickListener(this);
		}

	}

	@Override
	protected void onDestroy() {
		handler = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Stops any scan and, if a connection was under way, releases the device. Only 904830 sets
		// result 904831, and it does so with no intent, before finishing.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			stopScan();//返回时，停止扫描
			if(connecting){
				releaseDevice();//返回时，释放设备
			}
			
			if(requestCode == 904830){
				Intent resultIntent = null;
				setResult(904831,resultIntent);
			}
			
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	protected void onPause() {
		// Dismisses the progress dialog whenever the screen pauses, including when the app leaves
		// for QPInitializationQpos.
		AppUtils.dismissProgress();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Registers the listener again each time the screen resumes, in addition to the call in
		// onCreate.
		AppContext.qposService.a(qposListener);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Assumes the waiting image's background is an AnimationDrawable. The animation starts and
		// stops with window focus even when the image is hidden.
		AnimationDrawable waitingAnima = (AnimationDrawable) waitingImage.getBackground();
		if (hasFocus) {
			waitingAnima.start();
		} else {
			waitingAnima.stop();
		}
		super.onWindowFocusChanged(hasFocus);
	}

}
