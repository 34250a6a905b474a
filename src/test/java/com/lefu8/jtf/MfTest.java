package com.lefu8.jtf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsafen.standin.Store;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.mf.BtSearchMF;
import com.jalsafen.zyt.mf.InitializationMf;
import com.jalsafen.zyt.mf.MFBalanceQuery;
import com.jalsafen.zyt.mf.MFCCPBTrading;
import com.jalsafen.zyt.mf.MFMRTrading;
import com.jalsafen.zyt.mf.MFTrading;
import com.jalsafen.zyt.mf.MFUndoTrading;
import com.jalsafen.zyt.ui.UISubMain;
import com.jalsafen.zyt.ui.common.ConsumeScreen;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/** The MF60 reader's jobs from the app's start (it has no key download). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MfTest extends AppTest {

	@Test
	public void consumeTapFindsConnectsAndInitializesTheReaderOnce() throws Exception {
		AppRun.server().getStore().merchantByUser("13800000000").deviceTypes = "MF60";
		Activity main = AppRun.login("13800000000", "123456");
		UISubMain home = (UISubMain) ((TabActivity) main).getLocalActivityManager().getCurrentActivity();
		home.handleMenuAction("A01", "");
		Activity search = AppRun.next(home);
		assertTrue(search instanceof BtSearchMF);
		search.findViewById(R.id.choose_blue_start).performClick();
		ListView list = (ListView) search.findViewById(R.id.choose_blue_listview);
		AppRun.waitFor("the reader listed", () -> list.getAdapter().getCount() == 1);
		assertTrue(AppRun.texts(list).contains("MF60-0001"));
		list.performItemClick(null, 0, 0);
		Activity init = AppRun.waitForNext(search);
		assertTrue(init instanceof InitializationMf);
		AppRun.waitFor("initialization", () -> init.isFinishing());
		assertTrue(AppRun.texts(init.getWindow().getDecorView()).contains(init.getString(R.string.init_success)));
		assertEquals("MF00000000001", AppContext.getDeviceSn());
		// the next tap goes to the amount at once
		home.handleMenuAction("A01", "");
		assertTrue(AppRun.waitForNext(home) instanceof ConsumeScreen);
	}

	@Test
	public void magneticThenChipConsumeAreSigned() throws Exception {
		UISubMain home = TyTest.readyHome("MF60");
		TyTest.signed(TyTest.consume(home, "12.34", MFTrading.class));
		System.setProperty("jtf.card.mode", "ic");
		TyTest.signed(TyTest.consume(home, "5.00", MFTrading.class));
		Store.Merchant m = AppRun.server.getStore().merchantByUser("13800000000");
		assertEquals(2, m.orders.size());
		assertEquals(1234, m.orders.get(0).amount);
		assertEquals(500, m.orders.get(1).amount);
	}

	@Test
	public void balanceQueryShowsTheCardsBalance() throws Exception {
		Activity hub = TyTest.reachFunctions(TyTest.readyHome("MF60"), 2);
		Activity query = AppRun.reach(AppRun.next(hub), MFBalanceQuery.class);
		AppRun.waitFor("the balance", () -> query.findViewById(R.id.balance) != null);
		assertEquals("￥10000.00", ((TextView) query.findViewById(R.id.balance)).getText().toString());
	}

	@Test
	public void voidFromTheOrderListRefundsTheCard() throws Exception {
		UISubMain home = TyTest.readyHome("MF60");
		TyTest.signed(TyTest.consume(home, "12.34", MFTrading.class));
		Activity undo = TyTest.voided(home, MFUndoTrading.class);
		assertEquals(undo.getString(R.string.repeal_succecss), ((TextView) undo.findViewById(R.id.title)).getText().toString());
		assertEquals("REPEAL", AppRun.server.getStore().merchantByUser("13800000000").orders.get(0).status);
	}

	@Test
	public void repaymentPaysTheCreditCard() throws Exception {
		Activity trade = TyTest.repaid(TyTest.readyHome("MF60"), MFCCPBTrading.class);
		assertEquals(trade.getString(R.string.ccpb_pay_result_ok), ((TextView) trade.findViewById(R.id.transaction_result)).getText().toString());
	}

	@Test
	public void rechargeTopsUpThePhone() throws Exception {
		Activity trade = TyTest.recharged(TyTest.readyHome("MF60"), MFMRTrading.class);
		assertEquals(trade.getString(R.string.sjcz_pay_result_ok), ((TextView) trade.findViewById(R.id.sjcz_result_001)).getText().toString());
	}

	@Test
	public void anOrderLeftUnsignedIsSignedAgainWithItsAmount() throws Exception {
		TyTest.signedAgain(TyTest.readyHome("MF60"), MFTrading.class);
	}

	@Test
	public void declinedCardShowsTheHostsReason() throws Exception {
		System.setProperty("jtf.card.pin", "111111");
		Activity trade = TyTest.consume(TyTest.readyHome("MF60"), "5", MFTrading.class);
		String reason = AppContext.transErrorMessages.get("55");
		AppRun.waitFor("the decline", () -> reason.equals(((TextView) trade.findViewById(R.id.fail_reason)).getText().toString()));
	}
}
