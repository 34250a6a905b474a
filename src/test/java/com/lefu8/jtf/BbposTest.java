package com.lefu8.jtf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsafen.standin.Store;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.bbpos.BBPOSSign;
import com.jalsafen.zyt.bbpos.BBPOSTrading;
import com.jalsafen.zyt.bbpos.InitializationBBPOS;
import com.jalsafen.zyt.bbpos.bt.BBPOSTrading_bt;
import com.jalsafen.zyt.bbpos.bt.BTBBPOSSign;
import com.jalsafen.zyt.bbpos.bt.BtSearchBTbbpos;
import com.jalsafen.zyt.bbpos.bt.InitializationBBPOS_BT;
import com.jalsafen.zyt.ui.UISubMain;
import com.jalsafen.zyt.ui.common.CCPBMain;
import com.jalsafen.zyt.ui.common.ConsumeScreen;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The BBPOS readers from the app's start: the M1210 on the audio jack (bound on the phone by its
 * serial) and the M188 over Bluetooth; their sales and signatures go over HTTP.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BbposTest extends AppTest {

	private static final String M1210_SN = "1210000000001";
	private static final String M188_SN = "1880000000001";
	private static final String CHIP = "ic";

	@Test
	public void m1210FollowsTheJackOnceChosenAndIsBoundByItsSerial() throws Exception {
		UISubMain home = ReaderJobs.home("M1210", M1210_SN);
		// the consume tap chooses the reader; plugged in, the next tap initializes it
		home.handleMenuAction("A01", "");
		ReaderJobs.plugIn();
		home.handleMenuAction("A01", "");
		Activity init = AppRun.waitForNext(home);
		assertTrue(init instanceof InitializationBBPOS);
		// this phone holds no serial of the reader yet
		AppRun.waitForToast(init.getString(R.string.init_failed, init.getString(R.string.connect_device_tips)));
		bind(home);
		assertEquals(M1210_SN, AppContext.getDeviceSn());
		assertTrue(AppContext.isDeviceBound());
	}

	@Test
	public void m1210PluggedInAtTheBindScreenIsReadAndBound() throws Exception {
		Activity bind = ReaderJobs.bindModel(8);
		ReaderJobs.plugIn();
		ReaderJobs.bound(bind, M1210_SN);
	}

	@Test
	public void m1210ConsumeTapInitializesTheBoundReader() throws Exception {
		UISubMain home = boundM1210();
		assertTrue(initialized(home) instanceof ConsumeScreen);
		assertTrue(AppContext.isDeviceInitialized());
		assertNotNull(AppRun.merchant().pik);
	}

	@Test
	public void m1210SalesOfAStripeAndAChipCardAreSigned() throws Exception {
		stripeAndChipSalesSigned(readyM1210(), BBPOSSign.class);
	}

	@Test
	public void m1210SaleLeftUnsignedIsSignedFromTheOrders() throws Exception {
		unsignedSaleSignedAgain(readyM1210(), BBPOSSign.class);
	}

	@Test
	public void m1210RefusalsShowTheirMessages() throws Exception {
		UISubMain home = readyM1210();
		refusedSales(home, BBPOSTrading.class, InitializationBBPOS.class);
		// jobs the code does not offer this reader
		home.handleMenuAction("A02", "");
		AppRun.waitForToast("此款机具尚不支持信用卡还款");
		home.handleMenuAction("A03", "");
		AppRun.waitForToast("此款机具尚不支持话费充值");
		balanceRefused(home);
		settlementAndVoidRefused(home, BBPOSSign.class);
	}

	@Test
	public void m188ConsumeTapFindsConnectsAndInitializesTheReader() throws Exception {
		UISubMain home = ReaderJobs.home("M188", M188_SN);
		home.handleMenuAction("A01", "");
		Activity init = connect(AppRun.next(home));
		assertEquals(M188_SN, AppContext.getDeviceSn());
		assertTrue(init instanceof InitializationBBPOS_BT);
		AppRun.waitFor("initialization", () -> init.isFinishing());
		AppRun.waitForToast(init.getString(R.string.init_success));
		home.handleMenuAction("A01", "");
		assertTrue(AppRun.waitForNext(home) instanceof ConsumeScreen);
	}

	@Test
	public void m188SalesOfAStripeAndAChipCardAreSigned() throws Exception {
		stripeAndChipSalesSigned(readyM188(), BTBBPOSSign.class);
	}

	@Test
	public void m188SaleLeftUnsignedIsSignedFromTheOrders() throws Exception {
		unsignedSaleSignedAgain(readyM188(), BTBBPOSSign.class);
	}

	@Test
	public void m188IsBoundFromTheReaderFunctions() throws Exception {
		// a merchant without a reader: the main screen asks to bind one
		AppRun.merchant().deviceTypes = "M188";
		Activity bind = ReaderJobs.bindModel(0);
		Activity search = AppRun.next(bind);
		assertTrue(search instanceof BtSearchBTbbpos);
		connect(search);
		ReaderJobs.bound(bind, search, M188_SN);
	}

	@Test
	public void m188RepaymentOpensTheBoundCreditCards() throws Exception {
		AppRun.merchant().boundCards.add(ReaderJobs.CREDIT_CARD);
		UISubMain home = ReaderJobs.home("M188", M188_SN);
		// the first tap chooses the reader, the search connects it
		home.handleMenuAction("A02", "");
		connect(AppRun.next(home));
		home.handleMenuAction("A02", "");
		Activity cards = AppRun.waitForNext(home);
		assertTrue(cards instanceof CCPBMain);
		ViewGroup rows = (ViewGroup) cards.findViewById(R.id.ccpoperate_ll);
		AppRun.waitFor("the bound card", () -> rows.getChildCount() == 1);
		assertTrue(AppRun.texts(rows).contains("622588******3445"));
	}

	@Test
	public void m188RefusalsShowTheirMessages() throws Exception {
		UISubMain home = readyM188();
		refusedSales(home, BBPOSTrading_bt.class, InitializationBBPOS_BT.class);
		home.handleMenuAction("A03", "");
		AppRun.waitForToast("此款机具尚不支持话费充值");
		balanceRefused(home);
		settlementAndVoidRefused(home, BTBBPOSSign.class);
		// its repayment: the amount confirmed starts nothing
		Activity amount = ReaderJobs.typedCard(home);
		AppRun.type(amount, R.id.ccpb_input_amount, "12.50");
		refused(() -> amount.findViewById(R.id.ccpb_input_ok).performClick(), amount);
	}

	/** Binds the M1210 from the reader functions by the serial on its label, typed as the scan screen takes it; the reader functions again. */
	private static Activity bind(UISubMain home) throws Exception {
		Activity bind = ReaderJobs.bindRow(ReaderJobs.functions(home));
		ReaderJobs.model(bind, 8);
		ReaderJobs.bound(bind, ReaderJobs.scanned(bind, M1210_SN), M1210_SN);
		return AppRun.waitForNext(bind);
	}

	/** The consume tap initializes the reader and goes on to the amount screen. */
	private static Activity initialized(UISubMain home) throws Exception {
		ReaderJobs.initializing(home, InitializationBBPOS.class);
		return AppRun.waitForNext(home);
	}

	/** The M1210 chosen, plugged in and bound on this phone: the home screen. */
	private static UISubMain boundM1210() throws Exception {
		UISubMain home = ReaderJobs.home("M1210", M1210_SN);
		home.handleMenuAction("A01", "");
		ReaderJobs.plugIn();
		bind(home);
		return home;
	}

	/** The M1210 chosen, plugged in, bound on this phone and initialized: the home screen. */
	private static UISubMain readyM1210() throws Exception {
		UISubMain home = boundM1210();
		initialized(home);
		return home;
	}

	/** The M188 found, connected and initialized: the home screen. */
	private static UISubMain readyM188() throws Exception {
		UISubMain home = ReaderJobs.home("M188", M188_SN);
		home.handleMenuAction("A01", "");
		Activity init = connect(AppRun.next(home));
		AppRun.waitFor("initialization", () -> init.isFinishing());
		return home;
	}

	/** Searches with the search screen, connects the reader listed and returns the screen it opens, if any. */
	private static Activity connect(Activity search) throws Exception {
		ReaderJobs.pick(search, ReaderJobs::search, "M188-0001");
		AppRun.waitFor("the reader connected", () -> search.isFinishing());
		return Shadows.shadowOf(search).peekNextStartedActivity() == null ? null : AppRun.next(search);
	}

	/** A stripe sale signed, then from its result the next sale with a chip card, signed. */
	private static void stripeAndChipSalesSigned(UISubMain home, Class<?> signScreen) throws Exception {
		Activity sign = ReaderJobs.consume(home, "12.34", signScreen);
		assertTrue(AppRun.texts(sign.getWindow().getDecorView()).contains("12.34"));
		ReaderJobs.signed(sign, signScreen);
		System.setProperty("jtf.card.mode", CHIP);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ReaderJobs.signed(AppRun.reach(ReaderJobs.paying(AppRun.waitForNext(sign), "5.00"), signScreen), signScreen);
		Store store = AppRun.server.getStore();
		Store.Merchant m = AppRun.merchant();
		assertEquals(2, m.orders.size());
		assertEquals(1234, m.orders.get(0).amount);
		assertEquals(500, m.orders.get(1).amount);
		assertNotNull(m.orders.get(0).signPic);
		assertNotNull(m.orders.get(1).signPic);
		assertEquals(1000000 - 1234 - 500, store.card("6222020200112233445").balance);
	}

	/** A sale's sign screen left unsigned; its order signed again from the order list, with the order's amount. */
	private static void unsignedSaleSignedAgain(UISubMain home, Class<?> signScreen) throws Exception {
		Activity orders = ReaderJobs.leftUnsigned(ReaderJobs.consume(home, "3", signScreen));
		ListView list = ReaderJobs.listed(orders, 1);
		list.getAdapter().getView(0, null, list).findViewById(R.id.signAgain).performClick();
		Activity resign = AppRun.next(orders);
		assertTrue(signScreen.isInstance(resign));
		assertEquals(1, resign.getIntent().getIntExtra("signFlag", -1));
		assertEquals("3.00", ((TextView) resign.findViewById(R.id.amount)).getText().toString());
		ReaderJobs.signed(resign, signScreen);
		assertNotNull(AppRun.merchant().orders.get(0).signPic);
	}

	/**
	 * A wrong PIN shows the host's reason; a server out of reach ends the wait with the screen's own
	 * message; keys the host no longer holds send the reader to its initialization.
	 */
	private static void refusedSales(UISubMain home, Class<?> trade, Class<?> init) throws Exception {
		System.setProperty("jtf.card.pin", "111111");
		Activity declined = ReaderJobs.consume(home, "5", trade);
		ReaderJobs.declined(declined);

		declined.findViewById(R.id.swipe_continue).performClick();
		String server = System.getProperty("jtf.server");
		System.setProperty("jtf.server", "127.0.0.1:1");
		Activity unanswered = AppRun.reach(ReaderJobs.paying(AppRun.next(declined), "5"), trade);
		ReaderJobs.failed(unanswered, "交易失败 server err");
		System.setProperty("jtf.server", server);

		System.clearProperty("jtf.card.pin");
		AppRun.merchant().pik = null;
		Activity again = ReaderJobs.consume(home, "5", init);
		AppRun.waitFor("initialization", () -> again.isFinishing());
		AppRun.waitForToast(again.getString(R.string.init_success));
		assertNotNull(AppRun.merchant().pik);
	}

	/** A signed sale: its batch settlement and its void are not offered to these readers. */
	private static void settlementAndVoidRefused(UISubMain home, Class<?> signScreen) throws Exception {
		ReaderJobs.signed(ReaderJobs.consume(home, "3", signScreen), signScreen);
		Activity orders = ReaderJobs.orders(home, 1);
		refused(() -> orders.findViewById(R.id.main_head_right_text).performClick(), orders);
		Activity check = ReaderJobs.repealCheck(orders);
		refused(() -> check.findViewById(R.id.repeal_ok).performClick(), check);
	}

	/** The tap shows the message of a function the reader lacks and opens no screen. */
	private static void refused(Runnable tap, Activity screen) throws Exception {
		int shown = ShadowToast.shownToastCount();
		tap.run();
		AppRun.waitFor("the message", () -> ShadowToast.shownToastCount() > shown);
		assertEquals(screen.getString(R.string.ishua_not_support), ShadowToast.getTextOfLatestToast());
		assertNull(Shadows.shadowOf(screen).peekNextStartedActivity());
	}

	/** The reader functions' balance query is not offered to these readers. */
	private static void balanceRefused(UISubMain home) throws Exception {
		Activity hub = ReaderJobs.functions(home);
		ReaderJobs.tap(hub, 2);
		AppRun.waitForToast(hub.getString(R.string.ishua_not_support));
	}
}
