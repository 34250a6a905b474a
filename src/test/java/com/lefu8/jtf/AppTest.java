package com.lefu8.jtf;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A job's test: a fresh app on Robolectric and fresh stand-in servers seeded from their data files;
 * the test card a test sets (jtf.card.*) is taken out after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void startServers() throws Exception {
		AppRun.stopServer();
		AppRun.server();
	}

	@After
	public void stopServers() {
		// a progress dialog still up belongs to this test's windows: the next test can't close it
		com.jalsafen.zyt.util.AppUtils.dismissProgress();
		AppRun.stopServer();
		System.clearProperty("jtf.card.track2");
		System.clearProperty("jtf.card.mode");
		System.clearProperty("jtf.card.pin");
	}
}
