package com.lefu8.jtf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalsafen.standin.StandInServer;
import com.jalsafen.standin.Store;
import com.jalsafen.zyt.ui.UISubMain;
import com.jalsafen.zyt.ui.landi.BtSearchLandi;
import com.jalsafen.zyt.ui.landi.LDTrading;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app in Robolectric the way Android does: the stand-in servers on loopback, the
 * launcher activity resolved from the manifest, started activities followed as the user sees them.
 */
public final class AppRun {
	public static StandInServer server;

	/** Starts the stand-in servers once per JVM and points the app's one setting at them. */
	public static StandInServer server() throws Exception {
		if (server == null) {
			server = new StandInServer();
			server.start(0);
		}
		System.setProperty("jtf.server", server.getAddress());
		return server;
	}

	/** Stops the stand-in servers; the next server() starts fresh ones from the data files. */
	public static void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** Launches the app from its MAIN/LAUNCHER entry and follows any screen that forwards at once. */
	public static Activity launch() throws Exception {
		server();
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return follow(start(intent));
	}

	/** Launches the app and, on a first run, goes through the intro to the login screen. */
	public static Activity loginScreen() throws Exception {
		Activity activity = launch();
		if (activity instanceof com.jalsafen.zyt.ui.UIIntroduction) {
			((android.support.v4.view.ViewPager) activity.findViewById(R.id.welcome_guidePages)).setCurrentItem(4);
			activity.findViewById(R.id.welcome_open).performClick();
			activity = next(activity);
		}
		return activity;
	}

	/** From the app's start, logs in with the given user and password; returns the main screen. */
	public static Activity login(String user, String password) throws Exception {
		Activity login = loginScreen();
		type(login, R.id.login_username_et_001, user);
		type(login, R.id.login_pwd_et_001, password);
		login.findViewById(R.id.login_btn_001).performClick();
		return waitForNext(login);
	}

	/** Logs out from the main screen's Me tab, in its safety center; the login screen. */
	public static Activity logout(Activity main) throws Exception {
		main.findViewById(R.id.main_wo).performClick();
		Activity me = ((android.app.TabActivity) main).getLocalActivityManager().getCurrentActivity();
		android.widget.ListView menu = (android.widget.ListView) me.findViewById(R.id.merchant_funcs_list_listvie_n);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (((com.jalsafen.utils.model.AppItem) menu.getAdapter().getItem(i)).type == 17) {
				menu.performItemClick(null, i, i);
			}
		}
		Activity safe = next(me);
		safe.findViewById(R.id.safe_center_logout).performClick();
		return next(safe);
	}

	/** Starts the activity the given one started last (as Android would on its intent). */
	public static Activity next(Activity activity) throws Exception {
		Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
		if (intent == null) {
			throw new AssertionError(activity.getClass().getSimpleName() + " started no activity");
		}
		return follow(start(intent));
	}

	/** Lets the app's worker threads and the main looper (its clock with real time) run until the condition holds (20 s at most). */
	public static void waitFor(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		ShadowLooper.idleMainLooper();
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
		}
	}

	/** Waits until the screen shows the given toast text. */
	public static void waitForToast(String text) throws Exception {
		waitFor("toast " + text, () -> text.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
	}

	/** Waits until the screen has started another activity, then starts that one. */
	public static Activity waitForNext(Activity activity) throws Exception {
		waitFor(activity.getClass().getSimpleName() + " to start a screen", () -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
		return next(activity);
	}

	/** Taps a text field and types into it. */
	public static void type(Activity activity, int id, String text) {
		activity.findViewById(id).requestFocus();
		Shadows.shadowOf(activity).setCurrentFocus(activity.findViewById(id));
		((android.widget.TextView) activity.findViewById(id)).setText(text);
	}

	/** Builds and resumes the activity an intent names. */
	public static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** While the screen finished itself and started another, moves on to that one. */
	public static Activity follow(Activity activity) throws Exception {
		ShadowLooper.idleMainLooper();
		Intent next = Shadows.shadowOf(activity).peekNextStartedActivity();
		while (activity.isFinishing() && next != null) {
			Shadows.shadowOf(activity).getNextStartedActivity();
			activity = start(next);
			ShadowLooper.idleMainLooper();
			next = Shadows.shadowOf(activity).peekNextStartedActivity();
		}
		return activity;
	}

	/** From the app's start, logs in as the test merchant; the home screen. */
	public static UISubMain home() throws Exception {
		return home(login("13800000000", "123456"));
	}

	/** The home screen: the main screen's current tab. */
	public static UISubMain home(Activity main) {
		return (UISubMain) ((TabActivity) main).getLocalActivityManager().getCurrentActivity();
	}

	/** The test merchant as the stand-in server holds it. */
	public static Store.Merchant merchant() {
		return server.getStore().merchantByUser("13800000000");
	}

	/** From the app's start: logs in, taps consume, finds and initializes the Landi reader; the home screen. */
	public static UISubMain readyHome() throws Exception {
		return ReaderJobs.ready(home(), BtSearchLandi.class, ReaderJobs::search, "M35-0001");
	}

	/** Taps consume, enters the amount, and follows the card reading to the Landi trade screen. */
	public static Activity consume(UISubMain home, String amount) throws Exception {
		return ReaderJobs.consume(home, amount, LDTrading.class);
	}

	/** Follows the screens opened on the reader's answers until one of the class shows. */
	public static Activity reach(Activity activity, Class<?> screen) throws Exception {
		while (!screen.isInstance(activity)) {
			activity = waitForNext(activity);
		}
		return activity;
	}

	/** Waits until a dialog shows the text. */
	public static void waitForDialog(String text) throws Exception {
		waitFor("a dialog showing " + text, () -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			return dialog != null && dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text);
		});
	}

	/** The texts of the shown text views (buttons and fields included), in layout order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence t = ((TextView) view).getText();
			if (t.length() == 0) {
				t = ((TextView) view).getHint();
			}
			if (t != null && t.length() > 0) {
				out.add(t.toString());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	/** Draws the activity's window into a PNG file. */
	public static void savePng(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		int w = root.getWidth() > 0 ? root.getWidth() : 480;
		int h = root.getHeight() > 0 ? root.getHeight() : 800;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** Draws a stroke on the sign screen's signature pad, as a finger would. */
	public static void draw(Activity sign) {
		View pad = sign.findViewById(R.id.es_canvas_02);
		long t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		for (int i = 1; i <= 20; i++) {
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 20 + i * 12, 20 + (i % 5) * 10, 0));
		}
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 280, 40, 0));
	}
}
