/*
 * Shows the security-center screen, whose back, change-password and logout rows are all handled in
 * onClick. On logout, a LogoutRequest is built from the current AppContext session and sent on a
 * background thread through requestLogout. At the same moment, closeDeviceAndLogout runs on the UI
 * thread. closeDeviceAndLogout picks the branch that matches AppContext's device type and requires
 * a non-null controller and a connected flag. It then clears the session, starts UILogin and
 * finishes the activities held by SessionManager. logoutHandler is the only place the background
 * request reports back, and it just resets logoutInProgress and the progress dialog.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.landicorp.b.a.e;
import com.dornenex.push.manager.PushManager;
import com.lefu8.jtf.R;
import com.newland.controller.Listener.CloseDeviceListener;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.phone.client.LefuTongLogoutTask;
import com.jalsafen.utils.phone.model.request.LogoutRequest;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.SessionManager;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.util.constant.ErrorCategory;

public class UISafeCenter extends Activity implements View.OnClickListener{

	private boolean logoutInProgress=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.safe_center);
		initViews();
	}

	private void initViews() {
		((TextView)findViewById(R.id.main_head_title)).setText(R.string.safe_center_titile);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		
		findViewById(R.id.safe_center_changepwd).setOnClickListener(this);
		findViewById(R.id.safe_center_logout).setOnClickListener(this);
	}

	/**
	 * The handler is built while the activity is constructed on the UI thread, so messages posted
	 * from the logout thread are handled there; every message only resets the flag and dismisses
	 * the progress dialog, whatever its what value.
	 */
	private Handler logoutHandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			logoutInProgress=false;
			AppUtils.dismissProgress();
			switch(msg.what){
			default:
				break;
			}
		}
		
	};
	
	/**
	 * This runs on the worker thread started in onClick, and execute is called synchronously. A
	 * tag equal to "00", any other tag and an exception all post the same empty message 0, so the
	 * UI side gets exactly one signal per attempt and does not learn the outcome.
	 */
	private void requestLogout(LogoutRequest req){
		try {
			LefuTongLogoutTask logouttask=new LefuTongLogoutTask();
			if("00".equals(logouttask.execute(req).tag)){
				logoutHandler.sendEmptyMessage(0);
			}
			else{
				logoutHandler.sendEmptyMessage(0);
			}
		} catch (Exception e) {
			AppLogger.logError("MerchantScreen", e);
			logoutHandler.sendEmptyMessage(0);
		}
		
	}
	
	/**
	 * Push is stopped before any device branch. For M35, ME30 and ME11, clearing the session and
	 * starting UILogin happen only inside the device callback, so nothing navigates until it
	 * fires; ME30 and ME11 log the described eventId and stay on this screen when it is non-zero.
	 * The other types call their controller and navigate at once. An unknown type, a null
	 * controller or a disconnected device falls through to the plain clear-and-navigate branch.
	 */
	private void closeDeviceAndLogout(){
		PushManager.stopPush(UISafeCenter.this);
		//逐个判断设备类型，调对应生产商接口关闭设备退出
		try{
			if(AppContext.getDeviceType()==DeviceType.M35&&AppContext.deviceController!=null&&AppUtils.isDeviceConnected(DeviceType.M35)){
				AppContext.deviceController.a(new e.u(){

					@Override
					public void a() {
						AppUtils.releaseDevice(DeviceType.M35);
						// In every branch clearSession comes first, then UILogin is started, and
						// finishAll runs last.
						AppContext.clearSession(UISafeCenter.this);
						Intent intent = new Intent(UISafeCenter.this,
								UILogin.class);
						startActivity(intent);
						SessionManager.getInstance().finishAll();
					}
					
				});
			}
			else if(AppContext.getDeviceType()==DeviceType.C821&&AppContext.c821Controller!=null&&AppUtils.isDeviceConnected(DeviceType.C821)){
				AppContext.c821Controller.a();
				AppContext.clearSession(UISafeCenter.this);
				startActivity(new Intent(UISafeCenter.this,
						UILogin.class));
				SessionManager.getInstance().finishAll();
			}
			else if(AppContext.getDeviceType()==DeviceType.ME30&&AppContext.me30Controller!=null&&AppUtils.isDeviceConnected(DeviceType.ME30)){
				AppContext.me30Controller.closeDevice(new CloseDeviceListener(){

					@Override
					public void result(int eventId) {
						if(eventId==0){
							AppContext.clearSession(UISafeCenter.this);
							Intent intent = new Intent(UISafeCenter.this,
									UILogin.class);
							startActivity(intent);
							SessionManager.getInstance().finishAll();
						}
						else{
							AppLogger.log("close the ME30 bluetooth failed eventId:" + AppContext.errorMessages.describe(eventId, ErrorCategory.NL));
						}
					}
					
				});
			}
			else if(AppContext.getDeviceType()==DeviceType.ME11&&AppContext.me11Controller!=null&&AppContext.deviceConnected){
				// This is the only branch that shows a progress dialog; the callback dismisses it
				// only in its success branch.
				AppUtils.showProgress(this);
				// Captured so the callback can log elapsed milliseconds; a close that reports 850
				// ms after this line logs "use time850".
				final long startTime2=System.currentTimeMillis();
				AppContext.me11Controller.adCloseDevice(new CloseDeviceListener(){

					@Override
					public void result(int eventId) {
						if (eventId == 0) {
							AppLogger.log("close the ME11 ....use time"
									+ (System.currentTimeMillis() - startTime2));
							AppUtils.dismissProgress();
							AppContext.clearSession(UISafeCenter.this);
							Intent intent = new Intent(
									UISafeCenter.this,
									UILogin.class);
							startActivity(intent);
							SessionManager.getInstance().finishAll();
						} else {
							AppLogger.log("close the ME11 failed eventId:"
									+ AppContext.errorMessages.describe(eventId,
											ErrorCategory.NL));
						}
					}
					
				});
			}
			else if(AppContext.getDeviceType()==DeviceType.M1210&&AppContext.m1210Controller!=null&&AppContext.deviceConnected){
				AppContext.m1210Controller.b();
				AppContext.clearSession(UISafeCenter.this);
				startActivity(new Intent(UISafeCenter.this,
						UILogin.class));
				SessionManager.getInstance().finishAll();
			}
			else if(AppContext.getDeviceType()==DeviceType.M188&&AppContext.m188Controller!=null&&AppContext.btBbposConnected){
				AppContext.m188Controller.e();
				AppContext.clearSession(UISafeCenter.this);
				startActivity(new Intent(UISafeCenter.this,
						UILogin.class));
				SessionManager.getInstance().finishAll();
			}
			else if(AppContext.getDeviceType()==DeviceType.Qpos&&AppContext.qposService!=null&&AppUtils.isDeviceConnected(DeviceType.Qpos)){
				// Both Qpos calls run, in this order, before the session is cleared.
				AppContext.qposService.l();
				AppContext.qposService.s();
				AppContext.clearSession(UISafeCenter.this);
				startActivity(new Intent(UISafeCenter.this,
						UILogin.class));
				SessionManager.getInstance().finishAll();
			}
			else{
				AppContext.clearSession(UISafeCenter.this);
	    		startActivity(new Intent(UISafeCenter.this,
						UILogin.class));
	    		SessionManager.getInstance().finishAll();
			}
		}catch(Exception ex){
			// An exception thrown synchronously in any branch above still clears the session and
			// opens UILogin. Exceptions raised later inside a device callback are not caught here.
			AppContext.clearSession(UISafeCenter.this);
    		startActivity(new Intent(UISafeCenter.this,
					UILogin.class));
    		SessionManager.getInstance().finishAll();
		}
	}

	@Override
	public void onClick(View v) {
		// Each id is one of the views wired in initViews; back only finishes this activity and
		// leaves the session intact.
		switch(v.getId()){
		case R.id.safe_center_changepwd:
			startActivity(new Intent(UISafeCenter.this,UIChgPwd.class));
			break;
		case R.id.main_head_back:
			finish();
			break;
		case R.id.safe_center_logout:
			// The server logout runs on its own thread and is not awaited; device close and
			// navigation start at once on the UI thread.
			// the session's values are read here, before closeDeviceAndLogout clears them
			final LogoutRequest req=new LogoutRequest();
			req.loginName=AppContext.getLoginName();
			req.deviceSn=AppContext.getDeviceSn();
			req.appVersion=AppContext.getAppVersion();
			req.terminalNo=AppContext.getTerminalNo();
			req.key = AppContext.getLoginKey();
			req.setToken(AppContext.getToken());
			new Thread(){
				public void run() {
					requestLogout(req);
				}
			}.start();
			closeDeviceAndLogout();
			break;
		default:
			break;
		}
	}
	
	

}
