/*
 * Fetches the bulletin list on the IntentService worker thread and shows a notification when the
 * first bulletin's cardNo differs from the value saved under gonggao_last_id. Saving the new value
 * before notifying is what limits each change to one notification. Tapping the notification
 * reaches NoticeReceiver, which opens UIWebShow in a new task and adds the detail type and id only
 * for the notice action.
 */
package com.jalsafen.zyt.service;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dornenex.push.notify.PushNotifier;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.model.BankCard;
import com.jalsafen.utils.model.BulletinPage;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.utils.parse.ResponseParser;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.ui.UIWebShow;

/**
 * 公告提醒: fetches the announcement list and shows the newest one in the notification bar once.
 */
public class GongGaoService extends IntentService {

	/**
	 * The name given to super names the worker thread that runs onHandleIntent.
	 */
	public GongGaoService() {
		super("GongGaoService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			String resp = HttpClient.post(null, AppContext.getToken(),
					"https://app.merchant.example/customerapp/notice/getbulletinlist");
			BulletinPage page = ResponseParser.parseBulletinPage(resp);
			// An empty list shows nothing and leaves the saved id unchanged.
			if (!page.bulletins.isEmpty()) {
				// 第一条为最新公告，按公告id只提醒一次
				BankCard newest = page.bulletins.get(0);
				// On the first run readValue has nothing to compare, so equals is false and the
				// newest bulletin is notified.
				if (!newest.cardNo.equals(AppContext.readValue(this, "gonggao_last_id"))) {
					AppContext.saveValue(this, "gonggao_last_id", newest.cardNo);
					Intent noticeIntent = new Intent("lefu.pushserver.notice");
					noticeIntent.putExtra("notice_id", newest.cardNo);
					PushNotifier.showNotification(this, noticeIntent, newest.bankName);
				}
			}
		} catch (ApiException ae) {
			AppLogger.info("GongGaoService :" + ae.toString());
		} catch (Exception e) {
			AppLogger.error("final err,", e);
		}
	}

	/**
	 * A tap on a notification: lefu.pushserver.notice opens that notice's page, lefu.pushserver.message
	 * (a pushed message) the messages page.
	 */
	public static class NoticeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent open = new Intent(context, UIWebShow.class);
			// Any other action opens UIWebShow with no extras.
			if ("lefu.pushserver.notice".equals(intent.getAction())) {
				open.putExtra("type", "notice_detail");
				open.putExtra("notice_id", intent.getStringExtra("notice_id"));
			}
			// A receiver's context is not an activity, so starting one needs a new task.
			open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(open);
		}
	}
}
