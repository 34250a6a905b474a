/*
 * Drives a card terminal through first-time setup: a server parameter update, an optional master
 * key load, reading the stored batch and trace numbers, an ISO 8583 sign-in, a work key load and
 * saving the advanced batch and trace numbers. Each blocking network or device step runs on a
 * background thread or in a device callback and reports its outcome as a message code to
 * uiHandler, which starts the next step on success and ends the screen on failure. Fields carry
 * results between steps: masterKey goes from the parameter update to the master key load, and
 * hostBatchNo plus the two work key halves go from sign-in to the work key load and serial update.
 * Clearing the running flag makes the handler ignore later messages and keeps some device
 * callbacks from starting their next step.
 */
package com.jalsafen.zyt.centerm;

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

import com.centerm.callback.DeviceCallback;
import com.centerm.mpos.util.HexUtils;
import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.MessagePacker;
import com.jalsafen.utils.iso8583.ResponseParser;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.util.HexUtil;
import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.iso8583.common.TransactionType;
import com.jalsafen.utils.model.request.TransRequest;
import com.jalsafen.utils.model.request.UpdateParamRequest;
import com.jalsafen.utils.phone.client.TransTask;
import com.jalsafen.utils.phone.client.UpdateParamsTask;
import com.jalsafen.utils.phone.error.CommException;
import com.jalsafen.utils.phone.response.ResponseTransBean;
import com.jalsafen.utils.phone.response.ResponseUpdateParamBean;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.common.device.BtDevice;
import com.jalsafen.zyt.common.device.ConnectionType;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.util.constant.ErrorCategory;

/**
 * 系统初始化流程
 * <pre>
 * 1. 更新参数，获取主密钥
 * 2. 下载主密钥（重新登录时）
 * 3. 读取批次号和流水号
 * 4. 向支付平台签到
 * 5. 导入工作密钥
 * 6. 保存批次号和流水号
 * </pre>
 */
public class InitializationCenterm extends Activity {

    private TextView statusText;
    private Button backButton;

    /**
     * Hex master key from the last successful parameter update; downloadMasterKey turns it into
     * bytes, so it has to be set before the re-login path reaches that step.
     */
    private String masterKey;
    /**
     * Halves of the sign-in switching data, filled by signIn and handed to the device by
     * importWorkKey, with part 2 passed before part 1.
     */
    private String workKeyPart2;
    private String workKeyPart1;
    /**
     * Batch number the host returned at sign-in; advanceSerial compares it with the batch read
     * from the device to choose between resetting and incrementing the trace number.
     */
    private String hostBatchNo;

    /**
     * Attempt counter for the retry loop; it starts at 1 and each -3 message raises it, so two
     * re-logins can run before the count of 4 turns the retry into a -2 failure.
     */
    private int retryCount = 1;

    private boolean initFailed = false;

    /**
     * Cleared by every final result, the back key and the progress screen's back button; once
     * false the handler drops all messages.
     */
    private boolean running = true;

    /**
     * "1" for a first parameter update, "0" for a re-login; continueInit reads it after a
     * successful update to choose between reading the batch at once and loading the master key
     * first.
     */
    private String loginType = "1";

    /**
     * Created on the main thread, so every step's outcome is handled there; positive codes advance
     * the flow, negative codes retry or end it.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!running) {
                return;
            }
            switch (msg.what) {
                // Remembering the update lets the next launch skip doLogin and go straight to
                // reading the batch; the next step starts on a new thread.
                case 1:
                    // 成功
                    AppContext.saveParamsUpdated(InitializationCenterm.this, true);
                    continueInit();
                    break;
                // Sign-in succeeded and the work key halves are stored, so the device load can
                // start.
                case 2:
                    // 成功
                    startImportWorkKey();
                    break;
                // Final success after the serial save: marks the app initialized in memory and in
                // storage, records the device type, sets result code 1604 for the caller and
                // finishes through showResult.
                case 100:
                    // 初始化成功
                    AppContext.initialized = true;
                    AppContext.saveInitialized(InitializationCenterm.this, true);
                    AppContext.saveDeviceType(InitializationCenterm.this, DeviceType.C821);
                    setResult(1604);
                    running = false;
                    showResult(true, getString(R.string.init_success));
                    break;
                // Parameter update or master key load failed: both stored flags are cleared so the
                // next launch repeats the full update, the bound device entry is rewritten and the
                // device connection is closed.
                case -1:
                    //失败
                    String msg1 = (String) msg.obj;
                    initFailed = true;
                    AppContext.saveParamsUpdated(InitializationCenterm.this, false);
                    AppContext.saveInitialized(InitializationCenterm.this, false);
                    running = false;
                    BtDevice btDevice = new BtDevice(DeviceType.C821, ConnectionType.BLUETOOTH);
                    AppContext.saveBoundDevice(true, btDevice, InitializationCenterm.this);   //清除绑定设备
                    closeDevice();
                    // 更新参数失败:接口调用失败：01?07，对不起，您的交易终端签到未成功，请重新绑定设备!
                    showResult(false, getString(R.string.params_update_failed, msg1));
                    break;
                case -2:
                    //失败
                    String msg2 = (String) msg.obj;
                    initFailed = true;
                    AppContext.saveInitialized(InitializationCenterm.this, false);
                    running = false;
                    showResult(false, getString(R.string.init_sign_in_failed, msg2));
                    break;
                case -3:
                    // 重试，超过3次则签到失败
                    retryCount++;
                    // Example: the fourth count removes pending -3 messages and sends a -2 failure
                    // tagged T1 instead of logging in again.
                    if (retryCount > 3) {
                        uiHandler.removeMessages(-3);
                        Message msgm = new Message();
                        msgm.what = -2;
                        msgm.obj = "T1";
                        uiHandler.sendMessage(msgm);
                    } else {
                        // 重新更新参数，获取主密钥
                        reLogin();
                    }
                    break;
                // A device step failed; only the initialized flag is cleared, so the
                // parameter-updated flag survives and the next launch skips the server update.
                case -100:
                    //失败
                    String msg3 = (String) msg.obj;
                    initFailed = true;
                    AppContext.saveInitialized(InitializationCenterm.this, false);
                    running = false;
                    showResult(false, getString(R.string.init_failed, msg3));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 更新批次号和流水号
     *
     * @param batchAndSerial
     */
    private void updateBatchAndSerial(String batchAndSerial) {
        // Last device write of the flow; success sends 100 to finish, an error sends -100 with the
        // F14 tag plus the device's error text.
        AppContext.c821Controller.saveBatchAndSerial(batchAndSerial, new DeviceCallback() {
            @Override
            public void onBatchAndSerialSaved() {
                AppLogger.info("更新批次号+流水号，成功");
                HandlerUtil.send(uiHandler, 100);
            }

            @Override
            public void onError(int errCode, String errDesc) {
                AppLogger.info("12保存流水号失败errCode:" + errCode + ",errDesc:" + errDesc);
                // 设备操作失败:F14
                HandlerUtil.send(uiHandler, -100,
                        getString(R.string.error_call_dev, ":F14") + AppContext.errorMessages.getMessage(errCode, ErrorCategory.ST));
            }
        });
    }

    /**
     * Swaps in the result layout, replacing the views bound in initViews; on success the activity
     * finishes at once, on failure it stays with a back button that only finishes.
     */
    private void showResult(boolean isSuccess, String result) {
        running = false;
        setContentView(R.layout.initialization_result_layout);
        ImageView imageView = (ImageView) findViewById(R.id.title);
        imageView.setImageResource(R.drawable.c821_face);
        backButton = (Button) findViewById(R.id.back);
        statusText = (TextView) findViewById(R.id.initialing_label);
        statusText.setText(result);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (isSuccess) {
            finish();
        }
    }

    /**
     * 执行注册认证任务
     */
    private void startLoginFlow() {
        // A new thread is needed because doLogin blocks on the network; when parameters were
        // already updated both the server step and the master key load are skipped.
        new Thread() {
            @Override
            public void run() {
                try {
                    if (AppContext.isParamsUpdated()) {
                        //参数已更新，直接读取批次号+流水号
                        readBatchNo();
                    } else {
                        loginType = "1";
                        doLogin();
                    }
                } catch (Exception e) {
                    // 设备操作失败:F07
                    HandlerUtil.send(uiHandler, -100, getString(R.string.error_call_dev, ":F07"));
                }
            }
        }.start();
    }

    /**
     * Retry path entered from the -3 message; loginType "0" makes continueInit load the fresh
     * master key before reading the batch.
     */
    private void reLogin() {
        new Thread() {
            @Override
            public void run() {
                loginType = "0";
                doLogin();
            }
        }.start();
    }


    /**
     * 更新参数，获取主密钥、商户号、终端号
     */
    private void doLogin() {
        // Runs on a background thread and blocks in UpdateParamsTask.execute; tag "00" leads to
        // message 1, while every other tag and every caught exception leads to -1 with its own
        // text.
        try {
            UpdateParamRequest request = new UpdateParamRequest();
            request.appCode = AppContext.getAppCode();
            request.accessToken = AppContext.getAccessToken();
            request.userId = AppContext.getCustomerNo();
            request.deviceCode = AppContext.getDeviceCode();
            request.key = AppContext.getLoginKey();
            request.setUpdateParam(AppContext.getBoundDeviceSn(), loginType);
            AppLogger.info("debug-2" + request.toString());

            // 更新参数
            UpdateParamsTask updateParamsTask = new UpdateParamsTask();
            ResponseUpdateParamBean responseUpdateParam = updateParamsTask.execute(request);
            if ("00".equals(responseUpdateParam.tag)) {
                //成功保存主密钥、商户号、终端号
                masterKey = responseUpdateParam.masterKeyValue;
                AppContext.saveTerminalCode(this, responseUpdateParam.terminalCode);
                AppContext.saveShopCode(this, responseUpdateParam.shopCode);
                HandlerUtil.send(uiHandler, 1);
            } else if ("01".equals(responseUpdateParam.tag)) {
                HandlerUtil.send(uiHandler, -1, getString(R.string.login_overdue));    //01:token过期或者无效
            } else if ("02".equals(responseUpdateParam.tag)) {
                HandlerUtil.send(uiHandler, -1, getString(R.string.error_request, getString(R.string.error_phone_mac))); //02:手机端MAC验证错误
            } else if ("03".equals(responseUpdateParam.tag)) {
                HandlerUtil.send(uiHandler, -1, getString(R.string.params_update_failed_01));  //封装8583请求参数出错
            } else if ("04".equals(responseUpdateParam.tag)) {
                HandlerUtil.send(uiHandler, -1, getString(R.string.params_update_failed_02));  //向支付平台发送请求出错
            } else if ("05".equals(responseUpdateParam.tag)) {
                HandlerUtil.send(uiHandler, -1, getString(R.string.params_update_failed_03));  //解析支付平台返回数据出错
            } else {
                HandlerUtil.send(uiHandler, -1, "01?" + responseUpdateParam.tag); //更新参数失败:接口调用失败：01?07，T7
            }
        } catch (CommException ce) {
            AppLogger.error("Initialization-1", ce);
            HandlerUtil.send(uiHandler, -1, getString(R.string.network_not_connected));    //网络错误，向服务器连接失败
        } catch (MacException mac) {
            AppLogger.error("Initialization-2", mac);
            if (1 == mac.errorCode) {
                HandlerUtil.send(uiHandler, -1, getString(R.string.error_phone_mac));   //手机MAC验证错误
            } else {
                HandlerUtil.send(uiHandler, -1, getString(R.string.error_msg_8583_mac));  //websocket返回的MAC错误
            }
        } catch (Exception e) {
            AppLogger.error("Initialization-3", e);
            HandlerUtil.send(uiHandler, -1, "F071");    //设备操作失败，接口：F07，错误码：01
        }
    }

    /**
     * 根据登录类型读取批次号或下载主密钥
     */
    private void continueInit() {
        // Called from the main-thread handler, so the device call moves to a new thread; an
        // exception thrown while starting it sends -100 tagged F08.
        new Thread() {
            @Override
            public void run() {
                try {
                    if ("1".equals(loginType)) {
                        // 获取主密钥后去初始化第一步，获取批次号+流水号
                        readBatchNo();
                    } else {
                        // 重新签到后去下载主密钥
                        downloadMasterKey();
                    }
                } catch (Exception e) {
                    // 设备操作失败:F08
                    HandlerUtil.send(uiHandler, -100, getString(R.string.error_call_dev, ":F08"));
                }
            }
        }.start();
    }

    /**
     * 导入工作密钥
     */
    private void startImportWorkKey() {
        // Same pattern as continueInit, with a start-up exception reported as F09.
        new Thread() {
            @Override
            public void run() {
                try {
                    importWorkKey();
                } catch (Exception e) {
                    // 设备操作失败:F09
                    HandlerUtil.send(uiHandler, -100, getString(R.string.error_call_dev, ":F09"));
                }
            }
        }.start();
    }

    /**
     * 读取批次号+流水号
     */
    private void readBatchNo() {
        // 获取批次号
        AppContext.c821Controller.readBatchAndSerial(new DeviceCallback() {
            // Success callback of the device read; the value holds batch and trace back to back
            // and is split at its midpoint.
            @Override
            public void onBatchAndSerialRead(String batchAndSerial) {
                AppLogger.info("读取批次号流水号成功" + batchAndSerial);
                // An empty read falls back to "000001000001", which the split below turns into
                // batch "000001" and trace "000001".
                if (TextUtils.isEmpty(batchAndSerial)) {
                    batchAndSerial = "000001000001";
                }
                // Integer halving: "000012000345" has length 12, so start is 6, giving batch
                // "000012" and trace "000345".
                int start = batchAndSerial.length() / 2;
                AppContext.batchNo = batchAndSerial.substring(0, start);  //批次号
                AppContext.traceNo = batchAndSerial.substring(start, batchAndSerial.length());//流水号
                // signIn blocks on the network, so it gets its own thread instead of running in
                // the device callback; running is checked again so a closed screen does not sign
                // in.
                new Thread() {
                    @Override
                    public void run() {
                        AppLogger.info("debug-6");
                        //继续向支付平台签到
                        if (running) {
                            signIn();
                        }
                    }
                }.start();
            }


            // A failed read ends the flow with -100 tagged F16 plus the device's error text.
            @Override
            public void onError(int errCode, String errDesc) {
                AppLogger.info("读取批次号失败errCode:" + errCode + ",errDesc:" + errDesc);
                {
                    // 设备操作失败:F16
                    HandlerUtil.send(uiHandler, -100,
                            getString(R.string.error_call_dev, ":F16") + AppContext.errorMessages.getMessage(errCode, ErrorCategory.ST));
                }
            }
        });
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        // Binds the progress layout's views; showResult later replaces this layout with the result
        // layout.
        ImageView imageView = (ImageView) findViewById(R.id.title);
        imageView.setImageResource(R.drawable.c821_face);
        statusText = (TextView) findViewById(R.id.initialing_label);
        backButton = (Button) findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing running before finish makes the handler drop results from steps still
                // in progress.
                running = false;
                finish();
            }
        });
    }

    /**
     * Closes the device connection off the main thread; only the -1 failure path calls it.
     */
    private void closeDevice() {
        new Thread() {

            @Override
            public void run() {
                AppContext.c821Controller.close();
            }
        }.start();
    }

    /**
     * Loads the work key halves from sign-in into the device at index 0 with no diversification
     * data, so signIn must have filled both fields first.
     */
    protected void importWorkKey() {
        byte[] divSource = null;
        byte[] workKeyPart2Bytes = HexUtils.hexToBytes(workKeyPart2);
        byte[] workKeyPart1Bytes = HexUtils.hexToBytes(workKeyPart1);
        AppContext.c821Controller.loadWorkKey(0, divSource, workKeyPart2Bytes, workKeyPart1Bytes, new DeviceCallback() {
            @Override
            public void onError(int errCode, String errDesc) {
                AppLogger.info("导入工作密钥失败:" + errCode + "," + errDesc);
                // 错误码1、3、4、7时重新获取主密钥并重试，其余直接签到失败
                if (1 != errCode && 3 != errCode && 4 != errCode && 7 != errCode) {
                    HandlerUtil.send(uiHandler, -2, getString(R.string.error_call_dev, ":F10")
                            + AppContext.errorMessages.getMessage(errCode, ErrorCategory.ST));
                } else {
                    // The -3 handler uses retryCount to choose between another re-login and a
                    // final T1 failure.
                    HandlerUtil.send(uiHandler, -3);
                }
            }

            @Override
            public void onWorkKeyLoaded() {
                AppLogger.info("导入工作密钥成功");
                // Only a screen still running goes on to advance and save the serial.
                if (running) {
                    advanceSerial();
                }
            }
        });
    }

    /**
     * 更新流水号
     */
    public void advanceSerial() {
        // Example: local batch "000012" with host batch "000013" resets the trace to "000001"
        // under batch "000013"; equal batches with trace "000041" parse to 41 and store
        // AppUtils.formatSerial(42).
        if (!AppContext.batchNo.equals(hostBatchNo)) {
			/*
			 * 重置批次号与流水号
			 */
            AppContext.traceNo = "000001";
            AppContext.batchNo = hostBatchNo;
        } else {
            String serial = AppContext.traceNo;  //流水号
            int next = Integer.parseInt(serial);
            next = next + 1;
            AppContext.traceNo = AppUtils.formatSerial(next);
        }
        // Batch followed by trace, the same layout readBatchNo splits in half on the next run.
        String batchAndSerial = AppContext.batchNo + AppContext.traceNo;  //批次号+流水号
        updateBatchAndSerial(batchAndSerial);
    }

    /**
     * 下载主密钥
     */
    public void downloadMasterKey() {
        // Loads the master key from the re-login update into the device at index 0; success reads
        // the batch only if still running, while an error goes to -1, which clears both stored
        // flags and closes the device.
        byte[] divSource = HexUtils.hexToBytes(masterKey);
        AppContext.c821Controller.loadMasterKey(0, divSource, new DeviceCallback() {
            @Override
            public void onMasterKeyLoaded() {
                if (running) {
                    readBatchNo();
                }
                AppLogger.info("下载主密钥成功");
            }

            @Override
            public void onError(int errCode, String errDesc) {
                AppLogger.info("下载主密钥失败:" + errCode + "," + errDesc);
                // 设备操作失败:F15
                HandlerUtil.send(uiHandler, -1,
                        getString(R.string.error_call_dev, ":F15") + AppContext.errorMessages.getMessage(errCode, ErrorCategory.ST));
            }
        });
    }

    /**
     * 向支付平台签到，获取批次号和工作密钥
     */
    public void signIn() {
        // Builds a sign-in request with the current trace, terminal, merchant and batch, and sends
        // it through TransTask, whose execute blocks until the server answers; the outcome is
        // message 2 on success, -3 for a retryable busy host, or -2.
        try {
            Iso8583Message msg = new Iso8583Message();
            UnionPayBean bizData = new UnionPayBean();
            msg.setTransactionType(TransactionType.SIGN_IN);  // 1 签到
            bizData.setSystemsTraceAuditNumber(AppContext.traceNo);  //11系统跟踪号
            bizData.setCardAcceptorTerminalId(AppContext.getTerminalId());//41收单终端号
            bizData.setCardAcceptorId(AppContext.getMerchantId());//42收单商户号
            bizData.setMsgTypeCode("00");//25特定条件代码 00:终端签到(WIFI) 01:密钥下载 02:终端签到(PSTN) 04:设置终端参数 08:AP签到 09:IC卡参数下载
            bizData.setBatchNo(AppContext.batchNo); //60 批次号
            bizData.setNetMngInfoCode("001"); //70//网络管理信息 001：终端签到 004：主密钥下载
            bizData.setOperator("01 ");
            msg.setBizData(bizData);

            byte[] message8583 = MessagePacker.pack(msg,
                    null);
            TransTask task = new TransTask();
            TransRequest request = new TransRequest();
            request.appCode = AppContext.getAppCode();
            request.accessToken = AppContext.getAccessToken();
            request.userId = AppContext.getCustomerNo();
            request.deviceCode = AppContext.getDeviceCode();
            request.key = AppContext.getLoginKey();
            request.setMsg8583(message8583);
            ResponseTransBean responseBean = task.execute(request);
            // Tag "00" only means the server relayed a reply; the host's own result is the
            // response code parsed from it.
            if ("00".equals(responseBean.tag)) {
                byte[] bresData = responseBean.isoMessage;
                String resData = HexUtil.toHexString(bresData);
                AppLogger.info("resData:" + resData);
                //解析返回数据
                UnionPayBean unionPayBean = ResponseParser.parse(bresData, null);

                if ("00".equals(unionPayBean.getResponseCode())) { //签到成功
                    //保存返回的批次号
                    hostBatchNo = unionPayBean.getBatchNo();

                    //保存工作密钥
                    String switchData = unionPayBean.getSwitchingData();
                    AppLogger.info("switchData received");
                    // Split at the midpoint with integer division: a 5-character value gives part
                    // 1 two characters and part 2 three.
                    int start = switchData.length() / 2;
                    workKeyPart1 = switchData.substring(0, start).toString();
                    workKeyPart2 = switchData.substring(start, switchData.length());
                    HandlerUtil.send(uiHandler, 2);
                } else if ("97".equals(unionPayBean.getResponseCode()) || "96".equals(unionPayBean.getResponseCode())) {
                    //97:对不起系统异常，请稍后再试  /  96: 对不起，系统繁忙，请稍后再试
                    if (3 == retryCount) {
                        // At retryCount 3 a busy host fails here with the delay message instead of
                        // sending -3; at counts 1 and 2 it sends -3, so at most two re-logins
                        // follow a busy host.
                        HandlerUtil.send(uiHandler, -2, getString(R.string.bind_dev_delay10));
                    } else {
                        //执行重登录
                        HandlerUtil.send(uiHandler, -3);
                    }
                } else if ("03".equals(unionPayBean.getResponseCode())) {
                    //绑定设备，受理机构不存在
                    AppContext.saveParamsUpdated(this, false);
                    // The parameter-updated flag was cleared just above, so the next launch runs
                    // the full server update again.
                    HandlerUtil.send(uiHandler, -2, getString(R.string.init_sign_in_err_03));
                } else {
                    //向支付平台签到失败:033?错误码，其中“033”表示签到
                    HandlerUtil.send(uiHandler, -2, "033?" + unionPayBean.getResponseCode());
                }

            } else if ("01".equals(responseBean.tag)) { //token过期
                HandlerUtil.send(uiHandler, -2, getString(R.string.login_overdue));
            } else {
                // Other server tags are reported as "04f?" followed by the raw tag.
                HandlerUtil.send(uiHandler, -2, "04f?" + responseBean.tag);
            }
        } catch (CommException ce) {   //网络错误
            HandlerUtil.send(uiHandler, -2, getString(R.string.network_not_connected));
        } catch (MacException mac) {
            AppLogger.error("Initialization failed-2", mac);
            if (1 == mac.errorCode) {
                HandlerUtil.send(uiHandler, -2, getString(R.string.error_phone_mac)); //手机MAC验证错误
            } else {
                HandlerUtil.send(uiHandler, -2, getString(R.string.error_msg_8583_mac)); //websocket返回的MAC错误
            }
        } catch (Exception e) {
            //出现异常，向支付平台签到失败:055?异常
            AppLogger.error("Initialization failed-2", e);
            // Unexpected exceptions put their message after "055?".
            HandlerUtil.send(uiHandler, -2, "055?" + e.getMessage());
        }
    }


    /**
     * Acts only on the device search screen's return with the expected request and result codes;
     * every result still reaches the superclass call at the end.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 83474: 搜索蓝牙设备的请求码
        if (requestCode == 83474 && resultCode == 904352) {
            AppLogger.info("data:" + data);
            if (null == data) {
                running = false;
                showResult(false, getString(R.string.conn_bt_divice_tips));
            } else {
                if (!AppUtils.isDeviceConnected(DeviceType.C821)) {
                    showResult(false, getString(R.string.conn_bt_divice_tips));
                } else {
                    // The returned serial is only logged; doLogin reads the bound serial from
                    // AppContext.
                    String sn = data.getStringExtra("sn");
                    AppLogger.info("onActivityResult...from BtSearchCenterm, sn:" + sn);
                    //连接成功
                    startLoginFlow();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The flow starts here only when the device is connected and the bound serial is not
        // empty; otherwise the search screen has to connect it and onActivityResult starts the
        // flow.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.initialization_layout);
        initViews();
        //检查设备是否已连接
        if (!AppUtils.isDeviceConnected(DeviceType.C821) || "".equals(AppContext.getBoundDeviceSn())) {
            //未连接或未绑（从未签到过，并且未绑定过的，需要完成绑定才能进行初始化）
            Intent intent = new Intent(this, BtSearchCenterm.class);
            intent.putExtra("REQUEST_CODE", 83474);
            startActivityForResult(intent, 83474);
        } else {
            startLoginFlow();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the handler reference; background callbacks that finish afterwards pass null to
        // HandlerUtil.send.
        uiHandler = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are swallowed and back stops the flow before closing, both returning true;
        // every other key gets the default handling.
        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode
                || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            // 屏蔽音量键
        } else if (KeyEvent.KEYCODE_BACK == keyCode) {
            running = false;
            finish();
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Blocks the calling thread for one second before the activity pauses; the Thread created
        // here is never started, so the sleep runs on the caller.
        try {
            new Thread();
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        super.onPause();
    }
}
