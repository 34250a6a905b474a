/*
 * Drives the app, under Robolectric, through the Centerm C821 reader's jobs: finding and
 * initializing a reader, binding it, stripe and chip sales, a decline, balance query, void,
 * repayment, phone recharge, signing again, and key and firmware loading. Most tests start from a
 * home screen that ReaderJobs.home or readyHome builds for the model "C821". ReaderJobs helpers
 * then carry each flow, and the results are checked against the test server's Store. The simulated
 * card's mode, sequence and PIN come from jtf.card system properties, so these are set before the
 * consume tap that reads the card.
 */
package com.lefu8.jtf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.widget.TextView;

import com.jalsafen.standin.Store;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.centerm.BtSearchCenterm;
import com.jalsafen.zyt.centerm.InitializationCenterm;
import com.jalsafen.zyt.centerm.KeyTestCenterm;
import com.jalsafen.zyt.centerm.STBalanceQuery;
import com.jalsafen.zyt.centerm.STCCPBTrading;
import com.jalsafen.zyt.centerm.STMRTrading;
import com.jalsafen.zyt.centerm.STSign;
import com.jalsafen.zyt.centerm.STTrading;
import com.jalsafen.zyt.centerm.STUndoTrading;
import com.jalsafen.zyt.ui.UISubMain;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/** The Centerm C821 reader's jobs from the app's start, with the merchant's bound reader a C821. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CentermTest extends AppTest {

	/**
	 * Serial the reader picked as "C821-0001" must report; AppContext.getTerminalSn has to equal
	 * it once the search ends.
	 */
	private static final String SN = "8210000000001";

	@Test
	public void consumeTapFindsConnectsAndInitializesANewReader() throws Exception {
		UISubMain home = ReaderJobs.home("C821");
		Activity search = ReaderJobs.picked(home, BtSearchCenterm.class, ReaderJobs::search, "C821-0001");
		// The serial is read only after the search screen finishes, the point the test takes as
		// the serial being read.
		AppRun.waitFor("the serial number read", () -> search.isFinishing());
		assertEquals(SN, AppContext.getTerminalSn());
		// Initialization is expected on the tap after the search, not from the search itself, and
		// must carry this serial.
		ReaderJobs.initializedOnTheNextTap(home, search, InitializationCenterm.class, SN);
	}

	@Test
	public void anotherOperatorSearchesForItsOwnReader() throws Exception {
		Activity main = ReaderJobs.login("C821");
		// The first operator gets a reader ready and logs out, so the next login is a new session
		// on the same phone.
		ReaderJobs.ready(AppRun.home(main), BtSearchCenterm.class, ReaderJobs::search, "C821-0001");
		AppRun.logout(main);
		// the account is handed to another operator, who logs in on this phone
		AppRun.merchant().operatorCode = "OP0002";
		// With the operator code changed on the server's merchant, this login belongs to another
		// operator of the same account.
		UISubMain next = ReaderJobs.home("C821");
		// A01 is the tap that, by the assertions below, must open the search screen again instead
		// of using the reader the first operator got ready.
		next.handleMenuAction("A01", "");
		Activity search = AppRun.next(next);
		assertTrue(search instanceof BtSearchCenterm);
		// The title must be the search-and-connect text, so the screen opened in its search mode.
		assertEquals(search.getString(R.string.search_and_conn), ((TextView) search.findViewById(R.id.title_serach_bt)).getText().toString());
	}

	@Test
	public void aReaderFoundByTheSearchIsBound() throws Exception {
		// The bind flow starts from model choice 7 and must lead straight to the C821 search
		// screen.
		Activity bind = ReaderJobs.bindModel(7);
		Activity search = AppRun.next(bind);
		assertTrue(search instanceof BtSearchCenterm);
		ReaderJobs.pick(search, ReaderJobs::search, "C821-0001");
		// The bind must record this serial for the merchant.
		ReaderJobs.bound(bind, search, SN);
	}

	@Test
	public void magneticThenChipSaleAreSignedAndStored() throws Exception {
		UISubMain home = readyHome();
		Activity sign = ReaderJobs.signed(consume(home, "12.34"), STSign.class);
		// The typed amount has to appear among the signature screen's visible texts.
		assertTrue(AppRun.texts(sign.getWindow().getDecorView()).contains("12.34"));
		// the same card by its chip
		System.setProperty("jtf.card.mode", "ic");
		System.setProperty("jtf.card.seq", "3");
		sign = ReaderJobs.signed(consume(home, "7.00"), STSign.class);
		assertTrue(AppRun.texts(sign.getWindow().getDecorView()).contains("7.00"));
		Store store = AppRun.server.getStore();
		// Index 1 is the second order, the chip sale, since the stripe sale was stored first.
		Store.Order chip = store.merchantByUser("13800000000").orders.get(1);
		// Amounts are stored in cents: "7.00" becomes 700.
		assertEquals(700, chip.amount);
		assertEquals("TRADED", chip.status);
		// Both sales draw on one card: 1000000 - 1234 - 700 = 998066 cents left.
		assertEquals(1000000 - 1234 - 700, store.card("6222020200112233445").balance);
	}

	@Test
	public void wrongPinIsDeclinedWithTheHostsReason() throws Exception {
		// A PIN other than the card's, so the next sale must end declined.
		System.setProperty("jtf.card.pin", "111111");
		ReaderJobs.declined(consume(readyHome(), "5"));
	}

	@Test
	public void balanceQueryShowsTheBalanceAndTheNextSaleItsAmount() throws Exception {
		UISubMain home = readyHome();
		ReaderJobs.balance(ReaderJobs.function(home, 2), STBalanceQuery.class);
		ReaderJobs.signed(consume(home, "3.00"), STSign.class);
		// The sale is order 0, so the balance query before it stored no order; "3.00" is stored as
		// 300.
		assertEquals(300, AppRun.server.getStore().merchantByUser("13800000000").orders.get(0).amount);
	}

	@Test
	public void voidRefundsTheCard() throws Exception {
		ReaderJobs.voided(readyHome(), STTrading.class, STSign.class, STUndoTrading.class);
	}

	@Test
	public void repaymentToANewCreditCard() throws Exception {
		ReaderJobs.repaid(readyHome(), true, STCCPBTrading.class);
	}

	@Test
	public void rechargePaysThePhoneBill() throws Exception {
		ReaderJobs.recharged(readyHome(), STMRTrading.class);
	}

	@Test
	public void anUnsignedSaleIsSignedAgainWithItsAmount() throws Exception {
		ReaderJobs.signedAgain(readyHome(), STTrading.class, STSign.class);
	}

	@Test
	public void icKeysParametersAndFirmwareLoadIntoTheReader() throws Exception {
		UISubMain home = readyHome();
		// installed with its manifest's permissions, as an app for SDK 22 is
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity keys = ReaderJobs.function(home, 3);
		assertTrue(keys instanceof KeyTestCenterm);
		ReaderJobs.icKeysLoaded(keys);
		ReaderJobs.firmwareUpdated(keys);
	}

	/** From the app's start: the consume tap finds the reader, which initializes; the home screen. */
	private static UISubMain readyHome() throws Exception {
		return ReaderJobs.ready(ReaderJobs.home("C821"), BtSearchCenterm.class, ReaderJobs::search, "C821-0001");
	}

	/**
	 * Runs a consume of the amount whose trade screen must be STTrading, and returns that screen
	 * for the signing or decline checks.
	 */
	private static Activity consume(UISubMain home, String amount) throws Exception {
		return ReaderJobs.consume(home, amount, STTrading.class);
	}
}
