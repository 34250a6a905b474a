package com.lefu8.jtf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalsafen.standin.Store;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.ui.UISubMain;
import com.jalsafen.zyt.ui.common.BindDevice;
import com.jalsafen.zyt.ui.common.CCPBInputAmount;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.OrderScreen;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** A reader family's jobs driven from the home screen, each up to the family's own screen. */
final class ReaderJobs {

	private ReaderJobs() {
	}

	/** Logs in as the merchant whose bound reader is of the given type; the home screen. */
	static UISubMain home(String reader) throws Exception {
		AppRun.server().getStore().merchantByUser("13800000000").deviceTypes = reader;
		Activity main = AppRun.login("13800000000", "123456");
		return (UISubMain) ((TabActivity) main).getLocalActivityManager().getCurrentActivity();
	}

	/**
	 * The search found and connected a new reader and opened its initialization, which the user
	 * leaves; the next consume tap initializes it (bound to the merchant with its serial) and goes
	 * on to the amount screen.
	 */
	static void initializedOnTheNextTap(UISubMain home, Activity search, Class<?> initScreen, String sn) throws Exception {
		assertEquals(initScreen.getName(), Shadows.shadowOf(search).getNextStartedActivity().getComponent().getClassName());
		home.handleMenuAction("A01", "");
		AppRun.waitFor("the initialization", () -> Shadows.shadowOf(home).peekNextStartedActivity() != null);
		Intent asked = Shadows.shadowOf(home).peekNextStartedActivity();
		Activity init = AppRun.next(home);
		assertTrue(initScreen.isInstance(init));
		initialized(init);
		assertEquals(sn, AppRun.server.getStore().merchantByUser("13800000000").readerSn);
		Shadows.shadowOf(home).receiveResult(asked, Shadows.shadowOf(init).getResultCode(), null);
		assertTrue(AppRun.waitForNext(home) instanceof ConsumeScreen);
	}

	/** Waits until the initialization screen has finished with success. */
	static void initialized(Activity init) throws Exception {
		AppRun.waitFor("initialization", () -> init.isFinishing());
		assertTrue(AppRun.texts(init.getWindow().getDecorView()).contains(init.getString(R.string.init_success)));
	}

	/**
	 * From the app's start, a merchant without a reader opens the binding from the main screen's
	 * prompt and picks the reader model of the row; the bind screen, which opens the model's search.
	 */
	static Activity bindModel(int row) throws Exception {
		AppRun.server().getStore().merchantByUser("13800000000").readerSn = "";
		Activity main = AppRun.login("13800000000", "123456");
		ShadowDialog.getLatestDialog().findViewById(R.id.bind_ok).performClick();
		Activity hub = AppRun.next(main);
		ListView menu = (ListView) hub.findViewById(R.id.ishua_func_list);
		menu.performItemClick(menu.getChildAt(0), 0, 0);
		Activity bind = AppRun.next(hub);
		assertTrue(bind instanceof BindDevice);
		bind.findViewById(R.id.bind_device_serch).performClick();
		Activity chose = AppRun.next(bind);
		((ListView) chose.findViewById(R.id.chose_device_list)).performItemClick(null, row, row);
		answer(bind, chose);
		return bind;
	}

	/** The search connected the reader and read its serial: the bind screen shows it and binds it. */
	static void bound(Activity bind, Activity search, String sn) throws Exception {
		AppRun.waitFor("the serial number read", () -> search.isFinishing());
		answer(bind, search);
		TextView tip = (TextView) bind.findViewById(R.id.bind_feedback_tip);
		AppRun.waitFor("the serial number shown", () -> sn.equals(tip.getText().toString()));
		bind.findViewById(R.id.bind_sure).performClick();
		AppRun.waitForToast("设备绑定成功");
		assertEquals(sn, AppRun.server.getStore().merchantByUser("13800000000").readerSn);
	}

	/** Hands the result of the finished screen to the screen that asked for it. */
	private static void answer(Activity caller, Activity callee) {
		Shadows.shadowOf(caller).receiveResult(callee.getIntent(), Shadows.shadowOf(callee).getResultCode(),
				Shadows.shadowOf(callee).getResultIntent());
	}

	/** Taps consume, enters the amount, and follows the card reading to the trade screen. */
	static Activity consume(UISubMain home, String amount, Class<?> trade) throws Exception {
		home.handleMenuAction("A01", "");
		Activity consume = AppRun.waitForNext(home);
		AppRun.type(consume, R.id.consume_input_edit, amount);
		consume.findViewById(R.id.ok).performClick();
		return AppRun.reach(AppRun.waitForNext(consume), trade);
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

	/** A sale of the amount whose sign screen the merchant leaves unsigned. */
	static void unsigned(UISubMain home, String amount, Class<?> trade) throws Exception {
		Activity sign = AppRun.waitForNext(consume(home, amount, trade));
		sign.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.waitForNext(sign);
	}

	/** Opens today's orders from the home menu and waits for the list. */
	static ListView orders(UISubMain home, int count) throws Exception {
		home.handleMenuAction("A05", "");
		Activity orders = AppRun.waitForNext(home);
		assertTrue(orders instanceof OrderScreen);
		ListView list = (ListView) orders.findViewById(R.id.order_list);
		AppRun.waitFor("the orders", () -> list.getAdapter().getCount() == count);
		return list;
	}

	/** Taps void on the only order, then confirms; the swipe screen. */
	static Activity repeal(UISubMain home) throws Exception {
		ListView list = orders(home, 1);
		list.getAdapter().getView(0, null, list).findViewById(R.id.delete).performClick();
		Activity check = AppRun.next((Activity) list.getContext());
		check.findViewById(R.id.repeal_ok).performClick();
		return AppRun.next(check);
	}

	/** Opens the reader functions (home menu A06) and taps the row; the screen it opens. */
	static Activity function(UISubMain home, int row) throws Exception {
		home.handleMenuAction("A06", "");
		Activity hub = AppRun.waitForNext(home);
		ListView menu = (ListView) hub.findViewById(R.id.ishua_func_list);
		menu.performItemClick(menu.getChildAt(row), row, row);
		return AppRun.next(hub);
	}

	/**
	 * Repayment to a new credit card, added by the number the reader reads off it, paid with the
	 * default test card by its chip; follows the card reading to the repayment screen.
	 */
	static Activity repay(UISubMain home, String creditCard, String yuan, Class<?> trade) throws Exception {
		home.handleMenuAction("A02", "");
		Activity cards = AppRun.waitForNext(home);
		cards.findViewById(R.id.addcard_rl).performClick();
		Activity add = AppRun.next(cards);
		System.setProperty("jtf.card.track2", creditCard + "=30122201234500000000");
		add.findViewById(R.id.ccpb_add_swipe).performClick();
		Intent asked = Shadows.shadowOf(add).peekNextStartedActivityForResult().intent;
		Activity swipe = AppRun.next(add);
		AppRun.waitFor("the card number read", () -> swipe.isFinishing());
		Shadows.shadowOf(add).receiveResult(asked, Shadows.shadowOf(swipe).getResultCode(), null);
		System.clearProperty("jtf.card.track2");
		System.setProperty("jtf.card.mode", "ic");
		add.findViewById(R.id.ccpb_add_ok).performClick();
		Activity amount = AppRun.waitForNext(add);
		assertTrue(amount instanceof CCPBInputAmount);
		AppRun.type(amount, R.id.ccpb_input_amount, yuan);
		amount.findViewById(R.id.ccpb_input_ok).performClick();
		return AppRun.reach(AppRun.waitForNext(amount), trade);
	}

	/** Mobile recharge of 50 yuan to the phone; follows the card reading to the recharge screen. */
	static Activity recharge(UISubMain home, String phone, Class<?> trade) throws Exception {
		home.handleMenuAction("A03", "");
		Activity screen = AppRun.waitForNext(home);
		AppRun.type(screen, R.id.phoneno_input_et, phone);
		((Spinner) screen.findViewById(R.id.cz_amount)).setSelection(1);
		screen.findViewById(R.id.next_bt).performClick();
		return AppRun.reach(AppRun.waitForNext(screen), trade);
	}

	/** The sale the host declines for a wrong PIN: the trade screen shows the host's reason, no order is stored. */
	static void declined(Activity trade) throws Exception {
		String reason = AppContext.transErrorMessages.get("55");
		AppRun.waitFor("the decline", () -> reason.equals(((TextView) trade.findViewById(R.id.fail_reason)).getText().toString()));
		assertTrue(AppRun.server.getStore().merchantByUser("13800000000").orders.isEmpty());
	}

	/** A signed sale voided from today's orders: the void screen shows success, the card is refunded. */
	static void voided(UISubMain home, Class<?> trade, Class<?> sign, Class<?> undoScreen) throws Exception {
		signed(consume(home, "12.34", trade), sign);
		Activity undo = AppRun.reach(repeal(home), undoScreen);
		AppRun.waitFor("the void", () -> undo.findViewById(R.id.swipe_continue).isShown());
		assertEquals(undo.getString(R.string.repeal_succecss), ((TextView) undo.findViewById(R.id.title)).getText().toString());
		Store.Order order = AppRun.server.getStore().merchantByUser("13800000000").orders.get(0);
		assertEquals("REPEAL", order.status);
		assertEquals(1000000, AppRun.server.getStore().card(order.pan).balance);
	}

	/** A repayment of 12.50 to a new credit card: the repayment screen shows success, the order is stored. */
	static void repaid(UISubMain home, Class<?> trade) throws Exception {
		Activity screen = repay(home, "6225880112233445", "12.50", trade);
		TextView result = (TextView) screen.findViewById(R.id.transaction_result);
		AppRun.waitFor("the result", () -> result.isShown());
		assertEquals(screen.getString(R.string.ccpb_pay_result_ok), result.getText().toString());
		Store.Order order = AppRun.server.getStore().merchantByUser("13800000000").orders.get(0);
		assertEquals("REPAY", order.kind);
		assertEquals("6225880112233445", order.target);
		assertEquals(1250, order.amount);
	}

	/** A recharge of 50 yuan: the recharge screen shows success, the order is paid. */
	static void recharged(UISubMain home, Class<?> trade) throws Exception {
		Activity screen = recharge(home, "13912345678", trade);
		TextView result = (TextView) screen.findViewById(R.id.sjcz_result_001);
		AppRun.waitFor("the result", () -> result.isShown());
		assertEquals(screen.getString(R.string.sjcz_pay_result_ok), result.getText().toString());
		Store.Order order = AppRun.server.getStore().merchantByUser("13800000000").orders.get(0);
		assertEquals("RECHARGE", order.kind);
		assertEquals("SUCCESS", order.status);
		assertEquals(5000, order.amount);
	}

	/** A sale left unsigned, another signed; the first is signed again from the orders, showing its own amount. */
	static void signedAgain(UISubMain home, Class<?> trade, Class<?> sign) throws Exception {
		unsigned(home, "3.00", trade);
		signed(consume(home, "12.34", trade), sign);
		ListView list = orders(home, 2);
		list.getAdapter().getView(1, null, list).findViewById(R.id.signAgain).performClick();
		Activity resign = AppRun.next((Activity) list.getContext());
		assertTrue(sign.isInstance(resign));
		assertEquals("3.00", ((TextView) resign.findViewById(R.id.amount)).getText().toString());
		signed(resign, sign);
		assertNotNull(AppRun.server.getStore().merchantByUser("13800000000").orders.get(0).signPic);
	}

	/** The key test screen loads the host's IC public keys, then its IC parameters, into the reader. */
	static void icKeysLoaded(Activity keys) throws Exception {
		keys.findViewById(R.id.add_pk_btn).performClick();
		AppRun.waitForToast("IC_PK_FINISH_SUCCESS");
		keys.findViewById(R.id.add_aid_btn).performClick();
		AppRun.waitForToast("IC_PARAMS_FINISH_SUCCESS");
	}
}
