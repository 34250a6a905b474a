package com.lefu8.jtf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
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
import com.jalsafen.zyt.ui.common.BindDevice;
import com.jalsafen.zyt.ui.common.CCPBMain;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.OrderScreen;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The BBPOS readers from the app's start: the M1210 on the audio jack (bound on the phone by its
 * serial) and the M188 over Bluetooth; their sales and signatures go over HTTP.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BbposTest extends AppTest {

	private static final String M1210_SN = "1210000000001";
	private static final String CHIP = "ic";

	@Test
	public void m1210FollowsTheJackOnceChosenAndIsBoundByItsSerial() throws Exception {
		UISubMain home = home("M1210", M1210_SN);
		// the consume tap chooses the reader; plugged in, the next tap initializes it
		home.handleMenuAction("A01", "");
		plugIn();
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
	public void m1210ConsumeTapInitializesTheBoundReader() throws Exception {
		UISubMain home = home("M1210", M1210_SN);
		home.handleMenuAction("A01", "");
		plugIn();
		bind(home);
		assertTrue(initialized(home) instanceof ConsumeScreen);
		assertTrue(AppContext.isDeviceInitialized());
		assertNotNull(AppRun.server.getStore().merchantByUser("13800000000").pik);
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
	}

	@Test
	public void m188ConsumeTapFindsConnectsAndInitializesTheReader() throws Exception {
		UISubMain home = home("M188", "1880000000001");
		home.handleMenuAction("A01", "");
		Activity init = connect(AppRun.next(home));
		assertEquals("1880000000001", AppContext.getDeviceSn());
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
		Store.Merchant m = AppRun.server.getStore().merchantByUser("13800000000");
		m.deviceTypes = "M188";
		m.readerSn = "";
		Activity main = AppRun.login("13800000000", "123456");
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.bind_ok).performClick();
		Activity bind = bindScreen(AppRun.next(main), 0);
		Activity search = AppRun.next(bind);
		assertTrue(search instanceof BtSearchBTbbpos);
		connect(search);
		answer(bind, search);
		TextView tip = (TextView) bind.findViewById(R.id.bind_feedback_tip);
		AppRun.waitFor("the serial number shown", () -> "1880000000001".equals(tip.getText().toString()));
		bind.findViewById(R.id.bind_sure).performClick();
		AppRun.waitForToast(bind.getString(R.string.bind_device_tips_2));
		assertEquals("1880000000001", m.readerSn);
	}

	@Test
	public void m188RepaymentOpensTheBoundCreditCards() throws Exception {
		AppRun.server.getStore().merchantByUser("13800000000").boundCards.add("6225880112233445");
		UISubMain home = home("M188", "1880000000001");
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
	}

	/** From the app's start, with the merchant's bound reader of the model given: the home screen. */
	private static UISubMain home(String model, String sn) throws Exception {
		Store.Merchant m = AppRun.server().getStore().merchantByUser("13800000000");
		m.deviceTypes = model;
		m.readerSn = sn;
		Activity main = AppRun.login("13800000000", "123456");
		return (UISubMain) ((TabActivity) main).getLocalActivityManager().getCurrentActivity();
	}

	/** The M1210 plugged into the jack, as Android tells it. */
	private static void plugIn() {
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
				.putExtra("state", 1).putExtra("name", "h2w").putExtra("microphone", 1));
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
	}

	/** Binds the M1210 from the reader functions by the serial on its label, typed as the scan screen takes it; the reader functions again. */
	private static Activity bind(UISubMain home) throws Exception {
		home.handleMenuAction("A06", "");
		Activity bind = bindScreen(AppRun.waitForNext(home), 8);
		bind.findViewById(R.id.bind_device_serching).performClick();
		Activity scan = AppRun.next(bind);
		ViewGroup form = (ViewGroup) ((ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0);
		((TextView) form.getChildAt(1)).setText(M1210_SN);
		form.getChildAt(2).performClick();
		answer(bind, scan);
		TextView tip = (TextView) bind.findViewById(R.id.bind_feedback_tip);
		AppRun.waitFor("the serial number shown", () -> M1210_SN.equals(tip.getText().toString()));
		bind.findViewById(R.id.bind_sure).performClick();
		AppRun.waitForToast(bind.getString(R.string.bind_device_tips_2));
		return AppRun.waitForNext(bind);
	}

	/** The reader functions' bind row, the model at the position given chosen. */
	private static Activity bindScreen(Activity hub, int model) throws Exception {
		ListView menu = (ListView) hub.findViewById(R.id.ishua_func_list);
		menu.performItemClick(menu.getChildAt(0), 0, 0);
		Activity bind = AppRun.next(hub);
		assertTrue(bind instanceof BindDevice);
		bind.findViewById(R.id.bind_device_serch).performClick();
		Activity chose = AppRun.next(bind);
		((ListView) chose.findViewById(R.id.chose_device_list)).performItemClick(null, model, model);
		answer(bind, chose);
		return bind;
	}

	/** The consume tap initializes the reader and goes on to the amount screen. */
	private static Activity initialized(UISubMain home) throws Exception {
		home.handleMenuAction("A01", "");
		AppRun.waitFor("the initialization", () -> Shadows.shadowOf(home).peekNextStartedActivity() != null);
		Intent asked = Shadows.shadowOf(home).peekNextStartedActivity();
		Activity init = AppRun.next(home);
		AppRun.waitFor("initialization", () -> init.isFinishing());
		Shadows.shadowOf(home).receiveResult(asked, Shadows.shadowOf(init).getResultCode(), null);
		return AppRun.waitForNext(home);
	}

	/** The M1210 chosen, plugged in, bound on this phone and initialized: the home screen. */
	private static UISubMain readyM1210() throws Exception {
		UISubMain home = home("M1210", M1210_SN);
		home.handleMenuAction("A01", "");
		plugIn();
		bind(home);
		initialized(home);
		return home;
	}

	/** The M188 found, connected and initialized: the home screen. */
	private static UISubMain readyM188() throws Exception {
		UISubMain home = home("M188", "1880000000001");
		home.handleMenuAction("A01", "");
		Activity init = connect(AppRun.next(home));
		AppRun.waitFor("initialization", () -> init.isFinishing());
		return home;
	}

	/** Searches with the search screen, connects the reader listed and returns the screen it opens, if any. */
	private static Activity connect(Activity search) throws Exception {
		search.findViewById(R.id.choose_blue_start).performClick();
		ListView list = (ListView) search.findViewById(R.id.choose_blue_listview);
		AppRun.waitFor("the reader listed", () -> list.getAdapter().getCount() == 1);
		assertTrue(AppRun.texts(list).contains("M188-0001"));
		list.performItemClick(null, 0, 0);
		AppRun.waitFor("the reader connected", () -> search.isFinishing());
		return Shadows.shadowOf(search).peekNextStartedActivity() == null ? null : AppRun.next(search);
	}

	/** A sale from the consume tap (or the amount screen given) to the screen of the class given. */
	private static Activity sale(Activity from, String amount, Class<?> screen) throws Exception {
		Activity consume = from;
		if (from instanceof UISubMain) {
			((UISubMain) from).handleMenuAction("A01", "");
			consume = AppRun.waitForNext(from);
		}
		AppRun.type(consume, R.id.consume_input_edit, amount);
		consume.findViewById(R.id.ok).performClick();
		return AppRun.reach(AppRun.waitForNext(consume), screen);
	}

	/** Signs on the pad and waits for the upload. */
	private static void signed(Activity sign) throws Exception {
		AppRun.draw(sign);
		sign.findViewById(R.id.sign_sure).performClick();
		AppRun.waitForDialog(sign.getString(R.string.sign_success));
	}

	/** A stripe sale signed, then from its result the next sale with a chip card, signed. */
	private static void stripeAndChipSalesSigned(UISubMain home, Class<?> signScreen) throws Exception {
		Activity sign = sale(home, "12.34", signScreen);
		assertTrue(AppRun.texts(sign.getWindow().getDecorView()).contains("12.34"));
		signed(sign);
		System.setProperty("jtf.card.mode", CHIP);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		signed(sale(AppRun.waitForNext(sign), "5.00", signScreen));
		Store store = AppRun.server.getStore();
		Store.Merchant m = store.merchantByUser("13800000000");
		assertEquals(2, m.orders.size());
		assertEquals(1234, m.orders.get(0).amount);
		assertEquals(500, m.orders.get(1).amount);
		assertNotNull(m.orders.get(0).signPic);
		assertNotNull(m.orders.get(1).signPic);
		assertEquals(1000000 - 1234 - 500, store.card("6222020200112233445").balance);
	}

	/** A sale's sign screen left unsigned; its order signed again from the order list, with the order's amount. */
	private static void unsignedSaleSignedAgain(UISubMain home, Class<?> signScreen) throws Exception {
		Activity sign = sale(home, "3", signScreen);
		sign.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Activity orders = AppRun.waitForNext(sign);
		assertTrue(orders instanceof OrderScreen);
		ListView list = (ListView) orders.findViewById(R.id.order_list);
		AppRun.waitFor("the order", () -> list.getAdapter().getCount() == 1);
		list.getAdapter().getView(0, null, list).findViewById(R.id.signAgain).performClick();
		Activity resign = AppRun.next(orders);
		assertTrue(signScreen.isInstance(resign));
		assertEquals(1, resign.getIntent().getIntExtra("signFlag", -1));
		assertEquals("3.00", ((TextView) resign.findViewById(R.id.amount)).getText().toString());
		signed(resign);
		assertNotNull(AppRun.server.getStore().merchantByUser("13800000000").orders.get(0).signPic);
	}

	/**
	 * A wrong PIN shows the host's reason; a server out of reach ends the wait with the screen's own
	 * message; keys the host no longer holds send the reader to its initialization.
	 */
	private static void refusedSales(UISubMain home, Class<?> trade, Class<?> init) throws Exception {
		System.setProperty("jtf.card.pin", "111111");
		Activity declined = sale(home, "5", trade);
		failed(declined, AppContext.transErrorMessages.get("55"));
		assertTrue(AppRun.server.getStore().merchantByUser("13800000000").orders.isEmpty());

		declined.findViewById(R.id.swipe_continue).performClick();
		String server = System.getProperty("jtf.server");
		System.setProperty("jtf.server", "127.0.0.1:1");
		Activity unanswered = sale(AppRun.next(declined), "5", trade);
		failed(unanswered, "交易失败 server err");
		System.setProperty("jtf.server", server);

		System.clearProperty("jtf.card.pin");
		AppRun.server.getStore().merchantByUser("13800000000").pik = null;
		Activity again = sale(home, "5", init);
		AppRun.waitFor("initialization", () -> again.isFinishing());
		AppRun.waitForToast(again.getString(R.string.init_success));
		assertNotNull(AppRun.server.getStore().merchantByUser("13800000000").pik);
	}

	private static void failed(Activity trade, String reason) throws Exception {
		AppRun.waitFor("the failure " + reason,
				() -> reason.equals(((TextView) trade.findViewById(R.id.fail_reason)).getText().toString()));
	}

	/** The reader functions' balance query is not offered to these readers. */
	private static void balanceRefused(UISubMain home) throws Exception {
		home.handleMenuAction("A06", "");
		Activity hub = AppRun.waitForNext(home);
		ListView menu = (ListView) hub.findViewById(R.id.ishua_func_list);
		menu.performItemClick(menu.getChildAt(2), 2, 2);
		AppRun.waitForToast(hub.getString(R.string.ishua_not_support));
	}

	/** Hands the result of the finished screen to the screen that asked for it. */
	private static void answer(Activity caller, Activity callee) {
		Shadows.shadowOf(caller).receiveResult(callee.getIntent(), Shadows.shadowOf(callee).getResultCode(),
				Shadows.shadowOf(callee).getResultIntent());
	}
}
