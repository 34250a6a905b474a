/*
 * Drives the Landi M35 reader through binding, the Me tab's reader list, search and connect,
 * initialization (a failing one too), a chip sale with a cardholder check, a declined card and a
 * balance query. Setup comes from AppRun.home or AppRun.readyHome, and the ReaderJobs helpers
 * carry each flow. The assertions read AppContext's device state and the test server's Store. The
 * simulated card's track, mode and PIN are set through jtf.card system properties before the
 * consume tap that reads the card.
 */
package com.lefu8.jtf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsafen.standin.Store;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.ui.UIOwnDev;
import com.jalsafen.zyt.ui.UISubMain;
import com.jalsafen.zyt.ui.landi.BtSearchLandi;
import com.jalsafen.zyt.ui.landi.InitializationLandi;
import com.jalsafen.zyt.ui.landi.LDBalanceQuery;
import com.jalsafen.zyt.ui.landi.LDSign;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** The Landi reader from the app's start: bind it, my readers, search and connect, initialize, consume, balance query. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LandiTest extends AppTest {

	@Test
	public void consumeTapFindsConnectsAndInitializesTheReader() throws Exception {
		UISubMain home = AppRun.home();
		Activity search = ReaderJobs.picked(home, BtSearchLandi.class, ReaderJobs::search, "M35-0001");
		// The serial is checked only after the search screen finishes, the point the test takes as
		// the serial being read.
		AppRun.waitFor("the serial number read", () -> search.isFinishing());
		assertEquals("3500000000001", AppContext.getDeviceSn());
		// the user leaves the initialization it opens at once; the next tap initializes the
		// connected reader, then opens the amount screen
		ReaderJobs.initializedOnTheNextTap(home, search, InitializationLandi.class, "3500000000001");
		// After initialization the device is flagged initialized, and the server's merchant has a
		// mak set.
		assertTrue(AppContext.isDeviceInitialized());
		assertNotNull(AppRun.merchant().mak);
	}

	@Test
	public void aReaderIsBoundFromTheReaderFunctions() throws Exception {
		// a merchant without a reader: the main screen asks to bind one
		Activity bind = ReaderJobs.bindRow(ReaderJobs.unbound());
		// the reader model (the models' list readable), then the reader found by the search
		ListView models = (ListView) ReaderJobs.model(bind, 6).findViewById(R.id.chose_device_list);
		assertEquals(Color.BLACK, ((TextView) models.getChildAt(0)).getCurrentTextColor());
		Activity search = AppRun.next(bind);
		assertTrue(search instanceof BtSearchLandi);
		ReaderJobs.pick(search, ReaderJobs::search, "M35-0001");
		// The bind records this serial and flags the device bound in AppContext.
		ReaderJobs.bound(bind, search, "3500000000001");
		assertTrue(AppContext.isDeviceBound());
	}

	@Test
	public void myReadersListsTheBoundReader() throws Exception {
		Activity main = AppRun.login("13800000000", "123456");
		main.findViewById(R.id.main_wo).performClick();
		Activity me = ((TabActivity) main).getLocalActivityManager().getCurrentActivity();
		ListView rows = (ListView) me.findViewById(R.id.merchant_funcs_list_listvie_n);
		// Row 2 of the Me list carries the own-devices title and, when clicked, opens UIOwnDev.
		assertEquals(me.getString(R.string.od_own_dev_title), text(rows.getAdapter().getView(2, null, rows), R.id.func_title_002));
		rows.performItemClick(null, 2, 2);
		Activity readers = AppRun.next(me);
		assertTrue(readers instanceof UIOwnDev);
		ListView list = (ListView) readers.findViewById(R.id.own_dev_list_listview);
		// The reader list loads asynchronously and holds exactly the one bound reader.
		AppRun.waitFor("the readers", () -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("M35", text(row, R.id.dev_type_001));
		assertEquals("S/N:3500000000001", text(row, R.id.dev_sn_001));
	}

	@Test
	public void aFailedInitializationClosesTheReaderAndTheNextTapSearchesAgain() throws Exception {
		// the host has opened no terminal for the merchant: its parameters can't be loaded
		AppRun.merchant().terminalNo = "";
		UISubMain home = AppRun.home();
		// The search hands over to the initialization screen, which the failed parameter load
		// leaves showing its error.
		Activity init = AppRun.waitForNext(ReaderJobs.picked(home, BtSearchLandi.class, ReaderJobs::search, "M35-0001"));
		// The expected text is the failure message formatted with its first reason string.
		String failed = init.getString(R.string.params_update_failed, init.getString(R.string.params_update_failed_01));
		AppRun.waitFor("the failure", () -> AppRun.texts(init.getWindow().getDecorView()).contains(failed));
		AppRun.waitFor("the reader closed", () -> !AppContext.deviceController.b());

		// With the reader closed, the A01 tap must open the search again.
		home.handleMenuAction("A01", "");
		assertTrue(AppRun.waitForNext(home) instanceof BtSearchLandi);
	}

	/**
	 * Reads a TextView inside a row view; rows built by getView belong to no activity window.
	 */
	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void chipConsumeWithCardholderCheckIsSignedAndStored() throws Exception {
		// The stored PAN must be the track's digits before its '=' separator, checked at the end.
		System.setProperty("jtf.card.track2", "6217000010001234567=30122201234500000000");
		System.setProperty("jtf.card.mode", "ic");
		System.setProperty("jtf.card.pin", "654321");
		Activity trade = AppRun.consume(AppRun.readyHome(), "12.34");

		// the host asks for a cardholder check (C1)
		ReaderJobs.cardholderChecked(trade);

		Activity sign = ReaderJobs.signed(trade, LDSign.class);
		assertTrue(AppRun.texts(sign.getWindow().getDecorView()).contains("12.34"));
		Store.Order order = AppRun.merchant().orders.get(0);
		// The order is read only after its signature picture has arrived at the server.
		AppRun.waitFor("the signature stored", () -> order.signPic != null);
		assertEquals("PURCHASE", order.kind);
		assertEquals("TRADED", order.status);
		assertEquals("6217000010001234567", order.pan);
		// "12.34" is stored as 1234 cents; the card's 50000 drops to 50000 - 1234 = 48766.
		assertEquals(1234, order.amount);
		assertEquals(50000 - 1234, AppRun.server.getStore().card("6217000010001234567").balance);
	}

	@Test
	public void declinedCardShowsTheHostsReason() throws Exception {
		// A PIN other than the one the accepted chip sale uses; the trade must end declined.
		System.setProperty("jtf.card.pin", "111111");
		ReaderJobs.declined(AppRun.consume(AppRun.readyHome(), "5"));
	}

	@Test
	public void balanceQueryShowsTheCardsBalance() throws Exception {
		// the balance query is a reader function: home menu A06 opens them, the reader is connected
		Activity hub = ReaderJobs.functions(AppRun.readyHome());
		ListView menu = (ListView) hub.findViewById(R.id.ishua_func_list);
		// Index 2 of the functions list must hold the balance query title before it is tapped.
		assertEquals(hub.getString(R.string.yecx_title), AppRun.texts(menu).get(2));
		ReaderJobs.tap(hub, 2);
		ReaderJobs.balance(AppRun.next(hub), LDBalanceQuery.class);
	}
}
