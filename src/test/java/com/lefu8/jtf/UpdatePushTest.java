package com.lefu8.jtf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.dornenex.push.net.PushConfig;
import com.dornenex.push.net.SocketCore;
import com.dornenex.push.service.BackService;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.service.AppServiceUpdate2;
import com.jalsafen.zyt.service.GongGaoService;
import com.jalsafen.zyt.service.ME11StatisticService;
import com.jalsafen.zyt.ui.UIAppUpdate2;
import com.jalsafen.zyt.ui.UIWebShow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

/** From the app's start: the update offered and downloaded, a pushed message as a notification, the ME11 statistics. */
public class UpdatePushTest extends AppTest {

	/** The next service of the class the app started, null if none. */
	private static Intent started(Class<?> service) {
		Intent intent;
		do {
			intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (intent != null && !intent.getComponent().getClassName().equals(service.getName()));
		return intent;
	}

	/** The next screen of the class the app opened. */
	private static Intent opened(Class<?> screen) {
		Intent intent;
		do {
			intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		} while (!intent.getComponent().getClassName().equals(screen.getName()));
		return intent;
	}

	private static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void theMainScreenOffersTheNewVersionAndDownloadsItToTheInstaller() throws Exception {
		AppRun.login("13800000000", "123456");
		Robolectric.buildIntentService(AppServiceUpdate2.class, started(AppServiceUpdate2.class)).create().handleIntent();
		// the app is 1.0, the stand-in's latest 1.1 and 1.0 may stay: offered, not forced (no Wi-Fi)
		Activity update = AppRun.start(opened(UIAppUpdate2.class));
		assertEquals(update.getString(R.string.app_update_found),
				((TextView) update.findViewById(R.id.app_update_message)).getText().toString());
		update.findViewById(R.id.app_update_ok).performClick();
		AppRun.waitFor("the installer", () -> Shadows.shadowOf(update).peekNextStartedActivity() != null);
		Intent install = Shadows.shadowOf(update).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/jtf-1.1.apk").toPath()),
				Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		// checked now: the next start asks again a day later
		AppRun.launch();
		assertNull(started(AppServiceUpdate2.class));
	}

	@Test
	public void anUpdateFromBelowTheOldestVersionThatMayStayIsForcedAndLeavingItClosesTheApp() throws Exception {
		AppRun.server.getStore().appVersions.set(0, new String[] { "com.lefu8.jtf", "1.1", "1.1", "jtf-1.1.apk" });
		Activity main = AppRun.login("13800000000", "123456");
		Robolectric.buildIntentService(AppServiceUpdate2.class, started(AppServiceUpdate2.class)).create().handleIntent();
		Activity update = AppRun.start(opened(UIAppUpdate2.class));
		assertEquals(update.getString(R.string.app_update_force),
				((TextView) update.findViewById(R.id.app_update_message)).getText().toString());
		update.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
		// not put off: the next start asks again
		AppRun.launch();
		assertNotNull(started(AppServiceUpdate2.class));
	}

	/** The push statics as a new app process has them: the push dispatcher of this run's stand-in, no socket, TLS or user. */
	private static void newPushProcess() throws Exception {
		String server = System.getProperty("jtf.server");
		PushConfig.serverHost = server.substring(0, server.lastIndexOf(':'));
		PushConfig.serverPort = Integer.parseInt(server.substring(server.lastIndexOf(':') + 1)) + 2;
		Field socket = SocketCore.class.getDeclaredField("socket");
		socket.setAccessible(true);
		socket.set(null, null);
		BackService.sslContext = null;
		BackService.username = null;
	}

	/** From the app's start in a new process, the first login; the start of the push service, once it has its server. */
	private static Intent firstLoginPush() throws Exception {
		newPushProcess();
		AppRun.login("13800000000", "123456");
		Intent[] push = new Intent[1];
		AppRun.waitFor("the push service", () -> (push[0] = started(BackService.class)) != null);
		return push[0];
	}

	/** The stand-in pushes the text to the user; the notification that shows it. */
	private static Notification pushed(String text) throws Exception {
		AppRun.server.push("13800000000", text);
		AppRun.waitFor("the notification", () -> Shadows.shadowOf(notifications()).size() == 1);
		Notification notification = Shadows.shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals(text, Shadows.shadowOf(notification).getContentText().toString());
		return notification;
	}

	@Test
	public void aMessagePushedAfterTheFirstLoginShowsAsANotificationThatOpensTheMessages() throws Exception {
		ServiceController<BackService> service = Robolectric.buildService(BackService.class, firstLoginPush()).create().startCommand(0, 1);
		try {
			Notification notification = pushed("您有一笔交易已到账");

			notification.contentIntent.send();
			ShadowLooper.idleMainLooper();
			Intent open = opened(UIWebShow.class);
			assertNull(open.getStringExtra("type"));
		} finally {
			service.destroy();
		}
	}

	@Test
	public void aMessagePushedAfterAndroidRestartsThePushServiceInANewProcessShowsAsANotification() throws Exception {
		// the first login has the push server; the process ends and Android starts the sticky service
		// again in a new one, with no intent
		firstLoginPush();
		newPushProcess();
		ServiceController<BackService> service = Robolectric.buildService(BackService.class, null).create().startCommand(0, 1);
		try {
			pushed("您有一笔结算款已到账");
		} finally {
			service.destroy();
		}
	}

	@Test
	public void theNewestNoticesNotificationOpensThatNotice() throws Exception {
		AppRun.login("13800000000", "123456");
		Robolectric.buildIntentService(GongGaoService.class, started(GongGaoService.class)).create().handleIntent();
		Shadows.shadowOf(notifications()).getAllNotifications().get(0).contentIntent.send();
		ShadowLooper.idleMainLooper();
		Intent open = opened(UIWebShow.class);
		assertEquals("notice_detail", open.getStringExtra("type"));
		assertEquals("1", open.getStringExtra("notice_id"));
	}

	@Test
	public void theMe11SwipeCountersReachTheStandInFromTheMainScreen() throws Exception {
		// counted by the ME11 reader's swipes on this phone: one read, two failed
		Context app = RuntimeEnvironment.getApplication();
		AppContext.markEventSuccess(app);
		AppContext.markEventFailure(app);
		AppContext.markEventFailure(app);
		AppRun.login("13800000000", "123456");
		Robolectric.buildIntentService(ME11StatisticService.class, started(ME11StatisticService.class)).create().handleIntent();
		Map<String, String> report = AppRun.server.getStore().me11Statistics.get(0);
		assertEquals("1", report.get("sc"));
		assertEquals("2", report.get("sfc"));
		assertEquals(AppContext.getCustomerNo(), report.get("cn"));
		assertEquals(0, AppContext.getResFailedCount());
	}
}
