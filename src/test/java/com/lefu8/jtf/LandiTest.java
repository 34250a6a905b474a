package com.lefu8.jtf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsafen.standin.Store;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.ui.UISubMain;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.TransCardHolderVerify;
import com.jalsafen.zyt.ui.landi.BtSearchLandi;
import com.jalsafen.zyt.ui.landi.InitializationLandi;
import com.jalsafen.zyt.ui.landi.LDBalanceQuery;
import com.jalsafen.zyt.ui.landi.LDSign;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/** The Landi reader from the app's start: search and connect, initialize, consume, balance query. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LandiTest extends AppTest {

	@Test
	public void consumeTapFindsConnectsAndInitializesTheReader() throws Exception {
		Activity main = AppRun.login("13800000000", "123456");
		UISubMain home = (UISubMain) ((TabActivity) main).getLocalActivityManager().getCurrentActivity();
		home.handleMenuAction("A01", "");
		Activity search = AppRun.next(home);
		assertTrue(search instanceof BtSearchLandi);
		search.findViewById(R.id.choose_blue_start).performClick();
		ListView list = (ListView) search.findViewById(R.id.choose_blue_listview);
		AppRun.waitFor("the reader listed", () -> list.getAdapter().getCount() == 1);
		assertTrue(AppRun.texts(list).contains("M35-0001"));
		list.performItemClick(null, 0, 0);
		AppRun.waitFor("the serial number read", () -> search.isFinishing());
		assertEquals("LD00000000001", AppContext.getDeviceSn());
		// the user leaves the initialization it opens at once
		assertEquals(InitializationLandi.class.getName(),
				Shadows.shadowOf(search).getNextStartedActivity().getComponent().getClassName());

		// the next tap initializes the connected reader, then opens the amount screen
		home.handleMenuAction("A01", "");
		AppRun.waitFor("the initialization", () -> Shadows.shadowOf(home).peekNextStartedActivity() != null);
		Intent asked = Shadows.shadowOf(home).peekNextStartedActivity();
		Activity init = AppRun.next(home);
		assertTrue(init instanceof InitializationLandi);
		AppRun.waitFor("initialization", () -> init.isFinishing());
		assertTrue(AppRun.texts(init.getWindow().getDecorView()).contains(init.getString(R.string.init_success)));
		assertTrue(AppContext.isDeviceInitialized());
		Store.Merchant merchant = AppRun.server.getStore().merchantByUser("13800000000");
		assertEquals("LD00000000001", merchant.readerSn);
		assertNotNull(merchant.mak);
		Shadows.shadowOf(home).receiveResult(asked, Shadows.shadowOf(init).getResultCode(), null);
		assertTrue(AppRun.waitForNext(home) instanceof ConsumeScreen);
	}

	@Test
	public void chipConsumeWithCardholderCheckIsSignedAndStored() throws Exception {
		System.setProperty("jtf.card.track2", "6217000010001234567=30122201234500000000");
		System.setProperty("jtf.card.mode", "ic");
		System.setProperty("jtf.card.pin", "654321");
		Activity trade = AppRun.consume(AppRun.readyHome(), "12.34");

		// the host asks for a cardholder check (C1)
		AppRun.waitFor("the cardholder check", () -> Shadows.shadowOf(trade).peekNextStartedActivity() != null);
		Intent asked = Shadows.shadowOf(trade).peekNextStartedActivity();
		Activity verify = AppRun.next(trade);
		assertTrue(verify instanceof TransCardHolderVerify);
		AppRun.type(verify, R.id.holder_id_card, "110101198001010011");
		AppRun.type(verify, R.id.holder_phone_no, "13800000000");
		verify.findViewById(R.id.holder_verify_ok).performClick();
		Shadows.shadowOf(trade).receiveResult(asked, Shadows.shadowOf(verify).getResultCode(),
				Shadows.shadowOf(verify).getResultIntent());

		Activity sign = AppRun.waitForNext(trade);
		assertTrue(sign instanceof LDSign);
		assertTrue(AppRun.texts(sign.getWindow().getDecorView()).contains("12.34"));
		AppRun.draw(sign);
		sign.findViewById(R.id.sign_sure).performClick();

		Store.Order order = AppRun.server.getStore().merchantByUser("13800000000").orders.get(0);
		AppRun.waitFor("the signature stored", () -> order.signPic != null);
		AppRun.waitForDialog(sign.getString(R.string.sign_success));
		assertEquals("PURCHASE", order.kind);
		assertEquals("TRADED", order.status);
		assertEquals("6217000010001234567", order.pan);
		assertEquals(1234, order.amount);
		assertEquals(50000 - 1234, AppRun.server.getStore().card("6217000010001234567").balance);
	}

	@Test
	public void declinedCardShowsTheHostsReason() throws Exception {
		System.setProperty("jtf.card.pin", "111111");
		Activity trade = AppRun.consume(AppRun.readyHome(), "5");
		String reason = AppContext.transErrorMessages.get("55");
		AppRun.waitFor("the decline", () -> reason.equals(((TextView) trade.findViewById(R.id.fail_reason)).getText().toString()));
		assertTrue(AppRun.server.getStore().merchantByUser("13800000000").orders.isEmpty());
	}

	@Test
	public void balanceQueryShowsTheCardsBalance() throws Exception {
		// the balance query is a reader function: home menu A06 opens them, the reader is connected
		UISubMain home = AppRun.readyHome();
		home.handleMenuAction("A06", "");
		Activity hub = AppRun.waitForNext(home);
		ListView menu = (ListView) hub.findViewById(R.id.ishua_func_list);
		assertEquals(hub.getString(R.string.yecx_title), AppRun.texts(menu).get(2));
		menu.performItemClick(menu.getChildAt(2), 2, 2);
		Activity query = AppRun.reach(AppRun.next(hub), LDBalanceQuery.class);
		AppRun.waitFor("the balance", () -> query.findViewById(R.id.balance) != null);
		assertEquals("￥10000.00", ((TextView) query.findViewById(R.id.balance)).getText().toString());
	}
}
