/*
 * Activity that brings an MF card reader into service: it makes sure the reader is connected,
 * fetches terminal parameters and a master key from the server, signs in over ISO 8583 to get PIN
 * and MAC working keys, loads the keys into the reader and writes batch and trace numbers to its
 * user data. Network and reader calls run on short-lived background threads or inside reader
 * callbacks, and each stage reports to the handler by message code, which starts the next stage or
 * shows the result. The full order is login, master key, read batch data, sign-in, MAC key, PIN
 * key, then save batch data. When parameters were already updated, login and the master key are
 * skipped. The shared running flag stops the chain: once false, the handler drops messages and the
 * key and batch callbacks stop moving on.
 */
package com.jalsafen.zyt.mf;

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
import com.mf.mpos.lefu.CloseDeviceListener;
import com.mf.mpos.lefu.GetUserDataListener;
import com.mf.mpos.lefu.LoadMacKeyListener;
import com.mf.mpos.lefu.LoadMasterKeyListener;
import com.mf.mpos.lefu.LoadPinKeyListener;
import com.mf.mpos.lefu.SetUserDataListener;
import com.jalsafen.utils.model.request.TransRequest;
import com.jalsafen.utils.model.request.UpdateParamRequest;
import com.jalsafen.utils.phone.client.TransTask;
import com.jalsafen.utils.phone.client.UpdateParamsTask;
import com.jalsafen.utils.phone.error.CommException;
import com.jalsafen.utils.phone.response.ResponseTransBean;
import com.jalsafen.utils.phone.response.ResponseUpdateParamBean;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.iso8583.Iso8583Message;
import com.jalsafen.utils.iso8583.MessagePacker;
import com.jalsafen.utils.iso8583.ResponseParser;
import com.jalsafen.utils.iso8583.UnionPayBean;
import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.iso8583.common.TransactionType;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.common.device.BtDevice;
import com.jalsafen.zyt.common.device.ConnectionType;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;

public class InitializationMf extends Activity {

	/**
	 * Raised by each -3 message before retrying; starting at 1, the first two -3 messages retry
	 * and the third pushes it to 4 and ends in failure.
	 */
	private int retryCount = 1;
	private boolean failed = false;//初始化失败
	/**
	 * Cleared by showResult, the back key, the back button and the final handler cases; the
	 * handler and the key-loading callbacks check it before going on.
	 */
	private boolean running = true;
    
    private Button backButton;
    
    /**
     * Set by login from the parameter response and read by loadMasterKey.
     */
    private String masterKeyData;
    /**
     * Set together with macKeyData by signIn from the two halves of the switching data.
     */
    private String pinKeyData;
    private String macKeyData;
    /**
     * Batch number returned by the sign-in response, compared in syncBatchNo with the one read
     * from the reader into AppContext.batchNo.
     */
    private String batchNo;
    
    //参数更新标志，"1"时跳过主密钥导入
    private String reloadFlag = "0";
	
	
	private TextView statusText;

	/**
	 * Built on the main thread, so messages from the worker threads and reader callbacks are
	 * handled there and may update views.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(!running){
				return;
			}
			
			// Codes: 1 parameters loaded, 2 signed in, 100 done, -1 parameter or master key
			// failure, -100 reader call failure, -2 sign-in or key failure, -3 retryable failure.
			switch (msg.what) {
			case 1:
				// Recording the update lets a later startInit skip login and go straight to
				// reading batch data.
				AppContext.setParamsUpdated(InitializationMf.this,true);
				startKeyLoad();
				break;
				
			case 2:
				startMacKeyLoad();
				break;
				
			case -1:
				failed = true;
				showResult(false,getString(R.string.params_update_failed,(String)msg.obj));
				
				//登录不成功，终端绑定状态恢复为“未绑定”
				AppContext.setParamsUpdated(InitializationMf.this,false);
				AppContext.setBound(InitializationMf.this, false);
				running = false;
				// Failure also closes the reader connection on a background thread.
				AppContext.saveDevice(true, new BtDevice(DeviceType.MF, ConnectionType.BLUETOOTH), InitializationMf.this);
				closeDevice();
				break;
			case 100:
				// finish only schedules the close, so the state updates below still run.
				setResult(1604);
				showResult(true, getString(R.string.init_success));
				AppContext.setInitialized(InitializationMf.this, true);
				finish();
				
				//手机端终端绑定状态为“绑定成功”
				AppContext.setBound(InitializationMf.this,true);
								
				AppContext.setActiveDevice(InitializationMf.this, DeviceType.MF);
				running = false;
				break;
			case -100:
				String errMsg = (String)msg.obj;
				failed = true;
				
				showResult(false, getString(R.string.init_failed,errMsg));
				
				AppContext.setBound(InitializationMf.this,false);
				running = false;
				break;
			case -2:
				failed = true;
				showResult(false, getString(R.string.init_sign_in_failed,(String)msg.obj));
				
				AppContext.setBound(InitializationMf.this,false);
				running = false;
				break;
			case -3:
				retryCount ++;
				// After the third -3 the retries stop and the failure is reported as a sign-in
				// error with the text "R1".
				if(retryCount > 3){
					handler.removeMessages(-3);
					Message timeOut = new Message();
					timeOut.what = -2;
					timeOut.obj = (String)"R1";
					handler.sendMessage(timeOut);
				}else{
					retryLogin();
				}
				
				break;
			}
		}
	};
	
	
	/**
	 * 写入设备用户数据0
	 * @param traceNo
	 */
	private void saveTraceNo(String traceNo){
	
		// Writes the given value to user-data slot 0; on success it chains saveBatchNo with
		// AppContext.traceNo, so both slots are written before success is reported.
		AppContext.mfController.MfsetUserData(0, traceNo, new SetUserDataListener() {
			
			@Override
			public void onSetUserDataSucc() {
				AppLogger.info("保存批次号成功");
				saveBatchNo(AppContext.traceNo);
			}
			
			@Override
			public void onError(int code, String msg) {
				AppLogger.info("12保存流水号失败errCode:" + code + ",errDesc:" + msg);			
				HandlerUtil.sendMessage(handler,-100,getString(R.string.error_call_dev,":E14#")+code);
			}
		}, 6000);
	
		
	}
	
	
	
	
	/**
	 * Swaps in the result layout, so the views are looked up again; clearing running first makes
	 * the handler ignore any late messages.
	 */
	private void showResult(boolean succ,String msg){
		running = false;
		setContentView(R.layout.initialization_result_layout);
		
		ImageView title = (ImageView) this.findViewById(R.id.title);
	    title.setImageResource(R.drawable.mf60_face);
	    backButton = (Button) this.findViewById(R.id.back);
		statusText = (TextView) this.findViewById(R.id.initialing_label);
		statusText.setText(msg);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
	}
	
	
	/**
	 * 写入设备用户数据1
	 */
	private void saveBatchNo(String batchNo){
	
		// Writes user-data slot 1; success here is the last step and sends 100.
		AppContext.mfController.MfsetUserData(1, batchNo, new SetUserDataListener() {
			
			@Override
			public void onSetUserDataSucc() {
				AppLogger.info("1保存流水号成功");
				HandlerUtil.sendMessage(handler,100);
			}
			
			@Override
			public void onError(int code, String msg) {
				AppLogger.info("保存批次号失败errCode:" + code + ",errDesc:" + msg);			
				HandlerUtil.sendMessage(handler,-100,getString(R.string.error_call_dev,":E13#")+code);
			
			}
		}, 6000);
	
		
	}
	
	
	
	/**
	 * Inserts sixteen '0' characters after the first 16 hex digits, e.g. a 32-digit key becomes
	 * digits 0-15, sixteen zeros, digits 16-31, which is 48 digits or 24 bytes. Input shorter than
	 * 16 characters throws.
	 */
	private byte[] toKeyBytes(String originalKey){
		
		String key = originalKey.substring(0, 16);
		
		String sub2 = originalKey.substring(16, originalKey.length());
		String newKey = key + "0000000000000000" +sub2;
		
		return AppUtils.hexToBytes(newKey);
	}
	
	
	/**
	 * 开始初始化
	 */
	private void startInit(){
		// Blocking work runs off the main thread; any exception becomes a -100 device error.
		new Thread(){
			@Override
			public void run() {
				try {
					// Parameters already updated means the master key is already loaded, so only
					// batch data is read before sign-in.
					if(AppContext.isParamsUpdated()){
				      readBatchNo();	
					}else{
					  login();
					}
				} catch (Exception e) {
					  HandlerUtil.sendMessage(handler, -100, getString(R.string.error_call_dev,":E07"));
					
				}
			}			
		}.start();
	}
	
	/**
	 * 重新登录
	 */
	private void retryLogin(){
		new Thread(){
			
			public void run(){
				 // Resetting the flag makes a retry take the full path through the master key
				 // again.
				 reloadFlag = "0";
				 login();		
			}
		}.start();
	}
	  
	
	
	/**
	 * 更新终端参数
	 */
	 private void login(){
		 
		   // Blocking request to the parameter service; every outcome other than tag "00" sends
		   // -1, which resets the update and binding state.
		   try {			   		   
			    UpdateParamRequest updateParamReq = new UpdateParamRequest();
			    updateParamReq.loginName = AppContext.getLoginName();
			    updateParamReq.deviceId = AppContext.getPhoneId();
				updateParamReq.appVersion = AppContext.getAppVersion();
				updateParamReq.sessionId = AppContext.getSessionId();
				updateParamReq.key = AppContext.getLoginKey();
				updateParamReq.setUpdateParam(AppContext.getDeviceSn(), reloadFlag);
				AppLogger.info("debug-2"+updateParamReq.toString());
				ResponseUpdateParamBean respBean = new UpdateParamsTask().execute(updateParamReq);
				if ("00".equals(respBean.tag)) {
					  masterKeyData = respBean.masterKeyValue;
					  AppContext.setTerminalCode(InitializationMf.this, respBean.terminalCode);
				      AppContext.setShopCode(InitializationMf.this, respBean.shopCode);
					  HandlerUtil.sendMessage(handler,1);
				}else if("01".equals(respBean.tag)) {
					HandlerUtil.sendMessage(handler,-1,getString(R.string.login_overdue));
					return;
				}else if ("02".equals(respBean.tag)) {
					HandlerUtil.sendMessage(handler,-1,getString(R.string.error_request,getString(R.string.error_phone_mac)));
					return;	
				}else if ("03".equals(respBean.tag)) {
					HandlerUtil.sendMessage(handler,-1,getString(R.string.params_update_failed_01));
				}else if ("04".equals(respBean.tag)) {
					HandlerUtil.sendMessage(handler,-1,getString(R.string.params_update_failed_02));
				}else if ("05".equals(respBean.tag)) {
					HandlerUtil.sendMessage(handler,-1,getString(R.string.params_update_failed_03));
				}else{
				   // Unknown tags are shown raw after the "01?" prefix.
				   HandlerUtil.sendMessage(handler, -1,"01?"+respBean.tag);
				}
			}catch (CommException e) {
				AppLogger.error("Initialization-1", e);
				HandlerUtil.sendMessage(handler,-1,getString(R.string.network_not_connected));
			}catch (MacException e) {
				AppLogger.error("Initialization-2", e);
				// MacException code 1 is reported as a phone-side MAC error, any other code as an
				// ISO 8583 MAC error.
				if(1 == e.code) {
					HandlerUtil.sendMessage(handler,-1,getString(R.string.error_phone_mac));
				}else {
					HandlerUtil.sendMessage(handler,-1,getString(R.string.error_msg_8583_mac));
				}
			} catch (Exception e) {
				AppLogger.error("Initialization-3", e);
				HandlerUtil.sendMessage(handler,-1,":E071");
			}
	 }
	  
	 /**
		 * 导入主密钥或读取批次号
		 */
		private void startKeyLoad(){
			new Thread(){
				@Override
				public void run() {
					try {
					    // A "1" flag skips the master key and goes straight to reading batch data.
					    if("1".equals(reloadFlag)) {
					    	readBatchNo();
					    }else {
					    	loadMasterKey();
					    }
					} catch (Exception e) {
						  HandlerUtil.sendMessage(handler, -100, getString(R.string.error_call_dev,":E08"));
						
					}
				}			
			}.start();
		}
		
		/**
		 * 导入mac密钥
		 */
		private void startMacKeyLoad(){
			new Thread(){
				@Override
				public void run() {
					try {
						loadMacKey();						
					} catch (Exception e) {
						  HandlerUtil.sendMessage(handler, -100, getString(R.string.error_call_dev,":E09"));
						
					}
				}			
			}.start();
		}
		
		
		/**
		 * 读取批次号和流水号
		 */
		private void readBatchNo(){

			// Reads user-data slot 0, which holds batch and trace number run together.
			AppContext.mfController.MfgetUserData(0, new GetUserDataListener() {
				
				@Override
				public void onGetUserDataSucc(String userData) {
					
					AppLogger.info("读取批次号流水号成功"+userData);
					if(TextUtils.isEmpty(userData)){
						// An empty slot, as on a new reader, starts both numbers at 000001.
						userData = "000001"+"000001";
					}
					
				    // The data is split in half, e.g. "000003000017" gives batch "000003" and
				    // trace "000017"; odd lengths give the extra character to the trace number.
				    int traceLength = userData.length()/2;						
					AppContext.batchNo = userData.substring(0, traceLength);
					AppContext.traceNo = userData.substring(traceLength, userData.length());
					// signIn blocks on network calls, so it runs on its own thread rather than
					// inside the reader callback.
					new Thread() {
						public void run() {
							AppLogger.info("debug-6");
							if(running){
							  signIn();
							}
						};
					}.start();
				}
				
				@Override
				public void onError(int code, String msg) {
					AppLogger.info("读取批次号失败errCode:" + code + ",errDesc:" + msg);			
					HandlerUtil.sendMessage(handler,-100,getString(R.string.error_call_dev,":E16#")+code);
				}
			}, 6000);
		
		}
		
		
		private void bindViews() {
			ImageView title = (ImageView) this.findViewById(R.id.title);
		    title.setImageResource(R.drawable.mf60_face);
			statusText = (TextView) this.findViewById(R.id.initialing_label);
			backButton = (Button) this.findViewById(R.id.back);
			
			backButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					running = false;
					finish();
					
				}
			});
		}
		
		
		
	    private void closeDevice() {
	    	
	    	// The close result is ignored in both callbacks.
	    	new Thread(){
				public void run() {
					AppContext.mfController.MfcloseDevice(new CloseDeviceListener() {
						
						@Override
						public void onError(int code, String msg) {							
							
						}
						
						@Override
						public void closeSucc() {
														
						}
					});
				}
			}.start();
		   					
			
		}
		
	    
	    private void finishDelayed(){
			// Runs finish on the main thread one second later, leaving the result message on
			// screen.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					finish();
				}
			}, 1000);

		}
	    
		/**
		 * 导入mac密钥
		 */
		protected void loadMacKey() {
			// A missing or short key throws here, which the caller startMacKeyLoad turns into a
			// -100 error.
			byte[] macKey = toKeyBytes(macKeyData);
			AppContext.mfController.MfloadMacKey((byte) 0, macKey, new LoadMacKeyListener() {
				
				@Override
				public void onLoadMacKeySucc() {
					AppLogger.info("导入mac密钥成功");
					if(running){
						loadPinKey();
					}
				}
				
				@Override
				public void onError(int code, String msg) {
					AppLogger.info("导入mac密钥失败:" + code + "," + msg);
					// These three codes are treated as retryable and send -3, which restarts from
					// login; other codes end with a sign-in error.
					if(51717 == code || 51714 == code || 36357 == code){
						HandlerUtil.sendMessage(handler,-3);
					}else{
						HandlerUtil.sendMessage(handler,-2,getString(R.string.error_call_dev,":E10#")+code);
					}
					
				}
			});
		}
		
		/**
		 * 导入pin密钥
		 */
		protected void loadPinKey() {
			byte[] pinKey = toKeyBytes(pinKeyData);
			AppContext.mfController.MfloadPinKey((byte) 0, pinKey, new LoadPinKeyListener() {
				
				@Override
				public void onLoadPinKeySucc() {
					AppLogger.info("导入Pin密钥成功");
					if(running){
						syncBatchNo();
					}
				}
				
				@Override
				public void onError(int code, String msg) {
					AppLogger.info("导入Pin密钥失败:" + code + "," + msg);
					// Same retry rule as the MAC key load.
					if(51717 == code || 51714 == code || 36357 == code){
						HandlerUtil.sendMessage(handler,-3);
					}else{
						HandlerUtil.sendMessage(handler,-2,getString(R.string.error_call_dev,":E11#")+code);
					}
				}
			});
			
		}
		
		/**
		 * 同步批次流水号
		 */
		public void syncBatchNo() {
			
				// A new batch from the server restarts the trace number at 000001 and writes the
				// reader data before returning.
				if(!AppContext.batchNo.equals(batchNo)) {
					AppContext.traceNo = "000001";
					AppContext.batchNo = batchNo;
					saveTraceNo(batchNo);
					return;
				}	
			
			 // Same batch: the stored trace number goes up by one, e.g. "000017" is parsed as 17
			 // and 18 is passed to AppUtils.formatNo.
			 AppContext.traceNo = AppUtils.formatNo(Integer.parseInt(AppContext.traceNo)+1);
		 
		 saveBatchNo(AppContext.traceNo);
		}
		
		/**
		 * 导入主密钥
		 */
		  public void loadMasterKey(){
			  // Needs masterKeyData from a successful login; success moves on to reading batch
			  // data.
			  byte[] rawKey = toKeyBytes(masterKeyData);	  
		  
		      AppContext.mfController.MfloadMasterKey((byte) 0, rawKey,new LoadMasterKeyListener() {
				
				@Override
				public void onLoadMasterKeySucc() {
					if(running){
						readBatchNo();
					}
				}
				
				@Override
				public void onError(int code, String msg) {
					AppLogger.info("下载主密钥失败:" + code + "," + msg);			
					// Reported as -1, so the parameter update and binding are reset just as for a
					// login failure.
					HandlerUtil.sendMessage(handler,-1,getString(R.string.error_call_dev,":E15#")+code);
					
				}
			});
		  
	  }  
	  /**
	   * 签到  
	   */
	  public void signIn() {
		  	  
		try {
			Iso8583Message requestMsg = new Iso8583Message();
			UnionPayBean unionPayBean = new UnionPayBean();	
			
			// Fields 11, 41 and 42 carry the trace number read from the reader and the terminal
			// and merchant IDs.
			requestMsg.setTransactionType(TransactionType.SIGN_IN);
			// 设置field 
			unionPayBean.setSystemsTraceAuditNumber(AppContext.traceNo);//11
			unionPayBean.setCardAcceptorTerminalId(AppContext.getTerminalId());//41
			unionPayBean.setCardAcceptorId(AppContext.getMerchantId());//42
			//消息类型编码 00签到
			unionPayBean.setMsgTypeCode("00");
			unionPayBean.setBatchNo(AppContext.batchNo);
			//网络管理信息编码
			unionPayBean.setNetMngInfoCode("001");
			//操作员
			unionPayBean.setOperator("01 ");
            requestMsg.setFields(unionPayBean);
			// No MAC key is passed when packing, since the working keys only arrive in this
			// response.
			byte[] innerCode = MessagePacker.pack(requestMsg,null);
			TransTask transTask = new TransTask();
			
			TransRequest transReq = new TransRequest();
			transReq.loginName = AppContext.getLoginName();
			transReq.deviceId = AppContext.getPhoneId();
			transReq.appVersion = AppContext.getAppVersion();
			transReq.sessionId = AppContext.getSessionId();
			transReq.key = AppContext.getLoginKey();
			transReq.setMsg8583(innerCode);
			
			ResponseTransBean transRespBean = transTask.execute(transReq);
			// Tag "00" means the server passed the message on; the ISO 8583 response code then
			// decides the outcome.
			if ("00".equals(transRespBean.tag)) {
				byte[] resData = transRespBean.isoMessage;
				
				AppLogger.info("++++++++++++++++++ InitializationMf  ------->  PosMessageDecoder.decoding ");
		        UnionPayBean respUnion = ResponseParser.parse(resData, null);    
			    
			    if("00".equals(respUnion.getResponseCode())){
				batchNo = respUnion.getBatchNo();
				String switchData = respUnion.getSwitchingData();
				// The switching data holds the PIN key in the first half and the MAC key in the
				// second; missing data throws and is reported with the "055?" prefix.
				int temLength = switchData.length()/2;
				pinKeyData = switchData.substring(0, temLength).toString();
				macKeyData = switchData.substring(temLength, switchData.length());	
				HandlerUtil.sendMessage(handler,2);	
			  }else if ("97".equals(respUnion.getResponseCode()) || "96".equals(respUnion.getResponseCode()) ) {
				// Codes 96 and 97 retry through -3 unless retryCount has reached 3, in which case
				// the failure is reported directly.
				if(retryCount == 3) {
					HandlerUtil.sendMessage(handler,-2,getString(R.string.bind_dev_delay10));
				}else {
					HandlerUtil.sendMessage(handler,-3);
				}
				return;
			  }else if ("03".equals(respUnion.getResponseCode())){
				  // Clearing the update flag makes the next startInit run the parameter update
				  // again instead of only signing in.
				  AppContext.setParamsUpdated(InitializationMf.this,false);
				  HandlerUtil.sendMessage(handler,-2,getString(R.string.init_sign_in_err_03));
			  }else {
				HandlerUtil.sendMessage(handler,-2,"033?"+respUnion.getResponseCode());
				return;
		        }
			}else if("01".equals(transRespBean.tag)){
			    HandlerUtil.sendMessage(handler,-2,getString(R.string.login_overdue));
			}else{
				HandlerUtil.sendMessage(handler,-2,"04f?"+transRespBean.tag);
			}
		}catch (CommException e) {
			HandlerUtil.sendMessage(handler,-2,getString(R.string.network_not_connected));
		}catch (MacException e) {
			AppLogger.error("Initialization failed-2", e);
			if(1 == e.code) {
				HandlerUtil.sendMessage(handler,-2,getString(R.string.error_phone_mac));
			}else {
				HandlerUtil.sendMessage(handler,-2,getString(R.string.error_msg_8583_mac));
			}
		}catch (Exception e) {
			AppLogger.error("Initialization failed-2", e);
			HandlerUtil.sendMessage(handler,-2,"055?"+e.getMessage());
		}
		
	}
	  
	  @Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Only the reader search result is handled; without data, or with the reader still not
			// connected, the failure is shown and the screen closes a second later.
			if(requestCode == 904830 && resultCode == 906666){
				AppLogger.info("data:"+data);
				if(null == data){					
					running = false;
					showResult(false,getString(R.string.conn_bt_divice_tips));
				    finishDelayed();
					
			    }else if(AppUtils.isConnected(DeviceType.MF)){					
					AppLogger.info("onActivityResult...from BtSearch, sn:"+data.getStringExtra("sn"));
					startInit();
			    }else{
					showResult(false,getString(R.string.conn_bt_divice_tips));
				    finishDelayed();
				}
				
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.initialization_layout);
			bindViews();
			//如果设备已连接 直接初始化
			if(AppUtils.isConnected(DeviceType.MF) && !"".equals(AppContext.getDeviceSn())){
				startInit();
				return;
			}else{			
			    Intent intent = new Intent(this,BtSearchMF.class);
			    intent.putExtra("REQUEST_CODE",  904830);
				startActivityForResult(intent, 904830);
			}
		}
		@Override
		protected void onDestroy() {
			handler = null;
			super.onDestroy();
		}
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Volume keys are swallowed; the back key stops the chain before closing.
			if(KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode){
				return true;
			}
			
			if(KeyEvent.KEYCODE_BACK == keyCode){
				running = false;
				finish();				
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}
		
		@Override
		protected void onPause() {
			try {
				// sleep is static, so this pauses the main thread for one second before the pause
				// completes.
				new Thread().sleep(1000);
			} catch (InterruptedException e) {			
				e.printStackTrace();
			}
			super.onPause();
		}
	  
}
