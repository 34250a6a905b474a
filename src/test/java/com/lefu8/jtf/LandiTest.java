package com.lefu8.jtf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsafen.standin.Store;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.ui.UIOwnDev;
import com.jalsafen.zyt.ui.UISubMain;
import com.jalsafen.zyt.ui.common.BindDevice;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.IshuaFunc;
import com.jalsafen.zyt.ui.common.TransCardHolderVerify;
import com.jalsafen.zyt.ui.landi.BtSearchLandi;
import com.jalsafen.zyt.ui.landi.InitializationLandi;
import com.jalsafen.zyt.ui.landi.LDBalanceQuery;
import com.jalsafen.zyt.ui.landi.LDSign;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The Landi reader from the app's start: bind it, my readers, search and connect, initialize, consume, balance query. */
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
		assertEquals("3500000000001", AppContext.getDeviceSn());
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
		assertEquals("3500000000001", merchant.readerSn);
		assertNotNull(merchant.mak);
		Shadows.shadowOf(home).receiveResult(asked, Shadows.shadowOf(init).getResultCode(), null);
		assertTrue(AppRun.waitForNext(home) instanceof ConsumeScreen);
	}

	@Test
	public void aReaderIsBoundFromTheReaderFunctions() throws Exception {
		// a merchant without a reader: the main screen asks to bind one
		AppRun.server.getStore().merchantByUser("13800000000").readerSn = "";
		Activity main = AppRun.login("13800000000", "123456");
		ShadowDialog.getLatestDialog().findViewById(R.id.bind_ok).performClick();
		Activity hub = AppRun.next(main);
		assertTrue(hub instanceof IshuaFunc);
		ListView menu = (ListView) hub.findViewById(R.id.ishua_func_list);
		menu.performItemClick(menu.getChildAt(0), 0, 0);
		Activity bind = AppRun.next(hub);
		assertTrue(bind instanceof BindDevice);

		// the reader model, then the reader found by the search
		bind.findViewById(R.id.bind_device_serch).performClick();
		Activity chose = AppRun.next(bind);
		ListView models = (ListView) chose.findViewById(R.id.chose_device_list);
		assertEquals(Color.BLACK, ((TextView) models.getChildAt(0)).getCurrentTextColor());
		models.performItemClick(null, 6, 6);
		answer(bind, chose);
		Activity search = AppRun.next(bind);
		assertTrue(search instanceof BtSearchLandi);
		search.findViewById(R.id.choose_blue_start).performClick();
		ListView list = (ListView) search.findViewById(R.id.choose_blue_listview);
		AppRun.waitFor("the reader listed", () -> list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);
		AppRun.waitFor("the serial number read", () -> search.isFinishing());
		answer(bind, search);
		TextView tip = (TextView) bind.findViewById(R.id.bind_feedback_tip);
		AppRun.waitFor("the serial number shown", () -> "3500000000001".equals(tip.getText().toString()));

		bind.findViewById(R.id.bind_sure).performClick();
		AppRun.waitForToast("设备绑定成功");
		assertEquals("3500000000001", AppRun.server.getStore().merchantByUser("13800000000").readerSn);
		assertTrue(AppContext.isDeviceBound());
	}

	@Test
	public void myReadersListsTheBoundReader() throws Exception {
		Activity main = AppRun.login("13800000000", "123456");
		main.findViewById(R.id.main_wo).performClick();
		Activity me = ((TabActivity) main).getLocalActivityManager().getCurrentActivity();
		ListView rows = (ListView) me.findViewById(R.id.merchant_funcs_list_listvie_n);
		assertEquals(me.getString(R.string.od_own_dev_title), text(rows.getAdapter().getView(2, null, rows), R.id.func_title_002));
		rows.performItemClick(null, 2, 2);
		Activity readers = AppRun.next(me);
		assertTrue(readers instanceof UIOwnDev);
		ListView list = (ListView) readers.findViewById(R.id.own_dev_list_listview);
		AppRun.waitFor("the readers", () -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("M35", text(row, R.id.dev_type_001));
		assertEquals("S/N:3500000000001", text(row, R.id.dev_sn_001));
	}

	@Test
	public void aFailedInitializationClosesTheReaderAndTheNextTapSearchesAgain() throws Exception {
		// the host has opened no terminal for the merchant: its parameters can't be loaded
		AppRun.server.getStore().merchantByUser("13800000000").terminalNo = "";
		Activity main = AppRun.login("13800000000", "123456");
		UISubMain home = (UISubMain) ((TabActivity) main).getLocalActivityManager().getCurrentActivity();
		home.handleMenuAction("A01", "");
		Activity search = AppRun.next(home);
		search.findViewById(R.id.choose_blue_start).performClick();
		ListView list = (ListView) search.findViewById(R.id.choose_blue_listview);
		AppRun.waitFor("the reader listed", () -> list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);
		Activity init = AppRun.waitForNext(search);
		String failed = init.getString(R.string.params_update_failed, init.getString(R.string.params_update_failed_01));
		AppRun.waitFor("the failure", () -> AppRun.texts(init.getWindow().getDecorView()).contains(failed));
		AppRun.waitFor("the reader closed", () -> !AppContext.deviceController.b());

		home.handleMenuAction("A01", "");
		assertTrue(AppRun.waitForNext(home) instanceof BtSearchLandi);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Hands the result of the finished screen to the screen that asked for it. */
	private static void answer(Activity caller, Activity callee) {
		Shadows.shadowOf(caller).receiveResult(callee.getIntent(), Shadows.shadowOf(callee).getResultCode(),
				Shadows.shadowOf(callee).getResultIntent());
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
