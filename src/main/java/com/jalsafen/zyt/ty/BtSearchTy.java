/*
 * Connects to a Bluetooth card reader whose name starts with "TY", either by reopening a saved
 * device at once or by scanning and letting the user pick one from a list. Library calls on tyMpos
 * run on worker threads and report back by posting message codes to handler, which updates the
 * views on the main thread and drives the next step. A successful open (code 300) leads to
 * continueInit, which either finishes right away or reads the device serial through fetchUserData,
 * depending on requestCode. The scanning and connecting flags are shared by the click handlers,
 * the back key and the worker callbacks.
 */
package com.jalsafen.zyt.ty;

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

import com.lefu8.jtf.R;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.adptr.lists.SearchListAdapter;
import com.jalsafen.zyt.common.device.BtDevice;
import com.jalsafen.zyt.common.device.ConnectionType;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.whty.lfmposlib.listener.CloseDeviceListener;
import com.whty.lfmposlib.listener.DeviceSearchListener;
import com.whty.lfmposlib.listener.GetUserDataListener;
import com.whty.lfmposlib.listener.OpenDeviceListener;
import com.whty.lfmposlib.util.DeviceInfo;

/**
 * 搜索并建立TY刷卡头的蓝牙连接
 */
public class BtSearchTy extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

    /** 是否正在搜索 */
    private boolean scanning = false;

    /** 是否正在连接 */
    private boolean connecting = false;

    /** 界面显示列表 */
    private ListView listView;

    /** listView Adapter */
    private SearchListAdapter adapter;

    /**
     * Read from the "REQUEST_CODE" extra in onCreate, defaulting to 0; it decides how
     * continueInit, fetchUserData and the back key end the activity.
     */
    private int requestCode;

    /** 当前已选择或已连接的设备 */
    private BtDevice currentDevice;

    /**
     * These views are switched between the list layout, the status layout and the error layout;
     * statusIcon's background must be an AnimationDrawable because onWindowFocusChanged casts it.
     */
    private ProgressBar progressBar;
    private Button button;
    private ImageView statusIcon;
    private TextView statusText;

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.app.Activity#onWindowFocusChanged(boolean)
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // 启动动画效果
        AnimationDrawable animation = (AnimationDrawable) this.statusIcon.getBackground();
        // The animation runs only while the window has focus, so it stops when a dialog or another
        // screen covers it.
        if (hasFocus) {
            animation.start();
        } else {
            animation.stop();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Hides the list, progress bar, button and icon so that only the message remains on screen.
     */
    private void showError(String msg) {
        this.statusText.setVisibility(View.VISIBLE);
        this.statusText.setTextColor(getResources().getColor(R.color.orange));
        this.statusText.setText(msg);

        this.listView.setVisibility(View.GONE);
        this.progressBar.setVisibility(View.GONE);
        this.button.setVisibility(View.GONE);
        this.statusIcon.setVisibility(View.GONE);
    }

    /**
     * 停止搜索蓝牙设备
     */
    private void stopSearch() {
        // The guard lets onItemClick and the back key call this even when no scan is running; the
        // flag is cleared at once on the calling thread rather than after the worker's stop call
        // finishes.
        if (this.scanning) {
            this.button.setText(R.string.search_bt_again);
            this.progressBar.setVisibility(View.GONE);

            new Thread() {
                @Override
                public void run() {
                    try {
                        AppContext.tyMpos.TYMposStopSearchDev();
                    } catch (Exception e) {
                        // A failure here is posted as -300, so it shows the same error screen as a
                        // failed connection.
                        HandlerUtil.sendMessage(handler, -300, getString(R.string.error_call_dev, ":E01"));
                    }
                }
            }.start();
            this.scanning = false;
        }
    }

    private void connectDevice(BtDevice dev) {
        // The identifier is the address that came either from discovery or from the saved device.
        final DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setIdentifier(dev.address);
        deviceInfo.setName(dev.name);

        // The flag is set before the worker thread starts. Every failure path and every completed
        // user-data path clear it again.
        connecting = true;
        new Thread() {
            @Override
            public void run() {
                try {
                    openDevice(deviceInfo);
                } catch (Exception e) {
                    // This catch only sees exceptions thrown while the open call is being made;
                    // failures reported later arrive through the listener's onError.
                    connecting = false;
                    HandlerUtil.sendMessage(handler, -300, getString(R.string.bt_conn_fail) + ":E02");
                }
            }
        }.start();
    }

    private void openDevice(DeviceInfo deviceinfo) {
        AppContext.tyMpos.TYMposOpenDevice(deviceinfo, new OpenDeviceListener() {
            @Override
            public void openSucc() {
                // The handler reacts to 300 by running continueInit on the main thread.
                HandlerUtil.sendEmptyMessage(handler, 300);
            }

            @Override
            public void onError(int errorCode, String message) {
                connecting = false;
                HandlerUtil.sendMessage(handler, -300, getString(R.string.bt_conn_fail) + ":E03");
            }
        });
    }

    private void fetchUserData() {
        // On success the serial is saved; for request codes 904830 and 90483 it is also returned
        // in the intent with result 906666, and for other codes it is compared with the stored
        // serial first.
        AppContext.tyMpos.TYMposGetUserData(1, new GetUserDataListener() {
            @Override
            public void onGetUserDataSucc(final String sn) {
                boolean toConfirm = true;

                if (requestCode == 904830 || requestCode == 90483) {
                    // 只用于更新sn，因此就更新完算数
                    AppContext.saveSn(BtSearchTy.this, sn);

                    // 将当前连接成功的设备加入到最近使用过的设备列表中
                    AppContext.saveRecentDevice(false, currentDevice, BtSearchTy.this);

                    Intent data = getIntent();
                    data.putExtra("sn", sn);

                    setResult(906666, data);
                    connecting = false;
                    finish();
                } else {
                    // Confirmation is skipped only if the stored serial is non-empty, equals the
                    // one just read and the app is activated; for example stored "A1", read "A1",
                    // activated gives message 400, while any mismatch opens InitializationTy.
                    if (!"".equals(AppContext.getSn())
                            && AppContext.getSn().equals(sn)
                            && AppContext.isActivated()) {
                        toConfirm = false;
                    }

                    // The serial is saved only after the comparison, so the check above sees the
                    // previous value.
                    AppContext.saveSn(BtSearchTy.this, sn);

                    // 将当前连接成功的设备加入到最近使用过的设备列表中
                    AppContext.saveRecentDevice(false, currentDevice, BtSearchTy.this);

                    if (toConfirm) {
                        connecting = false;
                        AppUtils.hideLoading();

                        // 激活交易
                        startActivity(new Intent(BtSearchTy.this, InitializationTy.class));
                        finish();
                    } else {
                        // Code 400 makes the handler show the success toast, record DeviceType.TY
                        // and finish.
                        HandlerUtil.sendEmptyMessage(handler, 400);
                        connecting = false;
                    }
                }

            }

            @Override
            public void onError(int errorCode, String message) {
                // Code -400 hides the loading indicator and shows this text on the error screen.
                HandlerUtil.sendMessage(handler, -400,
                        getString(R.string.error_call_dev, ":E05#") + errorCode);
                connecting = false;
            }
        }, 6000);
    }

    /**
     * Both listener methods are empty, so the result of closing is ignored; the back key calls
     * this only while a connection attempt is running.
     */
    private void closeDevice() {
        new Thread() {
            @Override
            public void run() {
                AppContext.tyMpos.TYMposCloseDevice(new CloseDeviceListener() {
                    @Override
                    public void closeSucc() {
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                    }
                });
            }
        }.start();
    }

    /**
     * 连接初始化
     */
    private void continueInit() {
        // Request codes 200 to 205 map to cases 0 to 5: for example 203 gives 3, so the device is
        // saved, RESULT_OK is set and the activity finishes without reading the serial. Any other
        // code, including the default 0, reads the serial on a new thread.
        switch (requestCode - 200) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
            AppContext.saveRecentDevice(false, this.currentDevice, this);
            setResult(RESULT_OK);
            connecting = false;
            AppContext.saveDeviceType(BtSearchTy.this, DeviceType.TY);
            finish();
            break;
        default:
            new Thread() {
                @Override
                public void run() {
                    try {
                        fetchUserData();
                    } catch (Exception e) {
                        connecting = false;
                        HandlerUtil.sendMessage(handler, -400,
                                getString(R.string.error_call_dev, ":E04"));
                    }
                }
            }.start();

            break;
        }
    }

    /**
     * The handler is created together with the activity on the main thread, so handleMessage can
     * touch the views; in its codes, negative values are failures.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 400:
                AppUtils.hideLoading();
                AppUtils.showToast(BtSearchTy.this, getString(R.string.search_conn_succ));
                AppContext.saveDeviceType(BtSearchTy.this, DeviceType.TY);
                finish();
                break;

            case 300: // 连接成功
                continueInit();
                break;

            case -400:
                AppUtils.hideLoading();
                showError(msg.obj == null ? "" : msg.obj.toString());
                break;

            case -300: // 连接失败
                AppUtils.hideLoading();
                showError(msg.obj == null ? "" : msg.obj.toString());
                break;

            // The scan ended normally, so the button goes back to offering a new search.
            case 200: // 搜索结束
                AppUtils.hideLoading();
                scanning = false;
                button.setText(R.string.search_bt_again);
                progressBar.setVisibility(View.GONE);
                break;

            case 100: // 每发现一个设备
                // This adds the device that discoverOneDevice passed in obj.
                adapter.addEntry((BtDevice) msg.obj);
                break;

            // Same reset as code 200, followed by the error screen.
            case -100: // 搜索异常
                AppUtils.hideLoading();
                scanning = false;
                button.setText(R.string.search_bt_again);
                progressBar.setVisibility(View.GONE);
                showError(msg.obj == null ? "" : msg.obj.toString());
                break;
            }
        };
    };

    /**
     * scanning is set before the worker starts, so a second click on the button stops the scan
     * instead of starting another one.
     */
    private void startSearch() {
        this.button.setText(R.string.search_bt_stop);
        this.progressBar.setVisibility(View.VISIBLE);
        this.scanning = true;

        new Thread() {
            @Override
            public void run() {
                try {
                    AppContext.tyMpos.TYMposStartSearchDev(new DeviceSearchListener() {
                        @Override
                        public void discoverOneDevice(DeviceInfo deviceInfo) {
                            // 检查设备获取的是否是TY的刷卡头
                            if (deviceInfo == null || deviceInfo.getName() == null
                                    || !deviceInfo.getName().startsWith("TY")) {
                                // Null results and devices with no name or a name not starting
                                // with "TY" are dropped, so only such readers reach the list.
                                return;
                            }

                            BtDevice dev = new BtDevice(DeviceType.TY, ConnectionType.BLUETOOTH);
                            dev.address = deviceInfo.getIdentifier();
                            dev.name = deviceInfo.getName();

                            // The field is read once into a local, so the null check and the send
                            // use the same reference even if onDestroy clears the field in
                            // between.
                            Handler h = handler;
                            if (h != null) {
                                h.sendMessage(h.obtainMessage(100, dev));
                            }
                        }

                        @Override
                        public void discoverComplete() {
                            // Code 200 resets the scan controls once the search completes.
                            HandlerUtil.sendEmptyMessage(handler, 200);
                        }
                    }, false, true, 6000L);
                } catch (Exception e) {
                    HandlerUtil.sendMessage(handler, -100, getString(R.string.error_call_dev, ":E00"));
                }
            }
        }.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.choose_blue_start:
            // The same button starts a scan or stops the running one, depending on scanning.
            if (!this.scanning) {
                startSearch();
            } else {
                stopSearch();
            }

            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps are ignored while a connection attempt is running, so only one open is in progress
        // at a time.
        if (this.connecting) {
            return;
        }

        this.currentDevice = adapter.getEntry(position);

        AppUtils.showLoading(this);
        // The scan is stopped before the open begins.
        stopSearch();

        connectDevice(this.currentDevice);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            stopSearch();
            // The device is closed only if an open may still be in progress.
            if (this.connecting) {
                closeDevice();
            }

            // Only this request code sets result 906666, with no data; other codes finish with
            // whatever result was already set.
            if (this.requestCode == 904830) {
                setResult(906666, null);
            }

            finish();

            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_bt_conn);

        TextView t = (TextView) findViewById(R.id.title_serach_bt);

        this.statusText = (TextView) findViewById(R.id.to_link_bt);
        this.listView = (ListView) findViewById(R.id.choose_blue_listview);
        this.progressBar = (ProgressBar) findViewById(R.id.choose_blue_progress_bar);
        this.button = (Button) findViewById(R.id.choose_blue_start);
        this.statusIcon = (ImageView) findViewById(R.id.waiting_link_bt);

        Intent intent = getIntent();
        requestCode = intent.getIntExtra("REQUEST_CODE", 0);

        // 判断当前是否有已保存的设备
        currentDevice = AppContext.getSavedDevice(this, DeviceType.TY, ConnectionType.BLUETOOTH);
        // With a saved device the scan is skipped and the connection starts at once; the adapter
        // and click listeners are not set up in this branch.
        if (currentDevice != null) {
            // 已有保存的设备，直接重连
            t.setText(R.string.search_conn_ing);
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(currentDevice.name);
            statusIcon.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            button.setVisibility(View.GONE);
            connectDevice(currentDevice);
        } else {
            t.setText(R.string.search_and_conn);
            statusIcon.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            button.setVisibility(View.VISIBLE);

            adapter = new SearchListAdapter(this);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            button.setOnClickListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the field lets callbacks that arrive after destruction see null when they check
        // it before sending.
        handler = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Hides any loading indicator when the activity leaves the foreground, including one left
        // by an unfinished connection.
        AppUtils.hideLoading();
        super.onPause();
    }
}
