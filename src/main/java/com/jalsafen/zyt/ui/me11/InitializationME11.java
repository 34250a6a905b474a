/*
 * Runs the one-time setup of an ME11 card reader: it fetches terminal parameters from the server,
 * loads keys into the device, signs in with an ISO 8583 message, and stores the new batch and
 * trace numbers back on the device. Each network or device step runs on a worker thread or in a
 * device callback. Each step reports its outcome by posting a numbered message to uiHandler, whose
 * switch starts the next step on success or shows a result screen on failure. Codes 1 and 2
 * advance the chain, 100 marks success, negative codes report failures, and -3 restarts from the
 * parameter request in loginMode "0". Steps pass data through fields and through
 * AppContext.batchNo and traceNo, and the active flag stops the chain once a result is shown or
 * the user leaves.
 */
package com.jalsafen.zyt.ui.me11;

import android.app.Activity;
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
import com.newland.controller.Listener.DisperseTMKListener;
import com.newland.controller.Listener.DisperseWKeyListener;
import com.newland.controller.Listener.FetchUserDataListener;
import com.newland.controller.Listener.SaveUserDataListener;
import com.newland.mtype.util.ISOUtils;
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
import com.jalsafen.zyt.util.constant.ErrorCategory;

public class InitializationME11 extends Activity {

    /**
     * Hex-encoded PIN and MAC working keys. They are the first and second halves of the switching
     * data in a successful sign-in response, and loadWorkingKey decodes them to bytes.
     */
    private String pinKey;
    private String macKey;
    /**
     * Batch number returned by sign-in. updateBatchSerial compares it with the batch read from the
     * device to decide whether the trace number restarts.
     */
    private String batchNo;
    /**
     * Hex master key value from a successful parameter update, decoded to bytes by
     * downloadMasterKey.
     */
    private String tmkCipher;

    /**
     * Set by each failure case handled in uiHandler.
     */
    private boolean errorOccurred = false;
    private Button backButton;
    private TextView initialingLabel;
    /**
     * Counts parameter-request attempts. It starts at 1, so the -3 case allows two retries (at
     * values 2 and 3) and gives up when the count reaches 4.
     */
    private int retryCount = 1;
    /**
     * Once this is cleared, the handler drops further messages and the device callbacks stop
     * starting new steps.
     */
    private boolean active = true;
    /**
     * "1" when connectAndLogin requests parameters because none are stored, and "0" for a retry.
     * proceedAfterLogin uses it to choose between reading batch data directly and downloading the
     * master key first.
     */
    private String loginMode = "0";

    private Handler uiHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // Messages from worker threads that arrive after the flow has ended are ignored,
                // so a second result cannot replace the one already shown.
                if (!active) {
                    return;
                }
                switch (msg.what) {
                    // The parameter update succeeded: record that parameters exist and continue on
                    // a worker thread.
                    case 1: {
                        AppContext.setParamsUpdated(InitializationME11.this, true);
                        proceedAfterLogin();
                    }
                    break;
                    // Sign-in returned working keys, so they are loaded into the device off the
                    // main thread.
                    case 2: {
                        loadWorkingKeyAsync();
                    }
                    break;
                    // Batch and trace numbers were saved on the device, which is the last step.
                    // The activity persists the initialized state and device type, returns result
                    // code 1604 to the caller, and closes through showResult.
                    case 100: {
                        AppContext.initialized = true;
                        AppContext.setInitialized(InitializationME11.this, true);
                        AppContext.setDeviceType(InitializationME11.this, DeviceType.ME11);
                        setResult(1604);
                        active = false;
                        showResult(true, getString(R.string.init_success));
                    }
                    break;
                    // The parameter request or master key download failed. Both flags are reset so
                    // the next start requests parameters again, since connectAndLogin checks
                    // isParamsUpdated. The device is still saved as an ME11 Bluetooth device.
                    case -1: {
                        String err = (String) msg.obj;
                        errorOccurred = true;
                        AppContext.setParamsUpdated(InitializationME11.this, false);
                        AppContext.setInitialized(InitializationME11.this, false);
                        active = false;
                        AppContext.saveDevice(true, new BtDevice(DeviceType.ME11, ConnectionType.BLUETOOTH), InitializationME11.this);
                        showResult(false, getString(R.string.params_update_failed, err));
                    }
                    break;
                    // Device-level failure: no device, a batch read or save error, or an exception
                    // in a worker thread.
                    case -100: {
                        String err = (String) msg.obj;
                        errorOccurred = true;
                        AppContext.setInitialized(InitializationME11.this, false);
                        active = false;
                        showResult(false, getString(R.string.init_failed, err));
                    }
                    break;
                    // Sign-in or working key failure. The params-updated flag is left unchanged
                    // here; only signIn clears it, for response code 03.
                    case -2: {
                        String err = (String) msg.obj;
                        errorOccurred = true;
                        AppContext.setInitialized(InitializationME11.this, false);
                        active = false;
                        showResult(false, getString(R.string.init_sign_in_failed, err));
                    }
                    break;
                    case -3: {
                        // retry the parameter update, giving up as a sign-in failure after three attempts
                        retryCount++;
                        // Worked: retryCount going from 1 to 2 retries, from 2 to 3 retries, and
                        // from 3 to 4 exceeds the limit. Any queued -3 messages are then removed
                        // and the failure is reported as -2 with code T1.
                        if (retryCount > 3) {
                            uiHandler.removeMessages(-3);
                            Message hintMsg = new Message();
                            hintMsg.what = -2;
                            hintMsg.obj = "T1";
                            uiHandler.sendMessage(hintMsg);
                            break;
                        }
                        // Repeats the parameter request in mode "0", so on success
                        // proceedAfterLogin downloads the master key before signing in again.
                        retryLogin();
                    }
                }
            }

        };
        setContentView(R.layout.initialization_layout);
        initViews();
        checkDevice();
    }

    @Override
    protected void onPause() {
        // Thread.sleep is static, so this pauses the thread running onPause for about one second
        // before the superclass method runs. The Thread object is never started.
        try {
            Thread thread = new Thread();
            thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        uiHandler = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed, so they have no effect while this screen is in front.
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            return true;
        }
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Clearing active before finishing stops pending callbacks from starting further
            // steps.
            active = false;
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Writes the combined batch and trace string to the device's user data. Success posts 100
     * (done); failure posts -100 with the device error text.
     */
    private void saveUserData(String userData) {
        AppContext.me11Controller.adSaveUserData(userData, new SaveUserDataListener() {
            @Override
            public void result(int eventId) {
                if (eventId == 0) {
                    AppLogger.info("更新批次号+流水号，成功");
                    HandlerUtil.sendEmptyMessage(uiHandler, 100);
                } else {
                    AppLogger.info("12保存流水号失败errCode:" + AppContext.errorMessages.getErrorMessage(eventId, ErrorCategory.NL));
                    HandlerUtil.sendTextMessage(uiHandler, -100, getString(R.string.error_call_dev, ":T15") + AppContext.errorMessages.getErrorMessage(eventId, ErrorCategory.NL));
                }
            }
        });
    }

    /**
     * Replaces the progress layout with the result layout, so the view fields are looked up again
     * from the new layout. A success closes the activity at once; a failure stays on screen until
     * its back button is pressed.
     */
    private void showResult(boolean result, String message) {
        active = false;
        setContentView(R.layout.initialization_result_layout);
        ((ImageView) findViewById(R.id.title)).setImageResource(R.drawable.me11_face);
        backButton = (Button) findViewById(R.id.back);
        initialingLabel = (TextView) findViewById(R.id.initialing_label);
        initialingLabel.setText(message);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (result) {
            finish();
        }
    }

    /**
     * The flow starts only when a device is connected and its serial number is known. Otherwise an
     * error result is shown and the activity closes a second later.
     */
    private void checkDevice() {
        if (AppContext.deviceConnected) {
            if (active) {
                if (!TextUtils.isEmpty(AppContext.getDeviceSn())) {
                    connectAndLogin();
                } else {
                    HandlerUtil.sendTextMessage(uiHandler, -100, getString(R.string.connect_device_tips));
                    finishDelayed();
                }
            }
        } else {
            HandlerUtil.sendTextMessage(uiHandler, -100, getString(R.string.connect_device_tips));
            finishDelayed();
        }
    }

    private void finishDelayed() {
        // Posted on uiHandler so it runs on the main thread, after the -100 result sent just
        // before it has been handled.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 1000);
    }

    /**
     * Chooses the first step. Without stored parameters it asks the server for them in mode "1";
     * with them it goes straight to reading batch data and signing in. It runs on a new thread
     * because login blocks on the network.
     */
    private void connectAndLogin() {
        new Thread() {
            @Override
            public void run() {
                try {
                    if (!AppContext.isParamsUpdated()) {
                        loginMode = "1";
                        login();
                    } else {
                        fetchBatchData();
                    }
                } catch (Exception e) {
                    HandlerUtil.sendTextMessage(uiHandler, -100, getString(R.string.error_call_dev, ":T05"));
                }
            }
        }.start();
    }

    /**
     * Blocking parameter request, always called from a worker thread. Tag "00" stores the master
     * key cipher and the terminal and shop codes, then posts 1. Tags 01 to 05 map to specific
     * messages, and any other tag reports T06 with the tag; all of these post -1.
     */
    private void login() {
        try {
            UpdateParamRequest request = new UpdateParamRequest();
            request.userName = AppContext.getUserName();
            request.imei = AppContext.getImei();
            request.imsi = AppContext.getImsi();
            request.sessionId = AppContext.getSessionId();
            request.key = AppContext.getLoginKey();
            // Whatever loginMode holds at this moment is sent with the request.
            request.setUpdateParam(AppContext.getDeviceSn(), loginMode);
            AppLogger.info("debug-2" + request.toString());
            ResponseUpdateParamBean updateParamBean = new UpdateParamsTask().execute(request);
            if ("00".equals(updateParamBean.tag)) {
                tmkCipher = updateParamBean.masterKeyValue;
                AppContext.setTerminalCode(this, updateParamBean.terminalCode);
                AppContext.setShopCode(this, updateParamBean.shopCode);
                HandlerUtil.sendEmptyMessage(uiHandler, 1);
            } else if ("01".equals(updateParamBean.tag)) {
                HandlerUtil.sendTextMessage(uiHandler, -1, getString(R.string.login_overdue));
            } else if ("02".equals(updateParamBean.tag)) {
                HandlerUtil.sendTextMessage(uiHandler, -1, getString(R.string.error_phone_mac));
            } else if ("03".equals(updateParamBean.tag)) {
                HandlerUtil.sendTextMessage(uiHandler, -1, getString(R.string.params_update_failed_01));
            } else if ("04".equals(updateParamBean.tag)) {
                HandlerUtil.sendTextMessage(uiHandler, -1, getString(R.string.params_update_failed_02));
            } else if ("05".equals(updateParamBean.tag)) {
                HandlerUtil.sendTextMessage(uiHandler, -1, getString(R.string.params_update_failed_03));
            } else {
                HandlerUtil.sendTextMessage(uiHandler, -1, ":T06#" + updateParamBean.tag);
            }
        } catch (CommException e) {
            HandlerUtil.sendTextMessage(uiHandler, -1, getString(R.string.network_not_connected));
        } catch (MacException macE) {
            AppLogger.error("Initialization-2", macE);
            // errorType 1 is reported as a phone MAC error, and any other value as an ISO 8583 MAC
            // error.
            if (1 == macE.errorType) {
                HandlerUtil.sendTextMessage(uiHandler, -1, getString(R.string.error_phone_mac));
            } else {
                HandlerUtil.sendTextMessage(uiHandler, -1, getString(R.string.error_msg_8583_mac));
            }
        } catch (Exception e) {
            AppLogger.error("fatal err:", e);
            HandlerUtil.sendTextMessage(uiHandler, -1, ":T07");
        }
    }

    /**
     * Starts a new parameter request in mode "0". Only the -3 case calls this.
     */
    private void retryLogin() {
        new Thread() {
            @Override
            public void run() {
                loginMode = "0";
                login();
            }
        }.start();
    }

    /**
     * Runs after message 1. In mode "1" the device is read for batch data directly. In mode "0"
     * the new master key is loaded into the device first, and fetchBatchData follows from that
     * callback.
     */
    private void proceedAfterLogin() {
        new Thread() {
            @Override
            public void run() {
                try {
                    if ("1".equals(loginMode)) {
                        fetchBatchData();
                    } else {
                        downloadMasterKey();
                    }

                } catch (Exception e) {
                    HandlerUtil.sendTextMessage(uiHandler, -100, getString(R.string.error_call_dev, ":T08"));
                }
            }
        }.start();
    }

    private void loadWorkingKeyAsync() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // A device call kept off the main thread; any exception becomes a -100 with
                    // code T13.
                    loadWorkingKey();
                } catch (Exception e) {
                    HandlerUtil.sendTextMessage(uiHandler, -100, getString(R.string.error_call_dev, ":T13"));
                }
            }
        }.start();
    }

    /**
     * Reads the stored user data from the device and splits it into batch and trace numbers. It
     * then signs in on a new thread, since signIn blocks on the network.
     */
    private void fetchBatchData() {
        AppContext.me11Controller.adFetchUserData(new FetchUserDataListener() {
            @Override
            public void result(String userData, int eventId) {
                if (eventId == 0) {
                    AppLogger.info("读取批次号流水号成功" + userData);
                    if (TextUtils.isEmpty(userData)) {
                        // Default when the device holds nothing: batch 000001 and trace 000001.
                        userData = "000001000001";
                    }
                    // first half is the batch number, second half the trace number
                    AppContext.batchNo = userData.substring(0, userData.length() / 2);
                    AppContext.traceNo = userData.substring(userData.length() / 2, userData.length());
                    new Thread() {
                        @Override
                        public void run() {
                            AppLogger.info("debug-6");
                            // Sign-in is skipped if the user has left or a result is already
                            // shown.
                            if (active) {
                                signIn();
                            }
                        }
                    }.start();
                } else {
                    AppLogger.info("读取批次号失败errCode:" + AppContext.errorMessages.getErrorMessage(eventId, ErrorCategory.NL));
                    HandlerUtil.sendTextMessage(uiHandler, -100, getString(R.string.error_call_dev, ":T09") + AppContext.errorMessages.getErrorMessage(eventId, ErrorCategory.NL));
                }
            }
        });
    }

    /**
     * Binds the progress layout's views. The back button here also clears active, unlike the one
     * set up in showResult.
     */
    private void initViews() {
        ((ImageView) findViewById(R.id.title)).setImageResource(R.drawable.me11_face);

        initialingLabel = (TextView) findViewById(R.id.initialing_label);
        backButton = (Button) findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                active = false;
                finish();
            }
        });
    }

    /**
     * Decodes the hex PIN and MAC keys from signIn and loads them into the device. Success moves
     * on to updating the batch and trace numbers. Device errors 2001 and 2002 post -3 to restart
     * from the parameter request; other errors post -2.
     */
    protected void loadWorkingKey() {
        byte[] macKeyArray = ISOUtils.hex2byte(macKey);
        byte[] pinKeyArray = ISOUtils.hex2byte(pinKey);

        AppContext.me11Controller.adDisperseWKey(macKeyArray, pinKeyArray, 1, 3, 2, new DisperseWKeyListener() {

            @Override
            public void result(int eventID) {
                if (eventID == 0) {
                    AppLogger.info("导入工作密钥成功");
                    if (active) {
                        updateBatchSerial();
                    }
                } else {
                    AppLogger.info("导入工作密钥失败:" + AppContext.errorMessages.getErrorMessage(eventID, ErrorCategory.NL));
                    if (2002 == eventID || 2001 == eventID) {
                        HandlerUtil.sendEmptyMessage(uiHandler, -3);
                    } else {
                        HandlerUtil.sendTextMessage(uiHandler, -2, getString(R.string.error_call_dev, ":T14") + AppContext.errorMessages.getErrorMessage(eventID, ErrorCategory.NL));
                    }
                }
            }
        });
    }

    /**
     * Decides which batch and trace numbers to save. If the batch from the sign-in response
     * differs from the one read from the device, the trace restarts at 000001 under the new batch.
     * Otherwise the trace goes up by one. The result is written back to the device as batch
     * followed by trace.
     */
    public void updateBatchSerial() {
        if (!AppContext.batchNo.equals(batchNo)) {
            AppContext.traceNo = "000001";
            AppContext.batchNo = batchNo;
        } else {
            // parseInt drops the leading zeros, so "000041" gives 41 and ss is 42, which
            // AppUtils.formatTraceNo turns back into a string.
            int ss = Integer.parseInt(AppContext.traceNo) + 1;
            String ss1 = AppUtils.formatTraceNo(ss);
            AppContext.traceNo = ss1;
        }
        saveUserData(AppContext.batchNo + AppContext.traceNo);
    }

    /**
     * Decodes the hex master key from the parameter response and loads it into the device. Success
     * continues with fetchBatchData while active. Failure posts -1, so it counts as a parameter
     * update failure.
     */
    public void downloadMasterKey() {
        byte[] keyArray = ISOUtils.hex2byte(tmkCipher);
        AppContext.me11Controller.adDisperseTMK(keyArray, 1, new DisperseTMKListener() {
            @Override
            public void result(int eventID) {
                if (eventID == 0) {
                    if (active) {
                        fetchBatchData();
                    }
                    AppLogger.info("下载主密钥成功");
                } else {
                    AppLogger.info("下载主密钥失败:" + AppContext.errorMessages.getErrorMessage(eventID, ErrorCategory.NL) + ",eventId:" + eventID);
                    HandlerUtil.sendTextMessage(uiHandler, -1, getString(R.string.error_call_dev, ":T14") + AppContext.errorMessages.getErrorMessage(eventID, ErrorCategory.NL));
                }
            }
        });
    }

    /**
     * Blocking ISO 8583 sign-in using the batch and trace read from the device and the stored
     * terminal and shop codes. It runs on the worker thread started by fetchBatchData.
     */
    public void signIn() {
        try {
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

            TransTask transTask = new TransTask();
            TransRequest request = new TransRequest();
            request.userName = AppContext.getUserName();
            request.imei = AppContext.getImei();
            request.imsi = AppContext.getImsi();
            request.sessionId = AppContext.getSessionId();
            request.key = AppContext.getLoginKey();
            request.setMsg8583(data);
            ResponseTransBean responseTransBean = transTask.execute(request);
            // There are two levels of status. The tag is the result of the server call, and only
            // tag "00" carries an ISO 8583 response whose own response code is then checked.
            if ("00".equals(responseTransBean.tag)) {
                byte[] resData = responseTransBean.isoMessage;
                AppLogger.info("resData length:" + resData.length);
                UnionPayBean resBean = ResponseParser.parse(resData, null);
                if ("00".equals(resBean.getResponseCode())) {
                    batchNo = resBean.getBatchNo();
                    String key = resBean.getSwitchingData();
                    // The switching data is split in halves: for example, 64 hex characters give a
                    // 32-character PIN key and a 32-character MAC key.
                    int lastIndex = key.length() / 2;
                    pinKey = key.substring(0, lastIndex).toString();
                    macKey = key.substring(lastIndex, key.length());
                    AppLogger.info("pinKey received");
                    AppLogger.info("macKey received");
                    HandlerUtil.sendEmptyMessage(uiHandler, 2);
                } else if ("97".equals(resBean.getResponseCode()) || "96".equals(resBean.getResponseCode())) {
                    // Codes 96 and 97 normally restart from the parameter request via -3. When
                    // retryCount is already 3, both retries are used and the -3 case would give up
                    // anyway, so a specific message is shown instead.
                    if (retryCount == 3) {
                        HandlerUtil.sendTextMessage(uiHandler, -2, getString(R.string.bind_dev_delay10));
                    } else {
                        HandlerUtil.sendEmptyMessage(uiHandler, -3);
                    }
                } else if ("03".equals(resBean.getResponseCode())) {
                    // Code 03 clears the stored-parameters flag so the next start requests
                    // parameters again.
                    AppContext.setParamsUpdated(this, false);
                    HandlerUtil.sendTextMessage(uiHandler, -2, getString(R.string.init_sign_in_err_03));
                } else {
                    HandlerUtil.sendTextMessage(uiHandler, -2, ":T10#" + resBean.getResponseCode());
                }
            } else if ("01".equals(responseTransBean.tag)) {
                HandlerUtil.sendTextMessage(uiHandler, -2, getString(R.string.login_overdue));
            } else {
                HandlerUtil.sendTextMessage(uiHandler, -2, ":T11#" + responseTransBean.tag);
            }
        } catch (CommException e) {
            AppLogger.error("Initialization failed-22", e);
            HandlerUtil.sendTextMessage(uiHandler, -2, getString(R.string.network_not_connected));
        } catch (MacException macE) {
            AppLogger.error("Initialization failed-2", macE);
            if (1 == macE.errorType) {
                HandlerUtil.sendTextMessage(uiHandler, -2, getString(R.string.error_phone_mac));
            } else {
                HandlerUtil.sendTextMessage(uiHandler, -2, getString(R.string.error_msg_8583_mac));
            }
        } catch (Exception e) {
            AppLogger.error("Initialization failed-2", e);
            HandlerUtil.sendTextMessage(uiHandler, -2, ":T12" + e.getMessage());
        }
    }

}
