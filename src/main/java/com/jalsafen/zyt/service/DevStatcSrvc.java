/*
 * Reports device details to the server: phone id, model, screen size, OS version, customer number,
 * carrier code, network type and app version. When the reply's result is "SUCCESS", the device is
 * marked as reported in AppContext. onStartCommand copies the start id into the intent so the
 * handler can stop the service with that id when it finishes. API errors with code 803 are
 * translated before logging; other API errors are logged raw. Any other exception is logged and
 * swallowed.
 */
package com.jalsafen.zyt.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.model.ApiResult;
import com.jalsafen.utils.parse.ResponseParser;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.constant.ErrorCategory;

import java.util.HashMap;
import java.util.Map;

public class DevStatcSrvc extends IntentService {

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	public DevStatcSrvc(){
		super("DevStatcSrvc");
	}
	
	private static final String EXTRA_START_ID = "DevStatcSrvc.startId";
	
	/**
	 * A null intent gets no extra, and the handler then falls back to -1.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			intent.putExtra(EXTRA_START_ID, startId);
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent arg0) {
		try{
			Map<String, String> map = new HashMap<String, String>();
			map.put("externalId", AppContext.getPhoneId());
			map.put("deviceModel", Build.MODEL);
			// Formats the screen size as width x height, for example 1080x1920.
			map.put("resolution", AppContext.getScreenWidth() + "x" + AppContext.getScreenHeight());
			map.put("operSys", "android");
			map.put("osVersion", Build.VERSION.RELEASE);
			map.put("customerNo", AppContext.getCustomerNo());
			map.put("carrier", getCarrierCode());
			map.put("networkType", getNetworkType());
			map.put("versionCode", AppContext.appVersion);
			String url = "https://app.service.example/customerapp/cfg/setphoneinfo";
			ApiResult obj = ResponseParser.parseExecResult(HttpClient.post(map, AppContext.getRequestKey(), url));
			AppLogger.info("result:" + obj.result + ",errMsg:" + obj.reason);
			if ("SUCCESS".equals(obj.result)) {
				AppContext.setDeviceInfoReported(this, true);
			}
		}catch(ApiException ae){
			// Code 803 messages go through errorMessages with ErrorCategory.LT; other API errors
			// log only their toString.
			if (ae.getCode() == 803) {
				AppLogger.info(
						"app update :" + AppContext.errorMessages.translate(ae.getMessage(), ErrorCategory.LT));
			} else {
				AppLogger.info("app update :" + ae.toString());
			}
		}catch(Exception e){
			AppLogger.error("final err,",e);
		}
		// stopSelf(startId) stops the service only if no later start request has arrived since.
		// The call is reached on success and after every caught failure.
		stopSelf(arg0 != null ? arg0.getIntExtra(EXTRA_START_ID, -1) : -1);
	}
	
	/**
	 * Returns "WIFI", "GPRS" for any mobile connection, or the text "NULL" when there is no active
	 * network or it is some other type.
	 */
	private String getNetworkType() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = cm.getActiveNetworkInfo();
		String networkType = "NULL";
		if (activeInfo == null) {
			AppLogger.error("DevStatcSrvc-0" + getString(R.string.no_net_conn));
		} else {
			if (activeInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				networkType = "WIFI";
			} else if (activeInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				networkType = "GPRS";
			}
		}
		return networkType;
	}
	
	/**
	 * Maps the subscriber id by prefix. 46000 or 46002 gives "01", 46001 gives "02" and 46003
	 * gives "03". Any other non-null id gives "04", and a null id returns null, which is then put
	 * into the request map.
	 */
	public String getCarrierCode() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String IMSI = manager.getSubscriberId();
		if (IMSI != null) {
			if (IMSI.startsWith("46000") || IMSI.startsWith("46002")) {
				return "01"; // 中国移动
			} else if (IMSI.startsWith("46001")) {
				return "02";
			} else if (IMSI.startsWith("46003")) {
				return "03";
			}
			return "04";
		}
		return null;
	}
}
