/*
 * Runs the Newland ME30 Bluetooth reader from the app's start. connect taps consume and picks
 * "ME30-0001" on the search screen, and readyHome waits for the initialization's success text and
 * presses back, returning the home screen that the other tests drive. The card-job tests pass the
 * NL trade, sign, undo, balance and recharge classes to the shared ReaderJobs helpers. The retry
 * test blanks the merchant's terminal number in the shared AppRun merchant to force a failed first
 * initialization, then puts the saved value back before the next consume tap.
 */
package com.lefu8.jtf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.ui.UISubMain;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.newland.BtSearchNewLand;
import com.jalsafen.zyt.ui.newland.InitializationNewLand;
import com.jalsafen.zyt.ui.newland.KeyTestNewLand;
import com.jalsafen.zyt.ui.newland.NLBalanceQuery;
import com.jalsafen.zyt.ui.newland.NLCCPBTrading;
import com.jalsafen.zyt.ui.newland.NLMRTrading;
import com.jalsafen.zyt.ui.newland.NLUndoTrading;
import com.jalsafen.zyt.ui.newland.NLSign;
import com.jalsafen.zyt.ui.newland.NLTrading;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/** The Newland ME30 Bluetooth reader from the app's start: search and connect, initialize, its card jobs. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewlandTest extends AppTest {

	/** Taps consume and connects the reader its search finds; the search screen. */
	private static Activity connect(UISubMain home) throws Exception {
		return ReaderJobs.picked(home, BtSearchNewLand.class, ReaderJobs::search, "ME30-0001");
	}

	@Test
	public void aFailedFirstInitializeIsRetriedFromTheConsumeTap() throws Exception {
		// the host has not opened the merchant's terminal yet
		String terminal = AppRun.merchant().terminalNo;
		// With an empty terminal number the first initialization must fail; the saved value is
		// restored before the retry tap.
		AppRun.merchant().terminalNo = "";
		UISubMain home = ReaderJobs.home("ME30");
		Activity search = connect(home);
		Activity init = AppRun.waitForNext(search);
		assertTrue(init instanceof InitializationNewLand);
		// The expected failure text is built from the same format resource with the 01 reason as
		// its argument, so it follows whatever the string resources hold.
		String failed = init.getString(R.string.params_update_failed, init.getString(R.string.params_update_failed_01));
		AppRun.waitFor("the failure", () -> AppRun.texts(init.getWindow().getDecorView()).contains(failed));
		init.findViewById(R.id.back).performClick();
		// After back, AppContext must report DeviceType.NULL; only then does the next consume tap
		// have to search and link the reader again.
		AppRun.waitFor("the reader closed", () -> AppContext.getConnectedDevice() == com.jalsafen.zyt.util.constant.DeviceType.NULL);

		// the terminal is opened: the next tap links the reader again, initializes it and goes on to the amount
		AppRun.merchant().terminalNo = terminal;
		home.handleMenuAction("A01", "");
		Activity relink = AppRun.waitForNext(home);
		assertTrue(relink instanceof BtSearchNewLand);
		// The search screen finishes itself once the reader is linked, and ReaderJobs.answer then
		// hands its result back to the home screen.
		AppRun.waitFor("the reader linked", () -> relink.isFinishing());
		ReaderJobs.answer(home, relink);
		// The intent is peeked rather than taken, so AppRun.next can still start it and it can
		// serve as the request when the result is fed back.
		Intent asked = Shadows.shadowOf(home).peekNextStartedActivity();
		assertEquals(InitializationNewLand.class.getName(), asked.getComponent().getClassName());
		Activity retry = AppRun.next(home);
		assertTrue(retry instanceof InitializationNewLand);
		AppRun.waitFor("the initialization", () -> AppRun.texts(retry.getWindow().getDecorView()).contains(retry.getString(R.string.init_success)));
		assertEquals("NL00000000001", AppRun.merchant().readerSn);
		// The retry screen's result code is delivered to home under the request it was started
		// with; the test expects the amount screen only after that delivery.
		Shadows.shadowOf(home).receiveResult(asked, Shadows.shadowOf(retry).getResultCode(), null);
		assertTrue(AppRun.waitForNext(home) instanceof ConsumeScreen);
	}

	/** From the app's start: the consume tap finds, connects and initializes the ME30; the home screen. */
	private static UISubMain readyHome() throws Exception {
		UISubMain home = ReaderJobs.home("ME30");
		Activity init = AppRun.waitForNext(connect(home));
		// Back is pressed only after the success text shows, so each test starts with an
		// initialized, connected reader.
		AppRun.waitFor("the initialization", () -> AppRun.texts(init.getWindow().getDecorView()).contains(init.getString(R.string.init_success)));
		init.findViewById(R.id.back).performClick();
		return home;
	}

	private static Activity consume(UISubMain home, String amount) throws Exception {
		return ReaderJobs.consume(home, amount, NLTrading.class);
	}

	@Test
	public void magneticThenChipSalesAreSignedAndStored() throws Exception {
		UISubMain home = readyHome();
		ReaderJobs.twoSalesSigned(amount -> consume(home, amount), NLSign.class);
	}

	@Test
	public void theChipIsGivenTheSaleAmountToTheFen() throws Exception {
		// The "ic" card mode sends the sale down the chip path, where the amount is handed to the
		// reader.
		System.setProperty("jtf.card.mode", "ic");
		ReaderJobs.signed(consume(readyHome(), "12.34"), NLSign.class);
		// The reader field of me30Controller is read by reflection. The amount 12.34 becomes 1234
		// fen, written as 12 digits with leading zeros: "000000001234".
		assertEquals("000000001234", ReaderJobs.field(ReaderJobs.field(AppContext.me30Controller, "reader"), "amount"));
	}

	@Test
	public void declinedCardShowsTheHostsReason() throws Exception {
		System.setProperty("jtf.card.pin", "111111");
		ReaderJobs.declined(consume(readyHome(), "5"));
	}

	@Test
	public void balanceQueryFromTheReaderFunctions() throws Exception {
		ReaderJobs.balance(ReaderJobs.function(readyHome(), 2), NLBalanceQuery.class);
	}

	@Test
	public void icKeysParametersAndFirmwareLoadIntoTheReader() throws Exception {
		Activity keys = ReaderJobs.function(readyHome(), 3);
		assertTrue(keys instanceof KeyTestNewLand);
		ReaderJobs.icKeysLoaded(keys);
		ReaderJobs.firmwareUpdated(keys);
	}

	@Test
	public void voidFromTheOrderListRefundsTheCard() throws Exception {
		ReaderJobs.voided(readyHome(), NLTrading.class, NLSign.class, NLUndoTrading.class);
	}

	@Test
	public void repaymentToANewCreditCard() throws Exception {
		// paid with the test card's stripe
		ReaderJobs.repaid(readyHome(), false, NLCCPBTrading.class);
	}

	@Test
	public void rechargeOfAMobilePhone() throws Exception {
		ReaderJobs.recharged(readyHome(), NLMRTrading.class);
	}

	@Test
	public void anUnsignedSaleIsSignedAgainFromTheOrders() throws Exception {
		ReaderJobs.signedAgain(readyHome(), NLTrading.class, NLSign.class);
	}
}
