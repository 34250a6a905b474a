/*
 * Lets the user connect a card terminal over Bluetooth: the screen either reconnects a previously
 * bound device straight away or lists found devices whose names start with "M35" or "LD18" and
 * connects to the one tapped. The search, open, serial-number and close calls all go to
 * AppContext.deviceController on background threads, and their callbacks post integer codes to the
 * handler, which updates the UI on the main thread. A successful open leads to completeConnection,
 * which either finishes at once or reads the device serial to decide between finishing and
 * launching InitializationLandi. The isSearching and isConnecting flags are shared by the UI and
 * the worker threads and gate repeated clicks.
 */
package com.jalsafen.zyt.ui.landi;

import android.app.Activity;
import android.content.Intent;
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

import com.landicorp.robert.comm.api.DeviceInfo;
import com.landicorp.robert.comm.api.d;
import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.common.device.BtDevice;
import com.jalsafen.zyt.common.device.ConnectionType;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.adptr.lists.SearchListAdapter;

public class BtSearchLandi extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private ListView deviceListView;
	private ProgressBar progressBar;
	private Button startButton;
    private TextView statusText;
    private ImageView waitingImage;
	
	/**
	 * Overwritten by each matching device the search reports, so it ends up holding the last one
	 * found; the end-of-search message uses it only to tell whether anything was found.
	 */
	private BtDevice selectedDevice;//搜索到的设备
	/**
	 * The device being connected: either the bound device loaded in onCreate or the list entry
	 * tapped. completeConnection and requestSerialNumber save it as the bound device.
	 */
	private BtDevice currentDevice;
    private SearchListAdapter deviceAdapter;
    
	/**
	 * Read from the launching Intent with a default of 0. It picks the path after a successful
	 * open and the result code set on exit.
	 */
	private int requestCode;
	
	private boolean isSearching = false;
	private boolean isConnecting = false;
	
	/**
	 * Worker threads and device callbacks never touch views; they post one of these codes here so
	 * that all UI changes run on the main thread.
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	String msgStr;
			switch (msg.what) {
			case 300: //打开设备成功
				completeConnection();
				break;
			// Posted by requestSerialNumber when the serial matches the stored one and the device
			// is already initialized, so no new initialization is needed.
			case 400: //获取SN成功
				AppUtils.dismissProgressDialog();
			    AppUtils.showToast(BtSearchLandi.this, getString(R.string.search_conn_succ));
				AppContext.saveConnectedDeviceType(BtSearchLandi.this,DeviceType.M35);
			    BtSearchLandi.this.finish();// 返回主界面
			    break;
			case -100: //搜索出错
				msgStr = msg.obj == null ? "" : (String) msg.obj;
		    	AppUtils.dismissProgressDialog();
				isSearching = false;
				startButton.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);
				showError(msgStr);
				break;
			// Failures in the open, stop or serial steps only replace the screen with the error
			// text; they do not reset the search button.
			case -400:
			case -300:
		    	AppUtils.dismissProgressDialog();
		    	msgStr = msg.obj == null ? "" : (String)msg.obj;
		    	showError(msgStr);
		    	break;
			case 100: //发现设备
				deviceAdapter.addEntry((BtDevice) msg.obj);
				break;
			// If no device passed the name filter, selectedDevice is still null and the no-device
			// message is shown in place of the empty list.
			case 200: //搜索结束
		    	AppUtils.dismissProgressDialog();
				isSearching = false;
				startButton.setText(R.string.search_bt_again);
				progressBar.setVisibility(View.GONE);
				if(selectedDevice == null){
					String msgStr2 = "未发现设备，请检查是否打开POS或POS电量是否充足";
					showError(msgStr2);
				}
				break;
			}
		}
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_bt_conn);
        TextView title = (TextView) findViewById(R.id.title_serach_bt);
        statusText = (TextView) findViewById(R.id.to_link_bt);
        deviceListView = (ListView) findViewById(R.id.choose_blue_listview);
        progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
        startButton = (Button) findViewById(R.id.choose_blue_start);
        waitingImage = (ImageView) findViewById(R.id.waiting_link_bt);
        
        //读取是哪个点击事件调用了此界面
		requestCode = getIntent().getIntExtra("REQUEST_CODE", 0);
		
		//判断是否已有设备绑定过
		currentDevice = AppContext.getBoundDevice(this, DeviceType.M35, ConnectionType.BLUETOOTH);
		
        // With a bound device the list and button stay hidden and the connection starts at once,
        // so the adapter and click listeners are never set up on this path.
        if(currentDevice != null){//已有已绑定设备
        	title.setText(R.string.search_conn_ing);
        	statusText.setVisibility(View.VISIBLE);
        	statusText.setText(currentDevice.name);
        	waitingImage.setVisibility(View.VISIBLE);
        	deviceListView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            startButton.setVisibility(View.GONE);
            connectDevice(currentDevice);
        }
        else{//没有已绑定设备
        	title.setText(R.string.search_and_conn);
        	waitingImage.setVisibility(View.GONE);
        	deviceListView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            startButton.setVisibility(View.VISIBLE);
            deviceAdapter = new SearchListAdapter(this);
            deviceListView.setAdapter(deviceAdapter);
            deviceListView.setOnItemClickListener(this);
            startButton.setOnClickListener(this);
        }
    }

	@Override
	protected void onDestroy() {
		// Callbacks still running after the activity is gone read this null field; the search
		// callback copies it and checks for null before posting.
		handler = null;
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Ignores further taps while a connection is under way, so one device is not opened twice.
		if(!isConnecting){
			currentDevice = deviceAdapter.getEntry(position);
	    	AppLogger.info("index"+position+",click device:" + currentDevice.name + ",mac:" + currentDevice.address);
	    	AppUtils.showProgressDialog(this);
	    	isConnecting = true;
	    	// Any running search is stopped before the connection attempt starts.
	    	stopSearch();
	    	connectDevice(currentDevice);
		}
	}
	
	@Override
	public void onClick(View v) {
	    switch (v.getId()) {
	    case R.id.choose_blue_start:
	    	// The same button toggles between starting and stopping a search, going by
	    	// isSearching.
	    	if(!isSearching)
	    		startSearch();
	    	else
	    		stopSearch();
	        break;
	    }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    switch (keyCode) {
	    case KeyEvent.KEYCODE_BACK:
	    	stopSearch();
	    	if(isConnecting)
	    		closeDevice();
	    	// Only request code 904830 gets result 904831 on back; other callers get whatever
	    	// result was set before.
	    	if(requestCode == 904830){
				AppLogger.info("InitializationLandi---->BtSearch,BACK");
				this.setResult(904831, null);
			}
	    	this.finish();
	        return true;
	    default:
	        return super.onKeyDown(keyCode, event);
	    }
	}
	
	@Override
    protected void onPause() {
        // Stops a progress dialog from outliving the visible screen.
        AppUtils.dismissProgressDialog();
        super.onPause();
    }
	
	/**
	 * 设置蓝牙等待图片动画执行与否
	 */
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
        AnimationDrawable aDrawable = (AnimationDrawable) waitingImage.getBackground();
        if (hasFocus) {
            aDrawable.start();
        } else {
            aDrawable.stop();
        }
        super.onWindowFocusChanged(hasFocus);
    }
	
	/**
	 * 开始搜索蓝牙设备
	 */
	private void startSearch() {
    	startButton.setText(R.string.search_bt_stop);
    	progressBar.setVisibility(View.VISIBLE);
    	isSearching = true;
    	new Thread() {
            @Override
            public void run() {
                try {
                	// Of the two callbacks, the no-argument one reports the end with code 200. The
                	// DeviceInfo one receives each device found and filters it by name.
                	AppContext.deviceController.a(new d.c() {
    		        	@Override
    					public void a() {
    		        		HandlerUtil.sendMessage(handler, 200);
    		        	}
    		        	@Override
    					public void a(DeviceInfo info) {//info为蓝牙模块 的信息
    		        		if(info == null || info.a() == null)
    		        			return;
    		        		AppLogger.info(info.a());
    		        		// Both prefixes are saved with model flag "1", and an LD18 name then
    		        		// overwrites it with "0". For example, "LD18A" is saved as "1" and
    		        		// then as "0".
    		        		if(info.a().startsWith("M35") || info.a().startsWith("LD18")){
    		        			AppContext.saveDeviceModelFlag(BtSearchLandi.this,"1");
    		        			BtDevice device = new BtDevice(DeviceType.M35, ConnectionType.BLUETOOTH);
    		        			if(info.a().startsWith("LD18")){
    		        				AppContext.saveDeviceModelFlag(BtSearchLandi.this,"0");
    		        			}
    		        			device.address = info.b();
    		        			device.name = info.a();
    		        			selectedDevice = device;
    		        			// A local copy is taken so the null check and the send use the
    		        			// same reference, even if onDestroy clears the field between them.
    		        			Handler h = handler;
    		        			if(h != null)
    		        				h.obtainMessage(100, device).sendToTarget();
    		        		}
    		        	}
    		        },false,true,6000L);
                } 
                catch (Exception e) {
                	AppLogger.error("searchDevice,error:",e);
                	HandlerUtil.sendMessage(handler, -100,getString(R.string.error_call_dev,"请尝试重新启动POS:E00"));
                }
            }
        }.start();
    }
 
	/**
	 * 停止搜索蓝牙设备
	 */
	private void stopSearch() {
		// Does nothing unless a search is running. The button and flag are reset at once on the UI
		// thread; the stop call itself runs on a worker thread.
		if(isSearching){
			AppLogger.info("停止搜索..");
			startButton.setText(R.string.search_bt_again);
	    	progressBar.setVisibility(View.GONE);
	    	new Thread() {
	            @Override
	            public void run() {
	                try {
	                	AppContext.deviceController.a();//停止搜索蓝牙设备
	                } 
	                catch (Exception e) {
	                	AppLogger.error("stopDev ,err:", e);
	                	HandlerUtil.sendMessage(handler, -300, getString(R.string.error_call_dev,":E01"));
	                }
	            }
	        }.start();
			isSearching = false;
			AppLogger.info("停止搜索888");
		}
	}
	
	/**
	 * 连接设备
	 * @param currentDevice 选中的设备对象
	 */
    private void connectDevice(final BtDevice currentDevice) {
    	// The chosen device's address and name go into a new DeviceInfo that openDevice hands to
    	// the controller.
    	final DeviceInfo info = new DeviceInfo();
		info.a(d.b_2.BLUETOOTH);
		info.b(currentDevice.address);
		info.a(currentDevice.name);
    	new Thread() {
            @Override
            public void run() {
                try {
                	// Set again on the worker thread so the bound-device path in onCreate, which
                	// skips onItemClick, is also marked as connecting.
                	isConnecting = true;
                	openDevice(info);
                } 
                catch (Exception e) {
                	isConnecting = false;
                	AppLogger.error("openDev ,err:", e);
                	HandlerUtil.sendMessage(handler, -300, getString(R.string.bt_conn_fail)+":E02");
                }
            }
        }.start();
    }
	
	/**
	 * 打开指定蓝牙设备
	 * @param info 蓝牙设备对象
	 */
    private void openDevice(DeviceInfo info) {
    	AppLogger.info("open device..." + info.a());
    	// The callback's no-argument success method posts 300 to continue in completeConnection on
    	// the main thread. Its failure method clears isConnecting and posts -300 with an error
    	// text.
    	AppContext.deviceController.a(info, new com.landicorp.b.a.e.bt() {
			@Override
			public void a() {//连接成功
				AppLogger.info("open device success");
				//此方法不属于主线程，要通过handler与主线程通信
				HandlerUtil.sendMessage(handler, 300);
			}
			@Override
			public void b() {//连接失败
				isConnecting = false;
				AppLogger.info("open device failed");
				HandlerUtil.sendMessage(handler, -300,getString(R.string.bt_conn_fail)+"请检查机具是否打开或机具电量是否充足:E03");
			}
		});
    }
    
    /**
     * 发现并成功连接
     */
    private void completeConnection(){
    	// Request codes 200 to 205 are offset to 0 to 5 and finish with RESULT_OK after saving the
    	// device. Any other code, such as the default 0 (giving -200), goes on to the serial
    	// check. For example, 203 gives 3 and finishes, while 904830 falls to the default path.
    	switch (requestCode - 200) {//判断是哪个功能调用的
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5: //不需要再次初始化设备可以进行Action
				 AppContext.saveBoundDevice(false,currentDevice, BtSearchLandi.this);
				 BtSearchLandi.this.setResult(RESULT_OK);
				 AppLogger.info("InitializationLandi---->JUST_RECONN_DEV..success");
				 isConnecting = false;
				 AppContext.saveConnectedDeviceType(this,DeviceType.M35);
				 BtSearchLandi.this.finish();
				 return;
			default:
				 // The serial request runs off the main thread, because completeConnection is
				 // called from the handler.
				 new Thread(){
				    @Override
					public void run() {
						try {
							requestSerialNumber();//获取机具SN号检验
						} catch (Exception e) {	
							isConnecting = false;
							HandlerUtil.sendMessage(handler, -400,BtSearchLandi.this.getString(R.string.error_call_dev,":E04"));
						}
						}
				 }.start();
				 break;
    	}
    }
    
    /**
	 * 申请机具序列号
	 */
	private void requestSerialNumber(){
		AppContext.deviceController.a(0x01, new com.landicorp.b.a.e.bh() {
		    @Override
		    public void a(int errCode, String errMsg) {
		    	AppLogger.info("get sn ,errCode:" + errCode + ",:errDesc" + errMsg);
		    	String content = BtSearchLandi.this.getString(R.string.error_call_dev,":E05#")+ errCode;
		    	HandlerUtil.sendMessage(handler, -400, content);
				isConnecting = false;
		    }

		    @Override
		    public void a(String deviceSerial) {
		    	boolean isFirstInit = true;//是否首次初始化
		    	AppLogger.info("get the sn succ:" + deviceSerial);
		    	// For these two request codes the serial is returned to the caller in the "sn"
		    	// extra with result 904831, and no initialization check is made.
		    	if (requestCode==904830 || requestCode==90483) {
		    		AppContext.saveDeviceSn(BtSearchLandi.this, deviceSerial);
		    		AppContext.saveBoundDevice(false,currentDevice,BtSearchLandi.this);
		    		Intent intent=getIntent();
		    		intent.putExtra("sn", deviceSerial);
		    		setResult(904831, intent);
		    		AppLogger.info("InitializationLandi---->BtSearch..");
		    		isConnecting = false;
		    		BtSearchLandi.this.finish();
				} else {
					// Initialization is skipped only when the stored serial is non-empty, equals
					// the new one and the device is marked initialized. For example, a stored "S1"
					// with a new "S1" posts 400, while a different serial launches
					// InitializationLandi.
					if(!"".equals(AppContext.getDeviceSn()) && AppContext.getDeviceSn().equals(deviceSerial)){//当前初始化sn与储存sn相等
						if(AppContext.isDeviceInitialized())
							isFirstInit = false;
					}
					// The new serial and the bound device are saved before branching, so both
					// paths keep them.
					AppContext.saveDeviceSn(BtSearchLandi.this, deviceSerial);//保存sn号
					//保存绑定信息
					AppContext.saveBoundDevice(false,currentDevice,BtSearchLandi.this);
					if(isFirstInit){
						isConnecting = false;
						AppUtils.dismissProgressDialog();
						startActivity(new Intent(BtSearchLandi.this,InitializationLandi.class));
						BtSearchLandi.this.finish();
					}else{
						HandlerUtil.sendMessage(handler, 400);
						isConnecting = false;
					}
				}
			}
		}, 6000);
	}
    /**
     * 关闭设备
     */
    private void closeDevice(){
    	new Thread() {
        	@Override
            public void run() {
        		// The callback passed here only logs; nothing waits for it, and the activity
        		// finishes right after starting this thread.
        		AppContext.deviceController.a(new com.landicorp.b.a.e.u(){
					@Override
					public void a() {
						AppLogger.info("close the M35 bluetooth --");
					}
        		});
        	}
        }.start();
    }
    /**
     * Hides the list, progress bar, button and waiting image, leaving only the orange message.
     * After any error, back is the only way out of the screen.
     */
    private void showError(String msg){
    	statusText.setVisibility(View.VISIBLE);
		statusText.setTextColor(getResources().getColor(R.color.orange));
		statusText.setText(msg);
		deviceListView.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		startButton.setVisibility(View.GONE);
		waitingImage.setVisibility(View.GONE);
    }
}
