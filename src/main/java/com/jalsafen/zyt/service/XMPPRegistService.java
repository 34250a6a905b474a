/*
 * Registers the device's XMPP user name with the message center and stores the boolean outcome in
 * AppContext. An empty user name stores false without making a request. Exceptions are only
 * logged, so the stored flag keeps its previous value.
 */
package com.jalsafen.zyt.service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.parse.ResponseParser;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.zyt.AppContext;

import java.util.HashMap;
import java.util.Map;

/**
 * XMPP注册到消息中心
 */
public class XMPPRegistService extends IntentService {

	public XMPPRegistService() {
		super("XMPPRegistService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			String xmppUserName = AppContext.getXmppUserName();
			// TextUtils.isEmpty treats both null and "" as missing.
			if (!TextUtils.isEmpty(xmppUserName)) {
				String url = "https://app.service.example/mes/xpc/xpr";
				Map<String, String> map = new HashMap<String, String>();
				map.put("di", xmppUserName);
				map.put("p", "android");
				map.put("c", AppContext.getCustomerNo());
				map.put("oc", AppContext.getOrgCode());
				map.put("lk", AppContext.getLoginKey());
				map.put("pm", AppContext.getPhoneId());
				// The login key goes both in the "lk" field and as the post key.
				String retStr = HttpClient.post(map, AppContext.getLoginKey(), url);
				boolean result = ResponseParser.isSuccessful(retStr);
				AppLogger.info("XMPPRegistService result:" + result);
				// Stores whatever isSuccessful reports, so an unsuccessful reply also clears the
				// flag.
				AppContext.setXmppRegistered(this, result);
			} else {
				AppLogger.info("XMPPRegistService XmppUserName == null");
				AppContext.setXmppRegistered(this, false);
			}
		} catch (ApiException ae) {
			AppLogger.info("XMPPRegistService :" + ae.toString());
		} catch (Exception e) {
			AppLogger.error("final err,", e);
		}
	}
}
