/*
 * Drives a card-reader terminal through first-time setup on background threads, reporting each
 * step back to the main thread as integer codes on one Handler. The path is: make sure a device is
 * connected (otherwise pick one through BtSearchNewLand), request parameters from the server,
 * optionally load the master key into the device, read the stored batch and trace numbers from
 * device user data entry 1, send an ISO 8583 sign-in, load the returned PIN and MAC working keys,
 * then save the updated batch and trace numbers back to entry 1. Fields such as loginType, the
 * keys and batchNo carry data between these steps and threads. The running flag stops the chain
 * once a result is shown or the user leaves. Sign-in answers 96 or 97 and key-load errors 2001 or
 * 2002 restart the chain from the parameter request, for a limited number of attempts.
 */
package com.jalsafen.zyt.ui.newland;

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

import com.lefu8.jtf.R;
import com.newland.controller.Listener.CloseDeviceListener;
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
import com.jalsafen.utils.iso8583.util.HexUtil;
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

public class InitializationNewLand extends Activity {

    /**
     * Bound twice: first by initViews on the progress layout, then again by showResult after the
     * result layout replaces it.
     */
    private TextView initialingLabel;
    /**
     * Counts sign-in attempts, starting at 1 for the first try. The -3 handler case increments it
     * before retrying, and signIn compares it with 3 when the server answers 96 or 97.
     */
    private int signInRetryCount = 1;
    private Button backButton;
    /**
     * Set to true by each failure case in the handler (-1, -2 and -100).
     */
    private boolean initFailed = false;
    /**
     * Cleared once a result is shown or the user backs out. While it is false, the handler drops
     * every message and the device callbacks skip their next step.
     */
    private boolean running = true;
    /**
     * Hex string of the master key from the parameter response, decoded to bytes in
     * importMasterKey.
     */
    private String encryptedTmk;
    /**
     * Batch number returned by the sign-in response, compared in updateBatchNo with the batch read
     * from the device.
     */
    private String batchNo;
    /**
     * Hex PIN key, taken from the first half of the sign-in switching data; macKey below holds the
     * second half.
     */
    private String pinKey;
    private String macKey;
    /**
     * Holds "1" for the first parameter request from startInit and "0" for every retry. It is sent
     * with the request, and continueInit uses it to decide whether the master key is loaded before
     * the batch read.
     */
    private String loginType = "1";

    /**
     * Created on the activity's thread with no explicit Looper, so its messages run on the main
     * thread, where views may be changed. Background threads and device callbacks post their codes
     * to it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Once a result screen is shown or the user leaves, later messages from threads that
            // are still running are ignored.
            if (!running) {
                return;
            }

            // Positive codes advance the chain (1 parameters saved, 2 keys received, 100 done).
            // Negative codes end it with a message, except -3, which asks for another sign-in
            // attempt.
            switch (msg.what) {
            case 1:
                // Records that parameters were updated; startInit checks
                // AppContext.isParamsUpdated() to decide whether to request them again.
                AppContext.setParamsUpdated(InitializationNewLand.this, true);
                continueInit();
                break;
            case -3:
                // Example: a first failed attempt raises the count from 1 to 2 and retries. signIn
                // itself reports -2 once the count has reached 3, so the count passes 3 only when
                // importWorkKey sends -3 for error 2001 or 2002 while the count is already 3.
                signInRetryCount++;
                if (signInRetryCount > 3) {
                    // re-signIn, 3 times failed
                    handler.removeMessages(-3);
                    Message msgReSend = new Message();
                    msgReSend.what = -2;
                    msgReSend.obj = "T1";
                    handler.sendMessage(msgReSend);

                } else {
                    retryLogin();
                }
                break;
            case -2:
                // Cases -2, -1 and -100 expect msg.obj to hold the text that is inserted into the
                // localized message.
                String msg02f = (String) msg.obj;
                initFailed = true;
                showResult(false, getString(R.string.init_sign_in_failed, msg02f));
                AppContext.setInitialized(InitializationNewLand.this, false);
                running = false;
                break;
            case 2:
                importWorkKeyAsync();
                break;
            case -1:
                String msg01f = (String) msg.obj;
                initFailed = true;
                showResult(false, getString(R.string.params_update_failed, msg01f));
                // A failed parameter request also clears the updated flag, so the next start asks
                // the server again.
                AppContext.setParamsUpdated(InitializationNewLand.this, false);
                AppContext.setInitialized(InitializationNewLand.this, false);
                running = false;
                AppContext.setDevice(true, new BtDevice(DeviceType.ME30,
                        ConnectionType.BLUETOOTH), InitializationNewLand.this);
                // Only this failure path closes the device.
                closeDeviceAsync();
                break;
            case 100:
                // The caller receives result code 1604 only when initialization succeeds.
                setResult(1604);
                showResult(true, getString(R.string.init_success));
                AppContext.initialized = true;
                AppContext.setInitialized(InitializationNewLand.this, true);
                AppContext.setDeviceType(InitializationNewLand.this,
                        DeviceType.ME30);
                running = false;
                break;
            case -100:
                String msgf = (String) msg.obj;
                initFailed = true;
                showResult(false, getString(R.string.init_failed, msgf));
                AppContext.setInitialized(InitializationNewLand.this, false);
                running = false;
                break;
            }
        }

    };

    /**
     * Writes the combined batch and trace string into device user data entry 1, the same entry
     * that fetchBatchNo reads. Only a successful write sends 100, which completes initialization;
     * any other status ends with -100.
     */
    private void saveBatchSerial(String newData){
    	AppContext.me30Controller.saveUserData(1, newData, new SaveUserDataListener() {
			@Override
			public void result(int status) {
				if(status==0){
					AppLogger.info("更新批次号+流水号，成功");
					HandlerUtil.send(handler, 100);
				}else{
					AppLogger.info("12保存流水号失败errCode:" + AppContext.errorMessages.describe(status, ErrorCategory.NL));
					HandlerUtil.send(handler, -100,  getString(R.string.error_call_dev, ":D12") + AppContext.errorMessages.describe(status, ErrorCategory.NL));
				}
			}
		});
    }
    
    /**
     * Replaces the progress layout with the result layout, so the views must be looked up again.
     * The back button here only finishes, because running has already been cleared.
     */
    private void showResult(boolean ok, String error) {
        running = false;
        setContentView(R.layout.initialization_result_layout);
        ImageView titleIcon = (ImageView) findViewById(R.id.title);
        titleIcon.setImageResource(R.drawable.me30_face);
        backButton = (Button) findViewById(R.id.back);
        initialingLabel = (TextView) findViewById(R.id.initialing_label);
        initialingLabel.setText(error);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InitializationNewLand.this.finish();
            }
        });
    }

    /**
     * Uses a new thread because requestParams waits for the server response. When parameters were
     * already updated, it skips the server request and goes straight to reading the batch and
     * trace numbers. An exception raised here ends the chain with -100.
     */
    private void startInit() {
        new Thread() {
            public void run() {
                try {
                    if (!AppContext.isParamsUpdated()) {
                        loginType = "1";
                        requestParams();
                    } else {
                    	fetchBatchNo();
                    }

                } catch (Exception ex) {
                    HandlerUtil.send(handler, -100,
                            getString(R.string.error_call_dev, ":D08"));
                }
            };
        }.start();
    }



    /**
     * Repeats the parameter request with loginType "0", so continueInit then loads the master key
     * again before reading the batch numbers.
     */
    private void retryLogin() {
        new Thread() {
            public void run() {
                loginType = "0";
                requestParams();
            };
        }.start();
    }

    /**
     * Runs on a worker thread and waits for the server response. Only tag "00" moves the chain
     * forward (code 1), saving the master key for importMasterKey and storing the terminal and
     * shop codes. Every other tag and every exception ends the chain with code -1 and a message.
     */
    private void requestParams() {
        try {
            UpdateParamRequest request = new UpdateParamRequest();
            request.loginName = AppContext.getLoginName();
            request.deviceId = AppContext.getPhoneId();
            request.appVersion = AppContext.getAppVersion();
            request.sessionId = AppContext.getSessionId();
            request.key = AppContext.getLoginKey();
            request.setUpdateParam(AppContext.getDeviceSn(), loginType);
            AppLogger.info("debug-2" + request.toString());
            ResponseUpdateParamBean response = new UpdateParamsTask().execute(request);
            if ("00".equals(response.tag)) {
                encryptedTmk = response.masterKeyValue;
                AppContext.setTerminalCode(this, response.terminalCode);
                AppContext.setShopCode(this, response.shopCode);
                HandlerUtil.send(handler, 1);
            } else if ("01".equals(response.tag)) {
                HandlerUtil.send(handler, -1,
                        getString(R.string.login_overdue));
            } else if ("02".equals(response.tag)) {
                HandlerUtil.send(handler, -1,
                        getString(R.string.error_request, getString(R.string.error_phone_mac)));
            } else if ("03".equals(response.tag)) {
                HandlerUtil.send(handler, -1,
                        getString(R.string.params_update_failed_01));
            } else if ("04".equals(response.tag)) {
                HandlerUtil.send(handler, -1,
                        getString(R.string.params_update_failed_02));
            } else if ("05".equals(response.tag)) {
                HandlerUtil.send(handler, -1,
                        getString(R.string.params_update_failed_03));
            } else {
            	// Unknown tags are reported with the raw tag appended.
            	HandlerUtil.send(handler, -1, "01?" + response.tag);
            }

        } catch (CommException ex) {
            AppLogger.error("Initialization-1", ex);
            HandlerUtil.send(handler, -1,
                    getString(R.string.network_not_connected));
        } catch (MacException ex){
            AppLogger.error("Initialization-2", ex);
            // The exception's source field picks which of two MAC error messages is shown.
            if(1 == ex.source){
                HandlerUtil.send(handler, -1,
                        getString(R.string.error_phone_mac));
            }else{
                HandlerUtil.send(handler, -1,
                        getString(R.string.error_msg_8583_mac));
            }
        } catch (Exception ex) {
            AppLogger.error("Initialization-3", ex);
            HandlerUtil.send(handler, -1, ":D071");
        }
    }

    /**
     * Called from the handler on the main thread, so the device steps move to a new thread. After
     * the first request (loginType "1") it goes straight to the batch read. After a retry it loads
     * the master key first, and importMasterKey then calls fetchBatchNo itself.
     */
    private void continueInit() {
        new Thread() {
            public void run() {
                try {
                    if ("1".equals(loginType)) {
                    	fetchBatchNo();
                    } else {
                    	importMasterKey();
                        
                    }
                } catch (Exception ex) {
                    HandlerUtil.send(handler, -100,
                            getString(R.string.error_call_dev, ":D09"));
                }
            };
        }.start();
    }

    /**
     * Worker thread for loading the working keys after a successful sign-in (handler code 2); an
     * exception ends the chain with -100.
     */
    private void importWorkKeyAsync() {
        new Thread() {
            public void run() {
                try {
                    importWorkKey();
                } catch (Exception ex) {
                    HandlerUtil.send(handler, -100,
                            getString(R.string.error_call_dev, ":D10"));
                }
            };
        }.start();
    }


    /**
     * Reads device user data entry 1, which holds the batch number followed by the trace number in
     * equal halves. Example: "000001000002" splits at 6 into batch "000001" and trace "000002",
     * and empty data falls back to "000001000001". signIn waits for a network reply, so it gets
     * its own thread and runs only while running is true.
     */
    private void fetchBatchNo() {
    	AppContext.me30Controller.fetchUserData(1, new FetchUserDataListener() {
			@Override
			public void result(String userData, int status) {
				if(status==0){
					AppLogger.info("读取批次号流水号成功" + userData);
					if(TextUtils.isEmpty(userData)){
						userData = "000001000001";
					}
					// An odd length gives the extra character to the trace number; for example, 13
					// characters split into 6 and 7.
					int batchNoLen = userData.length()/2;
					AppContext.batchNo = userData.substring(0, batchNoLen);//前半部分为批次号
					AppContext.traceNo = userData.substring(batchNoLen, userData.length());//后半部分为流水号
				
					new Thread() {
						public void run() {
							AppLogger.info("debug-6");
							if (running) {
		                        signIn();
		                    }
						}
					}.start();
				}else{
					AppLogger.info("读取批次号失败errCode:" + AppContext.errorMessages.describe(status, ErrorCategory.NL));
					HandlerUtil.send(handler, -100,  getString(R.string.error_call_dev, ":D15")+ AppContext.errorMessages.describe(status, ErrorCategory.NL));
				}
				
			}
		});
		
	}
    
    
    /**
     * The back button clears running before finishing, so pending threads and callbacks stop
     * advancing.
     */
    private void initViews() {
        ImageView titleIcon = (ImageView) findViewById(R.id.title);
        titleIcon.setImageResource(R.drawable.me30_face);
        initialingLabel = (TextView) findViewById(R.id.initialing_label);
        backButton = (Button) findViewById(R.id.back);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InitializationNewLand.this.running = false;
                finish();
            }
        });
    }

    /**
     * Closing is asynchronous. AppUtils releases the device only when the close reports status 0;
     * any other status is only logged.
     */
    private void closeDeviceAsync() {
        new Thread() {
            public void run() {
                AppContext.me30Controller.closeDevice(new CloseDeviceListener() {
					@Override
					public void result(int status) {
						if (status == 0) AppUtils.releaseDevice(DeviceType.ME30);
						if(status!=0){
							AppLogger.info("newLand closeDevice err, :" + AppContext.errorMessages.describe(status, ErrorCategory.NL));
						}
					}
				});
               
            }
        }.start();
    }

    /**
     * Decodes the hex keys saved by signIn and hands both to the device in one disperseWKey call.
     * On success it moves on to updateBatchNo if running is still true. Status 2001 or 2002 sends
     * -3, which retries from the parameter request; any other error ends with -2.
     */
    protected void importWorkKey() {
        byte[] tMacKey = ISOUtils.hex2byte(macKey);
        byte[] tPinKey = ISOUtils.hex2byte(pinKey);
        
        AppContext.me30Controller.disperseWKey(tMacKey, tPinKey, 1, 
        		3, 2, new DisperseWKeyListener(){
					@Override
					public void result(int status) {
						if(status==0){
							AppLogger.info("导入工作密钥成功");
							if(running){
					            updateBatchNo();
					        }
						}else{
							AppLogger.info("导入工作密钥失败:" + AppContext.errorMessages.describe(status, ErrorCategory.NL));
							if(2002==status || 2001 == status){
								HandlerUtil.send(handler, -3);					
							}else{
								HandlerUtil.send(handler, -2, getString(R.string.error_call_dev, ":D11")+ AppContext.errorMessages.describe(status, ErrorCategory.NL));
							}
							
						}
					}
        		
        });
    }

    /**
     * Decides the next trace number after a successful sign-in. If the server's batch differs from
     * the stored one, the trace restarts at "000001" under the new batch. Otherwise the stored
     * trace is incremented: for example, "000041" is parsed to 41 and formatTraceNo(42) gives the
     * new value. The two parts are joined and saved through saveBatchSerial.
     */
    public void updateBatchNo() {
        if (!AppContext.batchNo.equals(batchNo)) {
            AppContext.traceNo = "000001";
            AppContext.batchNo = batchNo;
        } else {
            AppContext.traceNo = AppUtils.formatTraceNo(Integer.parseInt(AppContext.traceNo) + 1);
        }
        saveBatchSerial(AppContext.batchNo + AppContext.traceNo);
    }

    /**
     * Decodes the hex master key from the parameter response and loads it into the device. Success
     * continues to fetchBatchNo while running is true; failure reports -1, which also closes the
     * device.
     */
    public void importMasterKey() {
        byte[] tWorkKey = ISOUtils.hex2byte(encryptedTmk);
        AppContext.me30Controller.disperseTMK(tWorkKey, 1, new DisperseTMKListener() {
			@Override
			public void result(int status) {
				if(status==0){
					if (running) {
	                    fetchBatchNo();
	                }
					AppLogger.info("下载主密钥成功");
				}else{
					AppLogger.info("下载主密钥失败:" + AppContext.errorMessages.describe(status, ErrorCategory.NL));
					HandlerUtil.send(handler, -1, getString(R.string.error_call_dev, ":D14")+ AppContext.errorMessages.describe(status, ErrorCategory.NL));
				}
			}
        	
        });
       

    }

    /**
     * Builds the ISO 8583 sign-in from the current trace and batch numbers, terminal id and
     * merchant id, packs it, and sends it through TransTask, waiting for the reply on the calling
     * worker thread. Response code 00 yields the new batch number and the key data and sends code
     * 2. Codes 96 and 97 lead to a retry, and every other outcome ends with -2.
     */
    public void signIn() {
        try {
            Iso8583Message message8583 = new Iso8583Message();
            UnionPayBean unionPayBean = new UnionPayBean();
            message8583.setTransactionType(TransactionType.SIGN_IN);
            unionPayBean.setSystemsTraceAuditNumber(AppContext.traceNo);//流水号
            unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalId());//终端号
            unionPayBean.setCardAcceptorId(AppContext.getMerchantId());//商户号
            unionPayBean.setMsgTypeCode("00");
            unionPayBean.setBatchNo(AppContext.batchNo);
            unionPayBean.setNetMngInfoCode("001");
            unionPayBean.setOperator("01 ");

            message8583.setBean(unionPayBean);

            byte[] isoBytes = MessagePacker.pack(message8583, null);

            TransRequest request = new TransRequest();
            request.loginName = AppContext.getLoginName();
            request.deviceId = AppContext.getPhoneId();
            request.appVersion = AppContext.getAppVersion();
            request.sessionId = AppContext.getSessionId();
            request.key = AppContext.getLoginKey();
            request.setMsg8583(isoBytes);
            ResponseTransBean responseTransBean = new TransTask().execute(request);
            if("00".equals(responseTransBean.tag)) {

                byte[] resData8583 = responseTransBean.isoMessage;

                AppLogger.info("resData:" + HexUtil.toHex(resData8583));

                UnionPayBean unionPayBean1 = ResponseParser.parse(resData8583, null);

                if ("00".equals(unionPayBean1.getResponseCode())) {

                    batchNo = unionPayBean1.getBatchNo();
                    String twoKey = unionPayBean1.getSwitchingData();
                    // Example: 64 characters of switching data split at 32; the first 32 become
                    // pinKey and the last 32 become macKey.
                    int keyLen = twoKey.length() / 2;
                    pinKey = twoKey.substring(0, keyLen).toString();
                    macKey = twoKey.substring(keyLen, twoKey.length());
                    AppLogger.info("pinKey received");
                    AppLogger.info("macKey received");
                    HandlerUtil.send(handler, 2);
                } else if ("97".equals(unionPayBean1.getResponseCode())
                                || "96".equals(unionPayBean1.getResponseCode())) {
                	//签到再次尝试，
                	if(signInRetryCount == 3){
                		 // On the third attempt the count is 3, so the chain ends instead of
                		 // retrying; attempts at counts 1 and 2 send -3.
                		 HandlerUtil.send(handler, -2, getString(R.string.bind_dev_delay10));
                	}else{
                        HandlerUtil.send(handler, -3);
                	}      
                }else if("03".equals(unionPayBean1.getResponseCode())){
                	// Clears the updated flag so the next start requests parameters from the
                	// server again.
                	AppContext.setParamsUpdated(this, false);
                	HandlerUtil.send(handler, -2,  getString(R.string.init_sign_in_err_03));
                } else {
					HandlerUtil.send(handler, -2,  "033?" + unionPayBean1.getResponseCode());
                }
            }else if("01".equals(responseTransBean.tag)){
                HandlerUtil.send(handler, -2,
                        getString(R.string.login_overdue));
            } else {
                HandlerUtil.send(handler, -2,
                        "04f?" + responseTransBean.tag);
            }

        } catch (CommException ce) {
            AppLogger.error("Initialization failed-22", ce);
            HandlerUtil.send(handler, -2,  getString(R.string.network_not_connected));
        } catch (MacException ex){
            AppLogger.error("Initialization failed-2", ex);
            if(1 == ex.source){
                HandlerUtil.send(handler, -2,
                		getString(R.string.error_phone_mac));
            }else{
                HandlerUtil.send(handler, -2,
                		getString(R.string.error_msg_8583_mac));
            }
        } catch (Exception e) {
            AppLogger.error("Initialization failed-2", e);
            HandlerUtil.send(handler, -2,  "055?" + e.getMessage());
        }
    }

    /**
     * Handles the return from the device search screen started in onCreate. Only request 83474
     * with result 904363 is acted on, and setup starts only if data came back and the ME30 reports
     * connected; other results leave the screen unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 83474
                && resultCode == 904363) {
            AppLogger.info("data:" + data);
            if (data == null) {
                running = false;
                showResult(false, getString(R.string.conn_bt_divice_tips));
            } else {
                if(!AppUtils.isConnected(DeviceType.ME30)){
                    showResult(false, getString(R.string.conn_bt_divice_tips));
                }else {
                    AppLogger.info("onActivityResult...from BtSearchCenterm, sn:"
                            + data.getStringExtra("sn"));
                    startInit();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.initialization_layout);

        initViews();
        if(AppUtils.isConnected(DeviceType.ME30)
                && !"".equals(AppContext.getDeviceSn())){//验证设备是否已连接
            startInit();
        }else{
            Intent intent = new Intent(this, BtSearchNewLand.class);
            intent.putExtra("REQUEST_CODE", 83474);
            startActivityForResult(intent, 83474);
        }
    }
    @Override
    protected void onDestroy() {
        // Drops the activity's reference to its handler when it is destroyed.
        handler = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode
                || KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            return true;
        }

        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                running = false;
                finish();
                result = true;
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }
}
