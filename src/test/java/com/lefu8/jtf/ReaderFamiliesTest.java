package com.lefu8.jtf;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.widget.ListView;

import com.jalsafen.zyt.ui.UISubMain;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ty.InitializationTy;
import com.jalsafen.zyt.ty.TYSwipAndPIN;

import org.junit.Test;
import org.robolectric.Shadows;

/** What the reader families share, seen through a family other than Landi. */
public class ReaderFamiliesTest extends AppTest {

	@Test
	public void firstInitializeOfABoundMerchantsReaderReturnsToTheConsume() throws Exception {
		// the merchant's bound reader is a TY633 and login reports the merchant bound (bf=Y)
		AppRun.server().getStore().merchantByUser("13800000000").deviceTypes = "TY633";
		Activity main = AppRun.login("13800000000", "123456");
		UISubMain home = (UISubMain) ((TabActivity) main).getLocalActivityManager().getCurrentActivity();
		home.handleMenuAction("A01", "");
		Activity search = AppRun.next(home);
		search.findViewById(R.id.choose_blue_start).performClick();
		ListView list = (ListView) search.findViewById(R.id.choose_blue_listview);
		AppRun.waitFor("the reader listed", () -> list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);
		AppRun.waitFor("the reader connected", () -> search.isFinishing());
		// the user leaves the initialization it opens at once; the next tap initializes
		Shadows.shadowOf(search).getNextStartedActivity();
		home.handleMenuAction("A01", "");
		AppRun.waitFor("the initialization", () -> Shadows.shadowOf(home).peekNextStartedActivity() != null);
		Intent asked = Shadows.shadowOf(home).peekNextStartedActivity();
		Activity init = AppRun.next(home);
		assertTrue(init instanceof InitializationTy);
		AppRun.waitFor("initialization", () -> init.isFinishing());
		assertTrue(AppRun.texts(init.getWindow().getDecorView()).contains(init.getString(R.string.init_success)));
		Shadows.shadowOf(home).receiveResult(asked, Shadows.shadowOf(init).getResultCode(), null);
		Activity consume = AppRun.waitForNext(home);
		assertTrue(consume instanceof ConsumeScreen);
		AppRun.type(consume, R.id.consume_input_edit, "7.00");
		consume.findViewById(R.id.ok).performClick();
		assertTrue(AppRun.waitForNext(consume) instanceof TYSwipAndPIN);
	}
}
