/*
 * Drives the app's QPOS reader jobs end to end from login, with the merchant's bound reader type
 * set to "A19". Each test goes through ReaderJobs, and most start from readyHome: the first
 * consume tap opens the search, discover stands in for Android's Bluetooth discovery, and the
 * picked reader is initialized. After that, sale, settlement, void, balance, repayment, recharge,
 * re-signing and key-loading jobs run against the connected reader. Card behaviour for a test is
 * set through "jtf.card.*" system properties before the sale reads the card.
 */
package com.lefu8.jtf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;

import com.jalsafen.standin.Store;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.qpos.QPBalanceQuery;
import com.jalsafen.zyt.qpos.QPBtSearchQpos;
import com.jalsafen.zyt.qpos.QPCCPBTrading;
import com.jalsafen.zyt.qpos.QPInitializationQpos;
import com.jalsafen.zyt.qpos.QPKeyTestQpos;
import com.jalsafen.zyt.qpos.QPMRTrading;
import com.jalsafen.zyt.qpos.QPSign;
import com.jalsafen.zyt.qpos.QPTrading;
import com.jalsafen.zyt.qpos.QPUndoTrading;
import com.jalsafen.zyt.ui.UISubMain;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/**
 * The QPOS A19 reader's jobs from the app's start, with the merchant's bound reader an A19. Its
 * search is Android's Bluetooth discovery: the test plays the host's part in Robolectric's adapter.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QposTest extends AppTest {

	/**
	 * The serial the search is expected to read from the reader; it is checked as the app's POS id
	 * and as the merchant's bound serial.
	 */
	private static final String SN = "1900000000000001";

	@Test
	public void consumeTapFindsConnectsAndInitializesANewReader() throws Exception {
		UISubMain home = ReaderJobs.home("A19");
		Activity search = ReaderJobs.picked(home, QPBtSearchQpos.class, QposTest::discover, "MPOS-0001");
		// The search screen finishes once the serial has been read, so the POS id can only be
		// checked after this wait.
		AppRun.waitFor("the serial number read", () -> search.isFinishing());
		assertEquals(SN, AppContext.getPosId());
		// Checks that the search itself opened QPInitializationQpos, then lets the next consume
		// tap initialize the reader and bind SN.
		ReaderJobs.initializedOnTheNextTap(home, search, QPInitializationQpos.class, SN);
	}

	@Test
	public void aReaderFoundByTheSearchIsBound() throws Exception {
		// Row 1 of the model list must lead to the QPOS search, which the next assertion checks.
		Activity bind = ReaderJobs.bindModel(1);
		Activity search = AppRun.next(bind);
		assertTrue(search instanceof QPBtSearchQpos);
		ReaderJobs.pick(search, QposTest::discover, "MPOS-0001");
		ReaderJobs.bound(bind, search, SN);
	}

	@Test
	public void magneticThenChipSaleWithCardholderCheckAreSignedAndStored() throws Exception {
		UISubMain home = readyHome();
		// The first sale uses the default card properties, so it is stored as order 0.
		Activity sign = ReaderJobs.signed(consume(home, "12.34"), QPSign.class);
		assertTrue(AppRun.texts(sign.getWindow().getDecorView()).contains("12.34"));
		// a chip card whose host asks for a cardholder check (C1)
		System.setProperty("jtf.card.track2", "6217000010001234567=30122201234500000000");
		System.setProperty("jtf.card.mode", "ic");
		System.setProperty("jtf.card.seq", "3");
		System.setProperty("jtf.card.pin", "654321");
		Activity trade = consume(home, "7.00");
		ReaderJobs.cardholderChecked(trade);
		sign = ReaderJobs.signed(trade, QPSign.class);
		assertTrue(AppRun.texts(sign.getWindow().getDecorView()).contains("7.00"));
		Store store = AppRun.server.getStore();
		// Index 1 is the chip sale, the second order after the magnetic one.
		Store.Order chip = store.merchantByUser("13800000000").orders.get(1);
		assertEquals("6217000010001234567", chip.pan);
		// Amounts are stored in cents, so 7.00 becomes 700.
		assertEquals(700, chip.amount);
		assertEquals("TRADED", chip.status);
		// The card's balance is 50000 less the 700 this sale charged.
		assertEquals(50000 - 700, store.card("6217000010001234567").balance);
	}

	@Test
	public void wrongPinIsDeclinedWithTheHostsReason() throws Exception {
		// A PIN other than the card's expected one makes the host decline with code "55", and no
		// order is stored.
		System.setProperty("jtf.card.pin", "111111");
		ReaderJobs.declined(consume(readyHome(), "5"));
	}

	@Test
	public void batchSettlementClosesTheBatch() throws Exception {
		UISubMain home = readyHome();
		// Each sale in the settlement flow runs as a consume through to QPTrading.
		ReaderJobs.settled(home, amount -> ReaderJobs.consume(home, amount, QPTrading.class), QPSign.class);
	}

	@Test
	public void balanceQueryShowsTheCardsBalance() throws Exception {
		// Row 2 of the reader functions starts the card reading for the balance query.
		ReaderJobs.balance(ReaderJobs.function(readyHome(), 2), QPBalanceQuery.class);
	}

	@Test
	public void voidRefundsTheCard() throws Exception {
		ReaderJobs.voided(readyHome(), QPTrading.class, QPSign.class, QPUndoTrading.class);
	}

	@Test
	public void repaymentToANewCreditCard() throws Exception {
		// Passing true pays the repayment by the card's chip rather than a swipe.
		ReaderJobs.repaid(readyHome(), true, QPCCPBTrading.class);
	}

	@Test
	public void rechargePaysThePhoneBill() throws Exception {
		ReaderJobs.recharged(readyHome(), QPMRTrading.class);
	}

	@Test
	public void anUnsignedSaleIsSignedAgainWithItsAmount() throws Exception {
		ReaderJobs.signedAgain(readyHome(), QPTrading.class, QPSign.class);
	}

	@Test
	public void icKeysAndParametersLoadIntoTheConnectedReader() throws Exception {
		Activity keys = ReaderJobs.function(readyHome(), 3);
		assertTrue(keys instanceof QPKeyTestQpos);
		// the reader is connected: no search opens over the screen
		assertNull(Shadows.shadowOf(keys).peekNextStartedActivity());
		ReaderJobs.icKeysLoaded(keys);
	}

	/**
	 * Taps search: Android's discovery (Robolectric's adapter, switched on) finds the reader in range,
	 * as the host reports it; the list of the search screen.
	 */
	private static ListView discover(Activity search) throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Discovery runs only on an enabled adapter.
		Shadows.shadowOf(adapter).setEnabled(true);
		search.findViewById(R.id.choose_blue_start).performClick();
		// Waiting until discovery has begun means the found and finished broadcasts reach a search
		// that is in progress.
		AppRun.waitFor("the discovery", () -> adapter.isDiscovering());
		BluetoothDevice reader = adapter.getRemoteDevice("00:11:22:33:44:55");
		// The name must match "MPOS-0001", which pick looks for in the list.
		Shadows.shadowOf(reader).setName("MPOS-0001");
		// The device-found broadcast is sent before discovery-finished, in the same order Android
		// uses.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, reader));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		ListView list = (ListView) search.findViewById(R.id.choose_blue_listview);
		// Exactly one listed reader is expected, because pick then clicks row 0.
		AppRun.waitFor("the reader listed", () -> list.getAdapter().getCount() == 1);
		return list;
	}

	/** From the app's start: the consume tap finds the reader, which initializes; the home screen. */
	private static UISubMain readyHome() throws Exception {
		return ReaderJobs.ready(ReaderJobs.home("A19"), QPBtSearchQpos.class, QposTest::discover, "MPOS-0001");
	}

	private static Activity consume(UISubMain home, String amount) throws Exception {
		return ReaderJobs.consume(home, amount, QPTrading.class);
	}
}
