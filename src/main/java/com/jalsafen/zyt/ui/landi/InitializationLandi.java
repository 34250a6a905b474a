/*
 * Runs terminal initialization for a Bluetooth card device. It makes sure the device is connected,
 * logs in to fetch parameters, loads keys, performs an ISO 8583 sign-in, imports the returned
 * working keys and stores batch and trace numbers on the device. Network and device work run on
 * background threads, and each step reports by posting a numbered message to the handler, which
 * starts the next step or shows the final result. The loginMode field decides whether the step
 * after login reads the batch number directly ("1") or loads the master key first ("0"), and the
 * active flag stops the chain once the user leaves or a result is shown. Success ends with message
 * 100, failures with -1, -2 or -100, and -3 retries through login.
 */
package com.jalsafen.zyt.ui.landi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.landicorp.b.a.e.bh;
import com.landicorp.b.a.e.bm;
import com.landicorp.b.a.e.bn;
import com.landicorp.b.a.e.bo;
import com.landicorp.b.a.e.cv;
import com.landicorp.b.a.e.u;
import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.MessagePacker;
import com.jalsafen.utils.iso8583.ResponseParser;
import com.jalsafen.utils.iso8583.util.HexUtil;
import com.jalsafen.utils.iso8583.common.TransactionType;
import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.model.request.TransRequest;
import com.jalsafen.utils.model.request.UpdateParamRequest;
import com.jalsafen.utils.phone.client.TransTask;
import com.jalsafen.utils.phone.client.UpdateParamsTask;
import com.jalsafen.utils.phone.error.CommException;
import com.jalsafen.utils.phone.response.ResponseTransBean;
import com.jalsafen.utils.phone.response.ResponseUpdateParamBean;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.common.device.BtDevice;
import com.jalsafen.zyt.common.device.ConnectionType;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;

public class InitializationLandi  extends Activity{

	private boolean failed=false;
	/**
	 * Cleared by the back button, the back key, showResult and every final handler case; the
	 * handler and several device callbacks check it, so a chain still running stops once it is
	 * false.
	 */
	private boolean active=true;
	/**
	 * Raised by each -3 message; signIn sends a final failure instead of -3 when it equals 3, and
	 * the handler gives up once it passes 3.
	 */
	private int retryCount=1; //试图尝试的次数
	
	private TextView initialingLabel;
	private Button backButton;
	
	/**
	 * Batch number taken from the sign-in response; checkBatchNo compares it with
	 * AppContext.batchNo, which readBatchNo filled from the device.
	 */
	private String batchNo;
	/**
	 * Set from the login response and turned into raw key bytes by downloadMainKey.
	 */
	private String mainKeyData;
	/**
	 * PIN and MAC key data are the first and second halves of the sign-in switching data, both
	 * converted by buildRawKey during key import.
	 */
	private String pinKeyData;
	private String macKeyData;

	/**
	 * Written on background threads before login; startKeyPhase reads it after a successful login
	 * to pick the next step.
	 */
	private String loginMode="1"; //登录模式 "1" 登录后读取批次号 "0" 登录后下载主密钥
	/**
	 * Shows the progress layout, then either opens the Bluetooth search screen for a result
	 * (device not connected, or stored device serial empty) or starts initialization at once; the
	 * search result comes back in onActivityResult.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.initialization_layout);
		bindViews(); //初始化视图控件
		//判断是需要连接蓝牙
		if(!AppUtils.isConnected(DeviceType.M35) || "".equals(AppContext.getDeviceSn())){
			//需要重新连接蓝牙，进入蓝牙搜索界面
			Intent sIntent = new Intent(this,BtSearchLandi.class);
			sIntent.putExtra("REQUEST_CODE", 904830);
			this.startActivityForResult(sIntent,904830);
		}else{
			//不需要连接蓝牙，直接初始化
			startInit();
		}
	}
	
	@Override
	protected void onDestroy() {
		handler=null; //手动将该对象置为不可用
		super.onDestroy();
	}
	/**
	 * 绑定视图控件
	 */
	private void bindViews(){
		((android.widget.ImageView)findViewById(R.id.title)).setImageResource(R.drawable.m35_face);
		// The title defaults to the M35 image; a trimmed device model of "0" swaps in the M18
		// image.
		if(AppContext.getDeviceModel(this).trim().equals("0")){
			((android.widget.ImageView)findViewById(R.id.title)).setImageResource(R.drawable.m18_face);	
		}
		initialingLabel=(TextView)findViewById(R.id.initialing_label);
		backButton=(Button) findViewById(R.id.back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Marking the screen inactive before finishing stops the handler and pending
				// callbacks from continuing the chain.
				active=false;
				finish();
			}
		});
		
	}
	
	/**
	 * 关闭蓝牙
	 */
	private void closeBluetooth(){
		// Runs the device call on its own thread; when the callback fires it logs and releases the
		// M35 device through AppUtils.
		new Thread(){
			@Override
			public void run() {
				AppContext.deviceController.a(new u() {
					@Override
					public void a() {
						AppLogger.info("close the M35 bluetooth --");
						AppUtils.releaseDevice(DeviceType.M35);
					}
				});
			}
		}.start();
	}
	
	/**
	 * 延迟一秒种finish
	 */
	private void finishDelayed(){
		// Posted through the handler so that finish runs on the main thread one second later,
		// after the failure text has been shown.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish(); //finish当前界面
			}
		}, 1000);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the Bluetooth search request with this result code is handled here; any other
		// combination just goes to the superclass.
		if(requestCode== 904830 && resultCode== 904831){
			AppLogger.info("data:"+data); 
			// No result data, or a device that is still not connected, ends with a failure message
			// and a delayed finish; otherwise initialization starts.
			if(data==null){
				active=false;
				showResult(false,getString(R.string.conn_bt_divice_tips));
				finishDelayed(); //finish当前界面
			}else{
				if(!AppUtils.isConnected(DeviceType.M35)){
					showResult(false,getString(R.string.conn_bt_divice_tips));
					finishDelayed(); //finish当前界面
				}else{
					AppLogger.info("onActivityResult...from BtSearch, sn:"+data.getStringExtra("sn")); 
					startInit();
				}
				
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean bool = true;
    	// Volume keys are consumed by returning true, so they have no effect on this screen.
    	if(KeyEvent.KEYCODE_VOLUME_DOWN==keyCode || KeyEvent.KEYCODE_VOLUME_UP==keyCode){
    		return bool;
    	}
        // The back key acts like the back button: stop the chain, then finish.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
        	active=false;
            finish();
        } else {
            bool = super.onKeyDown(keyCode, event);
        }

        return bool;
    }
    
    @Override
    protected void onPause() {
    	// Blocks the calling thread for one second before the pause completes.
    	try {
			new Thread();
			Thread.sleep(1000L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	super.onPause();
    }

	/**
	 * 初始化
	 */
	private void startInit(){
		// Runs on a background thread because login and the device call block; any exception
		// becomes a device failure (-100) with code E07.
		new Thread(){
			@Override
			public void run() {
				try {
					//=== 设备参数未配置时先登录下载参数，否则直接读取批次号、流水号
					if (!AppContext.hasDeviceParams()) {
						loginMode="1"; //批次号签到
						login(); //登录并下载参数
					} else {
						//=== 读取批次号，流水号
						readBatchNo();
					}
				} catch (Exception e) {
					HandlerUtil.sendMessage(handler, -100, getString(R.string.error_call_dev, ":E07"));
				}
			};
		}.start();
	}
	
	/**
	 * 重试登陆
	 */
	private void retryLogin(){
		// Retry path after a -3 message: mode "0" makes the step after login load the master key,
		// then read the batch number and sign in again.
		new Thread(){
			@Override
			public void run() {
				loginMode="0";
				login(); //重试登陆--主要是重试签到协议
			};
		}.start();
	}
	
	/**
	 * 登录
	 */
	private void login(){
		// Blocks on the parameter request, so it runs off the main thread; the outcome is always
		// posted: 1 on tag "00", -1 for any other tag or any exception.
		try {
			UpdateParamRequest updateParamRequest = new UpdateParamRequest();
			updateParamRequest.terminalCode = AppContext.getTerminalCode();
			updateParamRequest.sn = AppContext.getSn();
			updateParamRequest.updateFlag = AppContext.getUpdateFlag();
			updateParamRequest.shopCode = AppContext.getShopCode();
			updateParamRequest.key = AppContext.getLoginKey();
			updateParamRequest.setUpdateParam(AppContext.getDeviceSn(),loginMode); //设置设备号和登录模式
			AppLogger.info("debug-2"+updateParamRequest.toString());
			ResponseUpdateParamBean updateParamResponse = new UpdateParamsTask().execute(updateParamRequest);
			// Tag "00" keeps the master key data and saves the new terminal and shop codes before
			// message 1 starts the key phase.
			if ("00".equals(updateParamResponse.tag)) {
				mainKeyData = updateParamResponse.masterKeyValue;
				AppContext.saveTerminalCode(this, updateParamResponse.terminalCode);
				AppContext.saveShopCode(this, updateParamResponse.shopCode);
				HandlerUtil.sendEmptyMessage(handler, 1);
			} else if ("01".equals(updateParamResponse.tag)) {
				HandlerUtil.sendMessage(handler, -1, getString(R.string.login_overdue));
			}else if ("02".equals(updateParamResponse.tag)) {
				HandlerUtil.sendMessage(handler, -1, getString(R.string.error_request, getString(R.string.error_phone_mac)));
			}else if ("03".equals(updateParamResponse.tag)) {
				HandlerUtil.sendMessage(handler, -1, getString(R.string.params_update_failed_01));
			}	else if ("04".equals(updateParamResponse.tag)) {
				HandlerUtil.sendMessage(handler, -1, getString(R.string.params_update_failed_02));
			}	else if ("05".equals(updateParamResponse.tag)) {
				HandlerUtil.sendMessage(handler, -1, getString(R.string.params_update_failed_03));
			}
			else {
				// Unknown tags are shown raw after the "01?" prefix, e.g. tag "09" gives "01?09".
				HandlerUtil.sendMessage(handler, -1, "01?" + updateParamResponse.tag);
			}
		} catch (CommException e) {
			AppLogger.error("Initialization-1", e);
			HandlerUtil.sendMessage(handler, -1, getString(R.string.network_not_connected));
		} catch (MacException e) {
			AppLogger.error("Initialization-2", e);
			// A MacException with code 1 gets the phone MAC message; any other code gets the ISO
			// 8583 MAC message.
			if (1 == e.code) {
				HandlerUtil.sendMessage(handler, -1, getString(R.string.error_phone_mac));
			} else {
				HandlerUtil.sendMessage(handler, -1, getString(R.string.error_msg_8583_mac));
			}
		} catch (Exception e) {
			AppLogger.error("Initialization-3", e);
			HandlerUtil.sendMessage(handler, -1, ":E071");
		}
	}
	
	/**
	 * Started by message 1 after login: mode "1" goes straight to reading the batch number, mode
	 * "0" loads the master key first; exceptions become -100 with E08.
	 */
	private void startKeyPhase(){
		new Thread(){
			@Override
			public void run() {
				try {
					if("1".equals(loginMode)){ //读取批次号流程
						readBatchNo();
					}else{
						downloadMainKey(); //下载主密钥
					}
				} catch (Exception e) {
					HandlerUtil.sendMessage(handler, -100, getString(R.string.error_call_dev, ":E08"));
				}
			};
		}.start();
	}
	
	/**
	 * Started by message 2 after sign-in; exceptions thrown while starting the import become -100
	 * with E09.
	 */
	private void startMacKeyImport(){
		new Thread() {
			@Override
			public void run() {
				try {
					importMacKey(); //导入mac密钥
				} catch (Exception e) {
					HandlerUtil.sendMessage(handler, -100, getString(R.string.error_call_dev, ":E09"));
				}
			};
		}.start();
	}
	
	/**
	 * 读取批次号流水号
	 */
	private void readBatchNo() {
		// The success callback gets one string holding the batch and trace numbers back to back;
		// the error callback posts -100 with E16 and the error code.
		AppContext.deviceController.a(0, new bh() {
			@Override
			public void a(int errCode, String errDesc) {
				AppLogger.info("读取批次号失败"+"errCode:"+errCode+",errDesc:"+errDesc);
				HandlerUtil.sendMessage(handler, -100, getString(R.string.error_call_dev, ":E16#")+errCode);
			}
			@Override
			public void a(String exBatchNo) {
				AppLogger.info("读取批次号流水号成功"+exBatchNo);
				// An empty or null string falls back to "000001000001", which splits into batch
				// "000001" and trace "000001".
				if(TextUtils.isEmpty(exBatchNo)){
					exBatchNo = "000001000001";
				}
				// Splits at half the length: "000123000045" gives batch "000123" and trace
				// "000045"; with an odd length the trace half gets the extra character.
				int length = exBatchNo.length()/2;
				AppContext.batchNo = exBatchNo.substring(0, length);
				AppContext.traceNo = exBatchNo.substring(length,exBatchNo.length());
				// Sign-in does network I/O, so it runs on a new thread instead of inside the
				// callback, and only if the screen is still active.
				new Thread(){
					@Override
					public void run() {
						AppLogger.info("debug-6");
						if(active){
							signIn(); //签到 
						}
					};
				}.start();
			}
		},6000);
	}
	
	
	/**
	 * 转化成组件需要的原始密钥数据
	 * @param keyData 十六进制密钥数据
	 */
	private byte[] buildRawKey(String keyData){
		// Inserts sixteen '0' characters after the first 16 hex characters and keeps the rest; a
		// 32-character key becomes 48 hex characters, or 24 bytes. Input shorter than 16
		// characters makes substring throw.
		String rawKey = keyData.substring(0, 16)+"0000000000000000"+keyData.substring(16, keyData.length());
		return AppUtils.hexToBytes(rawKey);
	}
	/**
	 * Loads the MAC half of the sign-in key data; on success, while active, it continues with the
	 * PIN key import.
	 */
	protected void importMacKey() {
		byte[] octMacKeyData = buildRawKey(macKeyData);
		AppContext.deviceController.a(Byte.valueOf((byte) 0), octMacKeyData, new bm() {
			@Override
			public void a() {
				AppLogger.info("导入mac密钥成功"); 
				if(active){
					importPinKey(); //导入pin密钥
				}
			}
			@Override
			public void a(int errCode, String errDesc) {
				AppLogger.info("导入mac密钥失败:"+errCode+","+errDesc); 
				// These three device error codes are handled as retryable and send -3, which
				// retries through login; any other code is a sign-in failure (-2) with E10.
				if (51717 == errCode || 51714 == errCode || 36357 == errCode) {
					HandlerUtil.sendEmptyMessage(handler, -3);
				} else {
					HandlerUtil.sendMessage(handler, -2, getString(R.string.error_call_dev, ":E10#")+errCode);
				}
			}
		});
	}
	
	/**
	 * Follows the importMacKey pattern for the PIN half; success moves on to checkBatchNo, and
	 * failures post -3 or -2 with E11.
	 */
	protected void importPinKey() {
		byte[] octPinKeyData = buildRawKey(pinKeyData);
		AppContext.deviceController.a(Byte.valueOf((byte) 0), octPinKeyData,  new bo() {
			@Override
			public void a() {
				AppLogger.info("导入Pin密钥成功");
				if(active){
					checkBatchNo(); //签到-检查批次号流水号
				}
			}
			@Override
			public void a(int errCode, String errDesc) {
				AppLogger.info("导入Pin密钥失败:"+errCode+","+errDesc);
				if (51717 == errCode || 51714 == errCode || 36357 == errCode) {
					HandlerUtil.sendEmptyMessage(handler, -3);
				} else {
					HandlerUtil.sendMessage(handler, -2, getString(R.string.error_call_dev, ":E11#")+errCode);
				}
			}
		});
	}
	
	/**
	 * 检查批次号,流水号
	 */
	public void checkBatchNo(){
		// A sign-in batch that differs from the device batch resets the trace to "000001" and
		// saves both, because saveBatchNo chains into saveTraceNo; an equal batch only advances
		// and saves the trace. Either path posts 100 once the last save succeeds.
		if(!AppContext.batchNo.equals(batchNo)){
			AppContext.traceNo = "000001"; //初始化流水号1
			AppContext.batchNo = batchNo; //更新批次号
			saveBatchNo(batchNo); //保存批次号 流水号1
		}else{
			//流水号+1并保存
			AppContext.traceNo = AppUtils.formatSixDigits(Integer.parseInt(AppContext.traceNo)+1);
			saveTraceNo(AppContext.traceNo);
		}
	}

	/**
	 * 下载主密钥
	 */
	public void downloadMainKey() {
		// Reached only in mode "0", with the key from the login response; success continues with
		// readBatchNo while active, and failure is a parameter failure (-1) with E15.
		byte[] octMainKeyData = buildRawKey(mainKeyData);
		AppContext.deviceController.a(Byte.valueOf((byte) 0), octMainKeyData,  new bn() {
			@Override
			public void a() {
				if (active) {
					readBatchNo(); //读取批次号 流水号
				}
			}
			@Override
			public void a(int errCode, String errDesc) {
				AppLogger.info("下载主密钥失败:"+errCode+","+errDesc); 
				HandlerUtil.sendMessage(handler, -1, getString(R.string.error_call_dev, ":E15#")+errCode);	
			}
		});
	}
	
	/**
	 * 签到
	 */
	public void signIn() {
		// Builds an ISO 8583 sign-in message with the current trace and batch numbers, wraps it in
		// a TransRequest with the stored login fields and waits for the reply; every outcome,
		// including exceptions, is posted as message 2 or -2 or -3.
		try {
			// 发送签到
			Iso8583Message iso = new Iso8583Message();
			UnionPayBean payBean = new UnionPayBean();
			iso.setType(TransactionType.SIGN_IN);
			// 初始化
			payBean.setSystemsTraceAuditNumber(AppContext.traceNo); // 流水号
			payBean.setCardAcceptorTerminalId(AppContext.getTerminalId());
			payBean.setCardAcceptorId(AppContext.getMerchantId());
			payBean.setMsgTypeCode("00");
			payBean.setBatchNo(AppContext.batchNo);
			payBean.setNetMngInfoCode("001");
			payBean.setOperator("01 ");
			iso.setBean(payBean);
			byte[] reqData = MessagePacker.pack(iso, null);
			TransTask transTask = new TransTask();
			TransRequest transRequest = new TransRequest();
			transRequest.terminalCode = AppContext.getTerminalCode();
			transRequest.sn = AppContext.getSn();
			transRequest.updateFlag = AppContext.getUpdateFlag();
			transRequest.shopCode = AppContext.getShopCode();
			transRequest.key = AppContext.getLoginKey();
			transRequest.setMsg8583(reqData);
			ResponseTransBean transResponse = transTask.execute(transRequest);
			// Transport tag "00" only means a reply arrived; the ISO 8583 response code then
			// decides the outcome.
			if ("00".equals(transResponse.tag)) {
				byte[] resData = transResponse.isoMessage;
				AppLogger.info("resData length:" + resData.length);
				UnionPayBean SignInBean = ResponseParser.parse(resData, null);
				if ("00".equals(SignInBean.getResponseCode())) // 签到成功
				{
					batchNo = SignInBean.getBatchNo(); //获取批次号
					String switchData = SignInBean.getSwitchingData(); //获取工作密钥数据
					// 截取成两个密钥
					int switchDataLen = switchData.length()/2;
					pinKeyData = switchData.substring(0, switchDataLen).toString();
					macKeyData = switchData.substring(switchDataLen, switchData.length());
					HandlerUtil.sendEmptyMessage(handler, 2);
				} else if ("97".equals(SignInBean.getResponseCode())
						|| "96".equals(SignInBean.getResponseCode())) {
					// Codes 96 and 97 ask for a retry: if retryCount is already 3 the failure is
					// final, otherwise -3 starts another login round.
					if (this.retryCount == 3) {
						// 已经达到最大的重试次数
						HandlerUtil.sendMessage(handler, -2,getString(R.string.bind_dev_delay10));
					} else {
						HandlerUtil.sendEmptyMessage(handler, -3);
					}
				} else if ("03".equals(SignInBean.getResponseCode())) {
					AppContext.setParamsUpdated(this, false);
					HandlerUtil.sendMessage(handler, -2, getString(R.string.init_sign_in_err_03));
				} else { // 签到失败
					HandlerUtil.sendMessage(handler, -2,"033?" + SignInBean.getResponseCode());
				}
			} else if ("01".equals(transResponse.tag)) {
				HandlerUtil.sendMessage(handler, -2, getString(R.string.login_overdue));
			}else {
				HandlerUtil.sendMessage(handler, -2,"04f?" + transResponse.tag);
			}
		} catch (CommException e) {
			HandlerUtil.sendMessage(handler, -2,getString(R.string.network_not_connected));
		} catch (MacException e) {
			AppLogger.error("Initialization failed-2", e);
			if (1 == e.code) {
				HandlerUtil.sendMessage(handler, -2,getString(R.string.error_phone_mac));
			} else {
				HandlerUtil.sendMessage(handler, -2,getString(R.string.error_msg_8583_mac));
			}
		} catch (Exception e) {
			AppLogger.error("Initialization failed-2", e);
			HandlerUtil.sendMessage(handler, -2,"055?" + e.getMessage());
		}
	}
	
	/**
	 * 保存批次号、流水号
	 * @param batchNo
	 */
	private void saveBatchNo(String batchNo) {
		// On success the trace number is saved next, so message 100 comes only after both saves; a
		// failure posts -100 with E13.
		AppContext.deviceController.a(0, batchNo, new cv() {
			@Override
			public void a() {
				AppLogger.info("保存批次号成功"); 
	    		saveTraceNo(AppContext.traceNo); //保存流水号
			}
			
			@Override
			public void a(int errCode, String errDesc) {
				AppLogger.info("保存批次号失败"+"errCode:"+errCode+",errDesc:"+errDesc); 
				HandlerUtil.sendMessage(handler, -100,getString(R.string.error_call_dev, ":E13#")+errCode);
			}
		},6000);
	}
	
	private void saveTraceNo(String traceNo) {
		// Last device step of initialization: success posts 100, failure posts -100 with E14.
		AppContext.deviceController.a(1, traceNo, new cv() {
			@Override
			public void a() {
				AppLogger.info("1保存流水号成功"); 
	    		HandlerUtil.sendEmptyMessage(handler, 100);
			}
			
			@Override
			public void a(int errCode, String errDesc) {
				AppLogger.info("12保存流水号失败"+"errCode:"+errCode+",errDesc:"+errDesc); 
				HandlerUtil.sendMessage(handler, -100,getString(R.string.error_call_dev, ":E14#")+errCode);
			}
		},6000);
	}
	
	/**
	 * Created as a field on the main thread, so handleMessage runs there and may update views;
	 * background steps only post message codes and text to it.
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// Messages that arrive after the screen went inactive are dropped, so late callbacks
        	// cannot restart a finished flow.
        	if(!active){
        		return;
        	}
            switch (msg.what) {
            case -3: // 签到需重试
                // Example: retries run while retryCount becomes 2 and then 3; the next -3 makes it
                // 4, clears queued -3 messages and posts a final -2 with "R1".
                retryCount++;
                if (retryCount <= 3) {
                    retryLogin();
                } else {
                    handler.removeMessages(-3);
                    Message message = new Message();
                    message.what=-2;
                    message.obj="R1";
                    handler.sendMessage(message);
                }
                break;
            case 1: // 登录成功
            		AppContext.setParamsUpdated(InitializationLandi.this, true);
                    startKeyPhase(); 
                break;
            // Parameter failure clears the params-updated and init-success flags, records the
            // Bluetooth device through updateBtDevice and closes the Bluetooth link.
            case -1: // 参数更新失败
                String tips = (String)msg.obj;
                failed=true;
                showResult(false, getString(R.string.params_update_failed, tips));
                AppContext.setParamsUpdated(InitializationLandi.this, false);
            	AppContext.setInitSuccess(InitializationLandi.this, false);
            	active=false;
            	AppContext.updateBtDevice(true, new BtDevice(DeviceType.M35, ConnectionType.BLUETOOTH), InitializationLandi.this);
            	closeBluetooth();
            	showResult(false, getString(R.string.params_update_failed, tips));
                break;
            // Sign-in failure clears only init-success and leaves the params-updated flag as it
            // was.
            case -2: // 签到失败
                String msgError = (String)msg.obj;
         		failed=true;
                showResult(false, getString(R.string.init_sign_in_failed, msgError));
                AppContext.setInitSuccess(InitializationLandi.this, false);
				active=false;
				showResult(false, getString(R.string.init_sign_in_failed, msgError));
                break;
            // Success sets result code 1604 for the caller, marks initialization done and saves
            // the device type; showResult then finishes the activity.
            case 100: // 初始化成功
            	setResult(1604);
            	showResult(true, getString(R.string.init_success));
            	AppContext.initialized = true;
            	AppContext.setInitSuccess(InitializationLandi.this, true);
            	AppContext.saveDeviceType(InitializationLandi.this,DeviceType.M35); //保存设备型号
            	active=false;
            	showResult(true, getString(R.string.init_success));
                break;
            case 2: // 签到成功，导入mac密钥
            	startMacKeyImport();
            	break;
            // Device command failure clears init-success and shows the message; unlike case -1 it
            // leaves the Bluetooth link open.
            case -100: // 设备指令失败
            		 String errorMsg = (String)msg.obj;
                     failed=true;
                     AppContext.setInitSuccess(InitializationLandi.this, false);
                     active=false;
                     showResult(false, getString(R.string.init_failed,errorMsg));
            	break;
            default:
            	break;
            }
        }
    };
    
    /**
     * 显示结果集
     * @param success
     */
	private void showResult(boolean success,String txt) {
		// Replaces the whole layout, so the title image, label and back button are looked up
		// again; the earlier view references belong to the discarded layout.
		active=false;
		setContentView(R.layout.initialization_result_layout);
		((android.widget.ImageView)findViewById(R.id.title)).setImageResource(R.drawable.m35_face);
		if(AppContext.getDeviceModel(this).trim().equals("0")){
			((android.widget.ImageView)findViewById(R.id.title)).setImageResource(R.drawable.m18_face);	
		}
		backButton=(Button) findViewById(R.id.back);
		initialingLabel=(TextView)findViewById(R.id.initialing_label);
		initialingLabel.setText(txt);
		// This back button only finishes, since active is already false by this point.
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        // On success the activity finishes as soon as the result layout is set.
        if (success) {
            finish();
        }
	}
}
