package com.lefu8.jtf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.ui.UISubMain;
import com.jalsafen.zyt.ui.common.IshuaFunc;
import com.jalsafen.zyt.ui.me11.InitializationME11;
import com.jalsafen.zyt.ui.me11.KeyTestME11;
import com.jalsafen.zyt.ui.me11.ME11BalanceQuery;
import com.jalsafen.zyt.ui.me11.ME11CCPBTrading;
import com.jalsafen.zyt.ui.me11.ME11Knows;
import com.jalsafen.zyt.ui.me11.ME11MRTrading;
import com.jalsafen.zyt.ui.me11.ME11Sign;
import com.jalsafen.zyt.ui.me11.ME11SwipAndPIN;
import com.jalsafen.zyt.ui.me11.ME11Trading;
import com.jalsafen.zyt.ui.me11.ME11UndoTrading;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The Newland ME11 audio-jack reader from the app's start: the jack, binding, initialize, its card jobs. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Me11Test extends AppTest {

	/** The serial on the reader's label. */
	private static final String SERIAL = "1100000000001";

	/**
	 * From the app's start with the ME11 bound to the merchant: the notice of the first ME11 entry, the
	 * reader chosen by the reader functions tap and put in the jack, its serial scanned in the binding
	 * there; the home screen.
	 */
	private static UISubMain boundHome() throws Exception {
		Activity main = ReaderJobs.login("ME11", SERIAL);
		Activity knows = AppRun.start(Shadows.shadowOf(main).getNextStartedActivity());
		assertTrue(knows instanceof ME11Knows);
		knows.findViewById(R.id.me11_know_sure).performClick();
		UISubMain home = AppRun.home(main);
		home.handleMenuAction("A06", "");
		ReaderJobs.plugIn();
		Activity bind = ReaderJobs.bindRow(ReaderJobs.functions(home));
		ReaderJobs.bound(bind, ReaderJobs.scanned(bind, SERIAL), SERIAL);
		assertTrue(AppRun.waitForNext(bind) instanceof IshuaFunc);
		return home;
	}

	/** The home screen with the reader bound, in the jack and initialized. */
	private static UISubMain readyHome() throws Exception {
		UISubMain home = boundHome();
		ReaderJobs.initializing(home, InitializationME11.class);
		AppRun.waitForNext(home);
		return home;
	}

	/** Types the PIN into the swipe screen's PIN dialog once the card is read. */
	private static void pin(String pin) throws Exception {
		AppRun.waitFor("the PIN dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.input_pwd_32) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.input_pwd_32)).setText(pin);
		dialog.findViewById(R.id.pwd_ok_btn_14).performClick();
	}

	/** Taps consume, enters the amount and the PIN, and follows the card reading to the trade screen. */
	private static Activity consume(UISubMain home, String amount, String pin) throws Exception {
		home.handleMenuAction("A01", "");
		Activity swipe = ReaderJobs.paying(AppRun.waitForNext(home), amount);
		assertTrue(swipe instanceof ME11SwipAndPIN);
		pin(pin);
		return AppRun.reach(swipe, ME11Trading.class);
	}

	@Test
	public void aReaderPluggedInAtTheBindScreenIsReadAndBound() throws Exception {
		Activity bind = ReaderJobs.bindModel(5);
		ReaderJobs.plugIn();
		ReaderJobs.bound(bind, SERIAL);
	}

	@Test
	public void theReaderChosenOnTheHomeScreenIsHeardOnTheJackThenBoundAndInitialized() throws Exception {
		// the consume tap initializes the reader in the jack, then opens the amount screen
		ReaderJobs.initializedByTheTap(boundHome(), InitializationME11.class, SERIAL);
	}

	@Test
	public void magneticThenChipSalesAreSignedStoredAndCounted() throws Exception {
		UISubMain home = readyHome();
		ReaderJobs.twoSalesSigned(amount -> consume(home, amount, "123456"), ME11Sign.class);
		// two reads for the reader's statistics
		assertEquals(2, AppContext.getResCount());
	}

	@Test
	public void aWrongPinIsDeclinedWithTheHostsReason() throws Exception {
		ReaderJobs.declined(consume(readyHome(), "5", "111111"));
	}

	@Test
	public void balanceQueryFromTheReaderFunctions() throws Exception {
		Activity swipe = ReaderJobs.function(readyHome(), 2);
		pin("123456");
		ReaderJobs.balance(swipe, ME11BalanceQuery.class);
	}

	@Test
	public void icKeysAndParametersLoadIntoTheReader() throws Exception {
		Activity keys = ReaderJobs.function(readyHome(), 3);
		assertTrue(keys instanceof KeyTestME11);
		ReaderJobs.icKeysLoaded(keys);
	}

	@Test
	public void voidFromTheOrderListRefundsTheCard() throws Exception {
		UISubMain home = readyHome();
		ReaderJobs.signed(consume(home, "12.34", "123456"), ME11Sign.class);
		Activity swipe = ReaderJobs.repeal(home);
		pin("123456");
		ReaderJobs.refunded(AppRun.reach(swipe, ME11UndoTrading.class));
	}

	@Test
	public void repaymentToANewCreditCard() throws Exception {
		// paid with the test card's stripe
		Activity swipe = ReaderJobs.repay(ReaderJobs.swipedCard(readyHome(), false), "12.50");
		pin("123456");
		ReaderJobs.repaid(AppRun.reach(swipe, ME11CCPBTrading.class));
	}

	@Test
	public void rechargeOfAMobilePhone() throws Exception {
		Activity swipe = ReaderJobs.recharge(ReaderJobs.rechargeScreen(readyHome(), "13912345678"));
		pin("123456");
		ReaderJobs.recharged(AppRun.reach(swipe, ME11MRTrading.class));
	}

	@Test
	public void anUnsignedSaleIsSignedAgainFromTheOrders() throws Exception {
		UISubMain home = readyHome();
		ReaderJobs.signedAgain(home, amount -> consume(home, amount, "123456"), ME11Sign.class);
	}
}
