/*
 * Runs each TY633 job through the app's real screens from a home made ready by readyHome.
 * readyHome logs in a merchant whose bound reader is a TY633, connects the reader the search finds
 * as TY633-0001, and initializes it. The flows themselves are shared in ReaderJobs; here they are
 * given the TY screen classes to expect, such as TYTrading, TYSign and TYCCPBTrading. The bind
 * test alone skips readyHome and starts from the reader-model choice.
 */
package com.lefu8.jtf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.ui.UISubMain;
import com.jalsafen.zyt.ty.BtSearchTy;
import com.jalsafen.zyt.ty.KeyTestLandi;
import com.jalsafen.zyt.ty.TYBalanceQuery;
import com.jalsafen.zyt.ty.TYCCPBTrading;
import com.jalsafen.zyt.ty.TYMRTrading;
import com.jalsafen.zyt.ty.TYSign;
import com.jalsafen.zyt.ty.TYTrading;
import com.jalsafen.zyt.ty.VoidTransactionActivity;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * The TY633 reader's jobs from the app's start (its search, connect and first initialize:
 * ReaderFamiliesTest).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TyTest extends AppTest {

	@Test
	public void magneticThenChipConsumeAreSigned() throws Exception {
		UISubMain home = readyHome();
		// twoSalesSigned is given a function that runs one consume of an amount up to TYTrading,
		// and the sign screen to expect after it.
		ReaderJobs.twoSalesSigned(amount -> ReaderJobs.consume(home, amount, TYTrading.class), TYSign.class);
	}

	@Test
	public void keyDownloadLoadsTheHostsIcKeysIntoTheReader() throws Exception {
		// Function menu entry 3 opens the key test screen; entry 2 opens the balance query further
		// down.
		Activity keys = ReaderJobs.function(readyHome(), 3);
		assertTrue(keys instanceof KeyTestLandi);
		// it connects the reader, initialized already: no initialization again
		Activity search = AppRun.start(Shadows.shadowOf(keys).getNextStartedActivity());
		AppRun.waitForToast(search.getString(R.string.search_conn_succ));
		ReaderJobs.icKeysLoaded(keys);
		// Read by reflection from AppContext.tyMpos: three CAPKs and three AIDs, the same counts
		// the Landi test checks entry by entry.
		Object reader = ReaderJobs.field(AppContext.tyMpos, "reader");
		assertEquals(3, ((List<?>) ReaderJobs.field(reader, "capks")).size());
		assertEquals(3, ((List<?>) ReaderJobs.field(reader, "aids")).size());
	}

	@Test
	public void aReaderFoundByTheSearchIsBound() throws Exception {
		// The model entry at 2 leads to BtSearchTy. There pick chooses TY633-0001 from the search
		// results, and bound checks that serial 6330000000001 is bound.
		Activity bind = ReaderJobs.bindModel(2);
		Activity search = AppRun.next(bind);
		assertTrue(search instanceof BtSearchTy);
		ReaderJobs.pick(search, ReaderJobs::search, "TY633-0001");
		ReaderJobs.bound(bind, search, "6330000000001");
	}

	@Test
	public void batchSettlementClosesTheBatch() throws Exception {
		UISubMain home = readyHome();
		ReaderJobs.settled(home, amount -> ReaderJobs.consume(home, amount, TYTrading.class), TYSign.class);
	}

	@Test
	public void balanceQueryShowsTheCardsBalance() throws Exception {
		ReaderJobs.balance(ReaderJobs.function(readyHome(), 2), TYBalanceQuery.class);
	}

	@Test
	public void voidFromTheOrderListRefundsTheCard() throws Exception {
		ReaderJobs.voided(readyHome(), TYTrading.class, TYSign.class, VoidTransactionActivity.class);
	}

	@Test
	public void repaymentPaysTheCreditCard() throws Exception {
		ReaderJobs.repaid(AppRun.reach(ReaderJobs.repay(ReaderJobs.typedCard(readyHome()), "12.50"), TYCCPBTrading.class));
	}

	@Test
	public void rechargeTopsUpThePhone() throws Exception {
		ReaderJobs.recharged(readyHome(), TYMRTrading.class);
	}

	@Test
	public void anOrderLeftUnsignedIsSignedAgainWithItsAmount() throws Exception {
		ReaderJobs.signedAgain(readyHome(), TYTrading.class, TYSign.class);
	}

	@Test
	public void declinedCardShowsTheHostsReason() throws Exception {
		// jtf.card.pin gives a PIN the card doesn't have, so the host declines the 5-yuan consume.
		System.setProperty("jtf.card.pin", "111111");
		ReaderJobs.declined(ReaderJobs.consume(readyHome(), "5", TYTrading.class));
	}

	/** From the app's start with the merchant's bound reader a TY633: logs in, taps consume, connects and initializes it. */
	private static UISubMain readyHome() throws Exception {
		// ReaderJobs::search is passed as the way to run the search, and TY633-0001 is the name to
		// pick from its results.
		return ReaderJobs.ready(ReaderJobs.home("TY633"), BtSearchTy.class, ReaderJobs::search, "TY633-0001");
	}
}
