package com.lefu8.jtf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalsafen.standin.Store;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.ui.UISubMain;
import com.jalsafen.zyt.ui.common.BindDevice;
import com.jalsafen.zyt.ui.common.CCPBAddOneCard;
import com.jalsafen.zyt.ui.common.CCPBInputAmount;
import com.jalsafen.zyt.ui.common.CCPBMain;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.IshuaFunc;
import com.jalsafen.zyt.ui.common.MobileRechargeScreen;
import com.jalsafen.zyt.ui.common.OrderScreen;
import com.jalsafen.zyt.ui.common.Paying;
import com.jalsafen.zyt.ui.common.Payment;
import com.jalsafen.zyt.ui.common.RepealCheck;
import com.jalsafen.zyt.ui.common.TransCardHolderVerify;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

/** A reader family's jobs driven from the home screen, each up to the family's own screen. */
final class ReaderJobs {

	/** The credit card that repayments go to. */
	static final String CREDIT_CARD = "6225880112233445";

	private ReaderJobs() {
	}

	/** A sale of the amount from the home screen, followed to its trade screen. */
	interface Sale {
		Activity trade(String amount) throws Exception;
	}

	/** Finds the one reader in range from the search screen; the list showing it. */
	interface Search {
		ListView listed(Activity search) throws Exception;
	}

	/** From the app's start, logs in as the merchant whose bound reader is of the given type; the main screen. */
	static Activity login(String reader) throws Exception {
		AppRun.merchant().deviceTypes = reader;
		return AppRun.login("13800000000", "123456");
	}

	/** The same, the bound reader of the given serial. */
	static Activity login(String reader, String sn) throws Exception {
		AppRun.merchant().readerSn = sn;
		return login(reader);
	}

	/** Logs in as the merchant whose bound reader is of the given type; the home screen. */
	static UISubMain home(String reader) throws Exception {
		return AppRun.home(login(reader));
	}

	/** Logs in as the merchant whose bound reader is of the given type and serial; the home screen. */
	static UISubMain home(String reader, String sn) throws Exception {
		return AppRun.home(login(reader, sn));
	}

	/** Taps search on the search screen and waits for the one reader in range; the list. */
	static ListView search(Activity search) throws Exception {
		search.findViewById(R.id.choose_blue_start).performClick();
		ListView list = (ListView) search.findViewById(R.id.choose_blue_listview);
		AppRun.waitFor("the reader listed", () -> list.getAdapter().getCount() == 1);
		return list;
	}

	/** The search finds the reader, listed by its name, and the user picks it. */
	static void pick(Activity search, Search find, String name) throws Exception {
		ListView list = find.listed(search);
		assertTrue(AppRun.texts(list).contains(name));
		list.performItemClick(null, 0, 0);
	}

	/** Taps consume, which opens the search screen of the class, and picks the reader of the name found there; the search screen. */
	static Activity picked(UISubMain home, Class<?> searchScreen, Search find, String name) throws Exception {
		home.handleMenuAction("A01", "");
		Activity search = AppRun.next(home);
		assertTrue(searchScreen.isInstance(search));
		pick(search, find, name);
		return search;
	}

	/** The consume tap finds and connects the reader, which initializes; the home screen. */
	static UISubMain ready(UISubMain home, Class<?> searchScreen, Search find, String name) throws Exception {
		initialized(AppRun.waitForNext(picked(home, searchScreen, find, name)));
		return home;
	}

	/**
	 * The next consume tap initializes the connected reader on the initialization screen of the
	 * class, whose result goes back to the home screen; the initialization screen.
	 */
	static Activity initializing(UISubMain home, Class<?> initScreen) throws Exception {
		home.handleMenuAction("A01", "");
		AppRun.waitFor("the initialization", () -> Shadows.shadowOf(home).peekNextStartedActivity() != null);
		Intent asked = Shadows.shadowOf(home).peekNextStartedActivity();
		Activity init = AppRun.next(home);
		assertTrue(initScreen.isInstance(init));
		AppRun.waitFor("initialization", () -> init.isFinishing());
		Shadows.shadowOf(home).receiveResult(asked, Shadows.shadowOf(init).getResultCode(), null);
		return init;
	}

	/**
	 * The next consume tap initializes the reader (bound to the merchant with its serial) and goes
	 * on to the amount screen; the amount screen.
	 */
	static Activity initializedByTheTap(UISubMain home, Class<?> initScreen, String sn) throws Exception {
		initialized(initializing(home, initScreen));
		assertEquals(sn, AppRun.merchant().readerSn);
		Activity consume = AppRun.waitForNext(home);
		assertTrue(consume instanceof ConsumeScreen);
		return consume;
	}

	/**
	 * The search found and connected a new reader and opened its initialization, which the user
	 * leaves; the next consume tap initializes it and goes on to the amount screen, which it returns.
	 */
	static Activity initializedOnTheNextTap(UISubMain home, Activity search, Class<?> initScreen, String sn) throws Exception {
		assertEquals(initScreen.getName(), Shadows.shadowOf(search).getNextStartedActivity().getComponent().getClassName());
		return initializedByTheTap(home, initScreen, sn);
	}

	/** Waits until the initialization screen has finished with success. */
	static void initialized(Activity init) throws Exception {
		AppRun.waitFor("initialization", () -> init.isFinishing());
		assertTrue(AppRun.texts(init.getWindow().getDecorView()).contains(init.getString(R.string.init_success)));
	}

	/** An audio-jack reader plugged into the phone, as Android announces it. */
	static void plugIn() {
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
				.putExtra("state", 1).putExtra("name", "h2w").putExtra("microphone", 1));
		ShadowLooper.idleMainLooper();
	}

	/** From the app's start, a merchant without a reader opens the binding from the main screen's prompt; the reader functions. */
	static Activity unbound() throws Exception {
		AppRun.merchant().readerSn = "";
		Activity main = AppRun.login("13800000000", "123456");
		ShadowDialog.getLatestDialog().findViewById(R.id.bind_ok).performClick();
		Activity hub = AppRun.next(main);
		assertTrue(hub instanceof IshuaFunc);
		return hub;
	}

	/** Taps the bind row of the reader functions; the bind screen. */
	static Activity bindRow(Activity hub) throws Exception {
		tap(hub, 0);
		Activity bind = AppRun.next(hub);
		assertTrue(bind instanceof BindDevice);
		return bind;
	}

	/** On the bind screen, picks the reader model of the row; the model list, whose answer the bind screen took. */
	static Activity model(Activity bind, int row) throws Exception {
		bind.findViewById(R.id.bind_device_serch).performClick();
		Activity chose = AppRun.next(bind);
		((ListView) chose.findViewById(R.id.chose_device_list)).performItemClick(null, row, row);
		answer(bind, chose);
		return chose;
	}

	/**
	 * From the app's start, a merchant without a reader opens the binding from the main screen's
	 * prompt and picks the reader model of the row; the bind screen, which opens the model's search.
	 */
	static Activity bindModel(int row) throws Exception {
		Activity bind = bindRow(unbound());
		model(bind, row);
		return bind;
	}

	/** On the bind screen, the serial on the reader's label typed into the scan screen as it takes it; the scan screen. */
	static Activity scanned(Activity bind, String sn) throws Exception {
		bind.findViewById(R.id.bind_device_serching).performClick();
		Activity scan = AppRun.next(bind);
		ViewGroup form = (ViewGroup) ((ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0);
		((TextView) form.getChildAt(1)).setText(sn);
		form.getChildAt(2).performClick();
		return scan;
	}

	/** The screen that read the serial (the search or the scan) has finished: the bind screen shows the serial and binds it. */
	static void bound(Activity bind, Activity reader, String sn) throws Exception {
		AppRun.waitFor("the serial number read", () -> reader.isFinishing());
		answer(bind, reader);
		bound(bind, sn);
	}

	/** The bind screen shows the serial read and binds it. */
	static void bound(Activity bind, String sn) throws Exception {
		TextView tip = (TextView) bind.findViewById(R.id.bind_feedback_tip);
		AppRun.waitFor("the serial number shown", () -> sn.equals(tip.getText().toString()));
		bind.findViewById(R.id.bind_sure).performClick();
		AppRun.waitForToast("设备绑定成功");
		assertEquals(sn, AppRun.merchant().readerSn);
	}

	/** Hands the result of the finished screen to the screen that asked for it. */
	static void answer(Activity caller, Activity callee) {
		Shadows.shadowOf(caller).receiveResult(callee.getIntent(), Shadows.shadowOf(callee).getResultCode(),
				Shadows.shadowOf(callee).getResultIntent());
	}

	/** Enters the amount on the consume screen and taps ok; the first screen of the card reading. */
	static Activity paying(Activity consume, String amount) throws Exception {
		AppRun.type(consume, R.id.consume_input_edit, amount);
		consume.findViewById(R.id.ok).performClick();
		return AppRun.waitForNext(consume);
	}

	/** Taps consume, enters the amount, and follows the card reading to the trade screen. */
	static Activity consume(UISubMain home, String amount, Class<?> trade) throws Exception {
		home.handleMenuAction("A01", "");
		return AppRun.reach(paying(AppRun.waitForNext(home), amount), trade);
	}

	/** The host asks for a cardholder check (C1): the merchant's identity is entered and handed to the trade screen. */
	static void cardholderChecked(Activity trade) throws Exception {
		AppRun.waitFor("the cardholder check", () -> Shadows.shadowOf(trade).peekNextStartedActivity() != null);
		Intent asked = Shadows.shadowOf(trade).peekNextStartedActivity();
		Activity verify = AppRun.next(trade);
		assertTrue(verify instanceof TransCardHolderVerify);
		AppRun.type(verify, R.id.holder_id_card, "110101198001010011");
		AppRun.type(verify, R.id.holder_phone_no, "13800000000");
		verify.findViewById(R.id.holder_verify_ok).performClick();
		Shadows.shadowOf(trade).receiveResult(asked, Shadows.shadowOf(verify).getResultCode(),
				Shadows.shadowOf(verify).getResultIntent());
	}

	/** Signs on the pad of the sign screen the trade opens (or the one given) and waits for the upload. */
	static Activity signed(Activity screen, Class<?> signScreen) throws Exception {
		Activity sign = signScreen.isInstance(screen) ? screen : AppRun.waitForNext(screen);
		assertTrue(signScreen.isInstance(sign));
		AppRun.draw(sign);
		sign.findViewById(R.id.sign_sure).performClick();
		AppRun.waitForDialog(sign.getString(R.string.sign_success));
		return sign;
	}

	/** A magnetic card sale, then a chip card sale, each signed on a sign screen showing its amount. */
	static void twoSalesSigned(Sale sale, Class<?> signScreen) throws Exception {
		Activity sign = signed(sale.trade("12.34"), signScreen);
		assertTrue(AppRun.texts(sign.getWindow().getDecorView()).contains("12.34"));
		System.setProperty("jtf.card.mode", "ic");
		sign = signed(sale.trade("5.00"), signScreen);
		assertTrue(AppRun.texts(sign.getWindow().getDecorView()).contains("5.00"));
		java.util.List<Store.Order> orders = AppRun.merchant().orders;
		assertEquals(2, orders.size());
		assertEquals(1234, orders.get(0).amount);
		assertEquals(500, orders.get(1).amount);
		assertTrue(orders.get(1).signPic != null);
	}

	/** The merchant leaves the sign screen without signing, and confirms; today's orders, where it goes. */
	static Activity leftUnsigned(Activity sign) throws Exception {
		sign.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Activity orders = AppRun.waitForNext(sign);
		assertTrue(orders instanceof OrderScreen);
		return orders;
	}

	/** Waits until the order screen lists the count of orders; its list. */
	static ListView listed(Activity orders, int count) throws Exception {
		ListView list = (ListView) orders.findViewById(R.id.order_list);
		AppRun.waitFor("the orders", () -> list.getAdapter().getCount() == count);
		return list;
	}

	/** Opens today's orders from the home menu and waits for the list; the order screen. */
	static Activity orders(UISubMain home, int count) throws Exception {
		home.handleMenuAction("A05", "");
		Activity orders = AppRun.waitForNext(home);
		assertTrue(orders instanceof OrderScreen);
		listed(orders, count);
		return orders;
	}

	/** Taps the batch settlement of the order list. */
	static Activity payment(Activity orders) throws Exception {
		orders.findViewById(R.id.main_head_right_text).performClick();
		Activity payment = AppRun.waitForNext(orders);
		assertTrue(payment instanceof Payment);
		return payment;
	}

	/** Confirms the settlement list and waits for the result. */
	static Activity pay(Activity payment) throws Exception {
		payment.findViewById(R.id.payment_ok).performClick();
		Activity paying = AppRun.next(payment);
		assertTrue(paying instanceof Paying);
		AppRun.waitFor("the settlement", () -> paying.findViewById(R.id.back).isShown());
		return paying;
	}

	/** A signed sale settled from the order list; the next sale goes into the new batch the reader holds. */
	static void settled(UISubMain home, Sale sale, Class<?> signScreen) throws Exception {
		signed(sale.trade("1.50"), signScreen);
		Activity paying = pay(payment(orders(home, 1)));
		assertEquals(paying.getString(R.string.payed_success), ((TextView) paying.findViewById(R.id.count_down)).getText().toString());
		Store.Merchant m = AppRun.merchant();
		assertEquals("SETTLED", m.orders.get(0).status);
		signed(sale.trade("2.00"), signScreen);
		assertEquals(2, m.orders.get(1).batch);
	}

	/** Taps the void button of the newest order; the void check. */
	static Activity repealCheck(Activity orders) throws Exception {
		ListView list = (ListView) orders.findViewById(R.id.order_list);
		list.getAdapter().getView(0, null, list).findViewById(R.id.delete).performClick();
		Activity check = AppRun.next(orders);
		assertTrue(check instanceof RepealCheck);
		return check;
	}

	/** Taps void on the only order, then confirms; the swipe screen. */
	static Activity repeal(UISubMain home) throws Exception {
		Activity check = repealCheck(orders(home, 1));
		check.findViewById(R.id.repeal_ok).performClick();
		return AppRun.next(check);
	}

	/** The void screen shows success: the order is voided, the card refunded. */
	static void refunded(Activity undo) throws Exception {
		AppRun.waitFor("the void", () -> undo.findViewById(R.id.swipe_continue).isShown());
		assertEquals(undo.getString(R.string.repeal_succecss), ((TextView) undo.findViewById(R.id.title)).getText().toString());
		Store.Order order = AppRun.merchant().orders.get(0);
		assertEquals("REPEAL", order.status);
		assertEquals(1000000, AppRun.server.getStore().card(order.pan).balance);
	}

	/** A signed sale voided from today's orders: the void screen shows success, the card is refunded. */
	static void voided(UISubMain home, Class<?> trade, Class<?> sign, Class<?> undoScreen) throws Exception {
		signed(consume(home, "12.34", trade), sign);
		refunded(AppRun.reach(repeal(home), undoScreen));
	}

	/** Opens the reader functions (home menu A06); their list screen. */
	static Activity functions(UISubMain home) throws Exception {
		home.handleMenuAction("A06", "");
		return AppRun.waitForNext(home);
	}

	/** Taps the row of the reader functions. */
	static void tap(Activity hub, int row) {
		ListView menu = (ListView) hub.findViewById(R.id.ishua_func_list);
		menu.performItemClick(menu.getChildAt(row), row, row);
	}

	/** Opens the reader functions and taps the row; the screen it opens. */
	static Activity function(UISubMain home, int row) throws Exception {
		Activity hub = functions(home);
		tap(hub, row);
		return AppRun.next(hub);
	}

	/** Follows the card reading to the balance query screen of the class, which shows the test card's balance. */
	static void balance(Activity reading, Class<?> queryScreen) throws Exception {
		Activity query = AppRun.reach(reading, queryScreen);
		AppRun.waitFor("the balance", () -> query.findViewById(R.id.balance) != null);
		assertEquals("￥10000.00", ((TextView) query.findViewById(R.id.balance)).getText().toString());
	}

	/** Home menu repayment, then a new card; the add-card screen. */
	static Activity addCard(UISubMain home) throws Exception {
		home.handleMenuAction("A02", "");
		Activity cards = AppRun.waitForNext(home);
		assertTrue(cards instanceof CCPBMain);
		cards.findViewById(R.id.addcard_rl).performClick();
		Activity add = AppRun.next(cards);
		assertTrue(add instanceof CCPBAddOneCard);
		return add;
	}

	/** Confirms the card of the add-card screen; the amount screen. */
	static Activity amountScreen(Activity add) throws Exception {
		add.findViewById(R.id.ccpb_add_ok).performClick();
		Activity amount = AppRun.waitForNext(add);
		assertTrue(amount instanceof CCPBInputAmount);
		return amount;
	}

	/**
	 * Home menu repayment to a new credit card, added by the number the reader reads off it, paid
	 * with the default test card (by its chip where chip is true); the amount screen.
	 */
	static Activity swipedCard(UISubMain home, boolean chip) throws Exception {
		Activity add = addCard(home);
		System.setProperty("jtf.card.track2", CREDIT_CARD + "=30122201234500000000");
		add.findViewById(R.id.ccpb_add_swipe).performClick();
		Intent asked = Shadows.shadowOf(add).peekNextStartedActivityForResult().intent;
		Activity swipe = AppRun.next(add);
		AppRun.waitFor("the card number read", () -> swipe.isFinishing());
		Shadows.shadowOf(add).receiveResult(asked, Shadows.shadowOf(swipe).getResultCode(), null);
		assertEquals(CREDIT_CARD, ((TextView) add.findViewById(R.id.ccpb_add_card_no)).getText().toString());
		System.clearProperty("jtf.card.track2");
		if (chip) {
			System.setProperty("jtf.card.mode", "ic");
		}
		return amountScreen(add);
	}

	/** Home menu repayment to a new credit card whose number is typed in, paid with the default test card's chip; the amount screen. */
	static Activity typedCard(UISubMain home) throws Exception {
		Activity add = addCard(home);
		AppRun.type(add, R.id.ccpb_add_card_no, CREDIT_CARD);
		System.setProperty("jtf.card.mode", "ic");
		return amountScreen(add);
	}

	/** Enters the amount to repay and confirms; the first screen of the card reading. */
	static Activity repay(Activity amount, String yuan) throws Exception {
		AppRun.type(amount, R.id.ccpb_input_amount, yuan);
		amount.findViewById(R.id.ccpb_input_ok).performClick();
		return AppRun.waitForNext(amount);
	}

	/** The repayment screen shows success; the order of 12.50 to the credit card is stored. */
	static void repaid(Activity trade) throws Exception {
		TextView result = (TextView) trade.findViewById(R.id.transaction_result);
		AppRun.waitFor("the result", () -> result.isShown());
		assertEquals(trade.getString(R.string.ccpb_pay_result_ok), result.getText().toString());
		Store.Order order = AppRun.merchant().orders.get(0);
		assertEquals("REPAY", order.kind);
		assertEquals(CREDIT_CARD, order.target);
		assertEquals(1250, order.amount);
	}

	/** A repayment of 12.50 to a new credit card read by the reader (paid by the chip where chip is true) that the repayment screen of the class shows done. */
	static void repaid(UISubMain home, boolean chip, Class<?> trade) throws Exception {
		repaid(AppRun.reach(repay(swipedCard(home, chip), "12.50"), trade));
	}

	/** Home menu recharge: the phone number typed and 50 yuan chosen; the recharge screen. */
	static Activity rechargeScreen(UISubMain home, String phone) throws Exception {
		home.handleMenuAction("A03", "");
		Activity screen = AppRun.waitForNext(home);
		assertTrue(screen instanceof MobileRechargeScreen);
		AppRun.type(screen, R.id.phoneno_input_et, phone);
		((Spinner) screen.findViewById(R.id.cz_amount)).setSelection(1);
		return screen;
	}

	/** Taps next on the recharge screen; the first screen of the card reading. */
	static Activity recharge(Activity screen) throws Exception {
		screen.findViewById(R.id.next_bt).performClick();
		return AppRun.waitForNext(screen);
	}

	/** The recharge screen shows success; the recharge order of 50 yuan is paid. */
	static void recharged(Activity trade) throws Exception {
		TextView result = (TextView) trade.findViewById(R.id.sjcz_result_001);
		AppRun.waitFor("the result", () -> result.isShown());
		assertEquals(trade.getString(R.string.sjcz_pay_result_ok), result.getText().toString());
		Store.Order order = AppRun.merchant().orders.get(0);
		assertEquals("RECHARGE", order.kind);
		assertEquals("SUCCESS", order.status);
		assertEquals(5000, order.amount);
	}

	/** A recharge of 50 yuan to a phone that the recharge screen of the class shows done. */
	static void recharged(UISubMain home, Class<?> trade) throws Exception {
		recharged(AppRun.reach(recharge(rechargeScreen(home, "13912345678")), trade));
	}

	/** Waits until the trade screen shows the reason of its failure. */
	static void failed(Activity trade, String reason) throws Exception {
		AppRun.waitFor("the failure " + reason,
				() -> reason.equals(((TextView) trade.findViewById(R.id.fail_reason)).getText().toString()));
	}

	/** The sale the host declines for a wrong PIN: the trade screen shows the host's reason, no order is stored. */
	static void declined(Activity trade) throws Exception {
		failed(trade, AppContext.transErrorMessages.get("55"));
		assertTrue(AppRun.merchant().orders.isEmpty());
	}

	/** A sale left unsigned, another signed; the first is signed again from the orders, showing its own amount. */
	static void signedAgain(UISubMain home, Sale sale, Class<?> sign) throws Exception {
		leftUnsigned(AppRun.waitForNext(sale.trade("3.00")));
		signed(sale.trade("12.34"), sign);
		Activity orders = orders(home, 2);
		ListView list = (ListView) orders.findViewById(R.id.order_list);
		list.getAdapter().getView(1, null, list).findViewById(R.id.signAgain).performClick();
		Activity resign = AppRun.next(orders);
		assertTrue(sign.isInstance(resign));
		assertEquals("3.00", ((TextView) resign.findViewById(R.id.amount)).getText().toString());
		signed(resign, sign);
		assertNotNull(AppRun.merchant().orders.get(0).signPic);
	}

	/** The same, with sales by consume to the trade screen of the class. */
	static void signedAgain(UISubMain home, Class<?> trade, Class<?> sign) throws Exception {
		signedAgain(home, amount -> consume(home, amount, trade), sign);
	}

	/** The key test screen loads the host's IC public keys, then its IC parameters, into the reader. */
	static void icKeysLoaded(Activity keys) throws Exception {
		keys.findViewById(R.id.add_pk_btn).performClick();
		AppRun.waitForToast("IC_PK_FINISH_SUCCESS");
		keys.findViewById(R.id.add_aid_btn).performClick();
		AppRun.waitForToast("IC_PARAMS_FINISH_SUCCESS");
	}

	/** 固件升级, sure: the app's firmware image goes to the reader, to 100%. */
	static void firmwareUpdated(Activity keys) throws Exception {
		keys.findViewById(R.id.remote_update_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TextView result = (TextView) keys.findViewById(R.id.result_show_01);
		AppRun.waitFor("the firmware update", () -> result.getText().toString().startsWith("kernal update"));
		assertEquals("kernal update success", result.getText().toString());
		assertEquals("100%", ((TextView) keys.findViewById(R.id.dnld_prgs_text)).getText().toString());
	}

	/** A field of the object (a reader stand-in's state), declared by its class or a superclass. */
	static Object field(Object owner, String name) throws Exception {
		for (Class<?> c = owner.getClass();; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
				// declared by a superclass
			}
		}
	}
}
