/*
 * Logs in through the login screen against the test server, checks that a relaunch stays on the
 * main screen, and logs out from the Me tab's safe center. The first test takes the refusals in
 * order: an empty form, a wrong password, then the right one. The second finds the safe center row
 * by its item type instead of its position. It then checks that logout ends the session in the app
 * at once and on the server asynchronously.
 */
package com.lefu8.jtf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import android.app.TabActivity;
import android.widget.ListView;

import com.jalsafen.utils.model.AppItem;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.ui.UISafeCenter;
import com.jalsafen.zyt.ui.UILogin;
import com.jalsafen.zyt.ui.UINavi;

import org.junit.Test;

/** Log in over the phone socket, stay logged in, log out. */
public class LoginTest extends AppTest {

	@Test
	public void loginRefusesEmptyAndWrongInputThenOpensMainAndStays() throws Exception {
		Activity login = AppRun.loginScreen();
		login.findViewById(R.id.login_btn_001).performClick();
		// Tapping login with nothing typed toasts the username hint.
		AppRun.waitForToast(login.getString(R.string.login_usname_hint));

		AppRun.type(login, R.id.login_username_et_001, "13800000000");
		AppRun.type(login, R.id.login_pwd_et_001, "wrong123");
		login.findViewById(R.id.login_btn_001).performClick();
		// A wrong password is answered with the no-such-user message.
		AppRun.waitForToast(login.getString(R.string.login_failed_user_no_exist));

		AppRun.type(login, R.id.login_pwd_et_001, "123456");
		login.findViewById(R.id.login_btn_001).performClick();
		Activity main = AppRun.waitForNext(login);
		assertTrue(main instanceof UINavi);
		// The app must hold the same login key the server issued for the merchant.
		assertEquals(AppRun.server.getStore().merchantByUser("13800000000").loginKey, AppContext.getLoginKey());
		// Transaction error texts arrive after login, so they are awaited instead of asserted at
		// once.
		AppRun.waitFor("the error texts", () -> AppContext.transErrorMessages != null && !AppContext.transErrorMessages.isEmpty());

		// A relaunch with the session kept opens UINavi directly instead of the login screen.
		assertTrue(AppRun.launch() instanceof UINavi);
	}

	@Test
	public void logoutFromTheMeTabClearsTheSession() throws Exception {
		Activity main = AppRun.login("13800000000", "123456");
		main.findViewById(R.id.main_wo).performClick();
		Activity me = ((TabActivity) main).getLocalActivityManager().getCurrentActivity();
		ListView menu = (ListView) me.findViewById(R.id.merchant_funcs_list_listvie_n);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			// Finds the row by item type 17; the assertions below expect it to open UISafeCenter.
			if (((AppItem) menu.getAdapter().getItem(i)).type == 17) {
				menu.performItemClick(null, i, i);
			}
		}
		Activity safe = AppRun.next(me);
		assertTrue(safe instanceof UISafeCenter);

		safe.findViewById(R.id.safe_center_logout).performClick();
		assertTrue(AppRun.next(safe) instanceof UILogin);
		assertFalse(AppContext.isLoggedIn());
		// Logout also finishes the main tab screen.
		assertTrue(main.isFinishing());
		// The server clears its login key once the app's logout request reaches it, so this is
		// awaited.
		AppRun.waitFor("the stand-in to end the session", () -> AppRun.server.getStore().merchantByUser("13800000000").loginKey == null);
	}
}
