package com.lefu8.jtf;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * The README's start command: the stand-in servers, then the app as a new user starts it: the
 * first-run intro (five pages, the open button), the login screen it leads to, and the login
 * screen again on the next start. Prints what each screen shows and saves PNGs under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		System.out.println("[start] stand-in servers: -Djtf.server=" + AppRun.server().getAddress());
		Activity intro = AppRun.launch();
		show("first start", intro, 1);
		ViewPager pager = (ViewPager) intro.findViewById(R.id.welcome_guidePages);
		for (int page = 1; page < pager.getAdapter().getCount(); page++) {
			pager.setCurrentItem(page);
		}
		// the pager scrolls to each page: let the scroll run before the picture is taken
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		show("intro, last page", intro, 2);
		intro.findViewById(R.id.welcome_open).performClick();
		show("after the open button", AppRun.follow(AppRun.start(org.robolectric.Shadows.shadowOf(intro).getNextStartedActivity())), 3);
		show("next start", AppRun.launch(), 4);
	}

	private static void show(String title, Activity activity, int n) throws Exception {
		File png = new File("target/start-" + n + ".png");
		AppRun.savePng(activity, png);
		System.out.println("[start] " + title + ": " + activity.getClass().getSimpleName() + " shows " + AppRun.texts(activity.getWindow().getDecorView()));
		System.out.println("[start] screen saved to " + png.getPath());
	}
}
