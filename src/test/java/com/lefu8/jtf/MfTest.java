package com.lefu8.jtf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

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
import org.robolectric.annotation.GraphicsMode;

/** The MF60 reader's jobs from the app's start (it has no key download), by the steps of TyTest. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MfTest extends AppTest {

	@Test
	public void consumeTapFindsConnectsAndInitializesTheReaderOnce() throws Exception {
		AppRun.server().getStore().merchantByUser("13800000000").deviceTypes = "MF60";
		UISubMain home = (UISubMain) ((android.app.TabActivity) AppRun.login("13800000000", "123456"))
				.getLocalActivityManager().getCurrentActivity();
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
		TyTest.twoSalesSigned("MF60", MFTrading.class);
	}

	@Test
	public void balanceQueryShowsTheCardsBalance() throws Exception {
		TyTest.balance("MF60", MFBalanceQuery.class);
	}

	@Test
	public void voidFromTheOrderListRefundsTheCard() throws Exception {
		TyTest.voided("MF60", MFTrading.class, MFUndoTrading.class);
	}

	@Test
	public void repaymentPaysTheCreditCard() throws Exception {
		TyTest.repaid("MF60", MFCCPBTrading.class);
	}

	@Test
	public void rechargeTopsUpThePhone() throws Exception {
		TyTest.recharged("MF60", MFMRTrading.class);
	}

	@Test
	public void anOrderLeftUnsignedIsSignedAgainWithItsAmount() throws Exception {
		TyTest.signedAgain("MF60", MFTrading.class);
	}

	@Test
	public void declinedCardShowsTheHostsReason() throws Exception {
		TyTest.declined("MF60", MFTrading.class);
	}
}
