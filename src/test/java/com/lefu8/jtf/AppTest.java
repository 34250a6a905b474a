package com.lefu8.jtf;

import com.jalsafen.zyt.AppContext;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * A job's test: a fresh app on Robolectric and fresh stand-in servers seeded from their data files;
 * the test card a test sets (jtf.card.*) is taken out after it. The app's statics outlive a test in
 * this JVM: after each test they go back to what the process started with, the readers made anew,
 * so the next test begins as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/** The app's statics as the process starts (taken at the first test, before any job ran). */
	private static final Map<Field, Object> START = new HashMap<Field, Object>();

	@Before
	public void startServers() throws Exception {
		for (Field f : statics()) {
			if (!START.containsKey(f)) {
				START.put(f, f.get(null));
			}
		}
		AppRun.stopServer();
		AppRun.server();
		// a view animation moves only as the clock does, so an endless one (a swipe screen's card
		// prompts while it waits) can't keep the main looper from going idle
		org.robolectric.shadows.ShadowView.setUseRealViewAnimations(true);
	}

	@After
	public void stopServers() throws Exception {
		// a progress dialog still up belongs to this test's windows: the next test can't close it
		com.jalsafen.zyt.util.AppUtils.dismissProgress();
		AppRun.stopServer();
		System.clearProperty("jtf.card.track2");
		System.clearProperty("jtf.card.mode");
		System.clearProperty("jtf.card.seq");
		System.clearProperty("jtf.card.pin");
		for (Field f : statics()) {
			Object v = START.get(f);
			// a reader (and any other object the app holds) is made anew, as a new process makes it;
			// what the app's start makes (the application, its location client) it makes again
			if (v != null && !(v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Enum
					|| v instanceof AppContext || v.getClass().isArray())) {
				try {
					v = v.getClass().getDeclaredConstructor().newInstance();
				} catch (NoSuchMethodException e) {
					// made by the app's start with its context
				}
			}
			f.set(null, v);
		}
	}

	private static Iterable<Field> statics() {
		java.util.List<Field> out = new java.util.ArrayList<Field>();
		for (Field f : AppContext.class.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
				f.setAccessible(true);
				out.add(f);
			}
		}
		return out;
	}
}
