/*
 * Runs the MF60 reader's card jobs from the app's start, each test beginning at the home screen
 * that readyHome returns after login, search, connection and initialization. The MF-specific parts
 * are the screen classes handed to the shared ReaderJobs helpers, the search name "MF60-0001" and
 * the serial "6000000000001". A test selects a card variant by setting a system property before
 * the consume it drives.
 */
package com.lefu8.jtf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.mf.BtSearchMF;
import com.jalsafen.zyt.mf.InitializationMf;
import com.jalsafen.zyt.mf.MFBalanceQuery;
import com.jalsafen.zyt.mf.MFCCPBTrading;
import com.jalsafen.zyt.mf.MFMRTrading;
import com.jalsafen.zyt.mf.MFSign;
import com.jalsafen.zyt.mf.MFTrading;
import com.jalsafen.zyt.mf.MFUndoTrading;
import com.jalsafen.zyt.ui.UISubMain;
import com.jalsafen.zyt.ui.common.ConsumeScreen;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** The MF60 reader's jobs from the app's start (it has no key download). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MfTest extends AppTest {

	@Test
	public void consumeTapFindsConnectsAndInitializesTheReaderOnce() throws Exception {
		UISubMain home = ReaderJobs.home("MF60");
		// ReaderJobs::search is handed to the search screen with the name "MF60-0001"; the screen
		// that follows the pick must be the initialization.
		Activity init = AppRun.waitForNext(ReaderJobs.picked(home, BtSearchMF.class, ReaderJobs::search, "MF60-0001"));
		assertTrue(init instanceof InitializationMf);
		ReaderJobs.initialized(init);
		// The serial stored in AppContext is "6000000000001", not the name the search matched, so
		// it must come from the reader during initialization.
		assertEquals("6000000000001", AppContext.getDeviceSn());
		// the next tap goes to the amount at once
		home.handleMenuAction("A01", "");
		// The second consume tap opens ConsumeScreen directly, with no search or initialization,
		// which is the "once" this test checks.
		assertTrue(AppRun.waitForNext(home) instanceof ConsumeScreen);
	}

	@Test
	public void magneticThenChipConsumeAreSigned() throws Exception {
		UISubMain home = readyHome();
		ReaderJobs.twoSalesSigned(amount -> ReaderJobs.consume(home, amount, MFTrading.class), MFSign.class);
	}

	@Test
	public void aReaderFoundByTheSearchIsBound() throws Exception {
		Activity bind = ReaderJobs.bindModel(3);
		Activity search = AppRun.next(bind);
		assertTrue(search instanceof BtSearchMF);
		ReaderJobs.pick(search, ReaderJobs::search, "MF60-0001");
		// The bind screen must record the reader's serial, not the "MF60-0001" name that was
		// picked in the search.
		ReaderJobs.bound(bind, search, "6000000000001");
	}

	@Test
	public void batchSettlementClosesTheBatch() throws Exception {
		UISubMain home = readyHome();
		ReaderJobs.settled(home, amount -> ReaderJobs.consume(home, amount, MFTrading.class), MFSign.class);
	}

	@Test
	public void balanceQueryShowsTheCardsBalance() throws Exception {
		ReaderJobs.balance(ReaderJobs.function(readyHome(), 2), MFBalanceQuery.class);
	}

	@Test
	public void voidFromTheOrderListRefundsTheCard() throws Exception {
		ReaderJobs.voided(readyHome(), MFTrading.class, MFSign.class, MFUndoTrading.class);
	}

	@Test
	public void repaymentPaysTheCreditCard() throws Exception {
		ReaderJobs.repaid(AppRun.reach(ReaderJobs.repay(ReaderJobs.typedCard(readyHome()), "12.50"), MFCCPBTrading.class));
	}

	@Test
	public void rechargeTopsUpThePhone() throws Exception {
		ReaderJobs.recharged(readyHome(), MFMRTrading.class);
	}

	@Test
	public void anOrderLeftUnsignedIsSignedAgainWithItsAmount() throws Exception {
		ReaderJobs.signedAgain(readyHome(), MFTrading.class, MFSign.class);
	}

	@Test
	public void declinedCardShowsTheHostsReason() throws Exception {
		// The wrong PIN is set before readyHome and the consume, so the card offers it on this
		// sale and the host's decline is expected.
		System.setProperty("jtf.card.pin", "111111");
		ReaderJobs.declined(ReaderJobs.consume(readyHome(), "5", MFTrading.class));
	}

	/** From the app's start with the merchant's bound reader an MF60: logs in, taps consume, connects and initializes it. */
	private static UISubMain readyHome() throws Exception {
		return ReaderJobs.ready(ReaderJobs.home("MF60"), BtSearchMF.class, ReaderJobs::search, "MF60-0001");
	}
}
