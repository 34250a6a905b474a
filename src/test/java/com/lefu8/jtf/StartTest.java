/*
 * Checks that the first-run intro has five pages and that its open button finishes the intro and
 * starts login; a second launch then goes straight to login.
 */
package com.lefu8.jtf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.jalsafen.zyt.ui.UIIntroduction;
import com.jalsafen.zyt.ui.UILogin;

import org.junit.Test;
import org.robolectric.Shadows;

/** The start: the intro on the first run, its open button to login, login on the next start. */
public class StartTest extends AppTest {

	@Test
	public void firstRunShowsIntroThenLoginAfter() throws Exception {
		Activity intro = AppRun.launch();
		assertTrue(intro instanceof UIIntroduction);
		ViewPager pager = (ViewPager) intro.findViewById(R.id.welcome_guidePages);
		assertEquals(5, pager.getAdapter().getCount());

		// Index 4 is the last of the five pages.
		pager.setCurrentItem(4);

		intro.findViewById(R.id.welcome_open).performClick();
		assertTrue(intro.isFinishing());
		assertEquals(UILogin.class.getName(), Shadows.shadowOf(intro).getNextStartedActivity().getComponent().getClassName());

		assertTrue(AppRun.launch() instanceof UILogin);
	}
}
