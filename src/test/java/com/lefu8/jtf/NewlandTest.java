package com.lefu8.jtf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalsafen.standin.Store;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.ui.UISubMain;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.OrderScreen;
import com.jalsafen.zyt.ui.common.RepealCheck;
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
import org.robolectric.shadows.ShadowAlertDialog;

/** The Newland ME30 Bluetooth reader from the app's start: search and connect, initialize, its card jobs. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewlandTest extends AppTest {

	static Store.Merchant merchant() {
		return AppRun.server.getStore().merchantByUser("13800000000");
	}

	/** Hands the result of the finished screen to the screen that asked for it. */
	private static void answer(Activity caller, Activity callee) {
		Shadows.shadowOf(caller).receiveResult(callee.getIntent(), Shadows.shadowOf(callee).getResultCode(),
				Shadows.shadowOf(callee).getResultIntent());
	}

	/** Logs in as the merchant whose reader is an ME30; the home screen. */
	private static UISubMain home() throws Exception {
		merchant().deviceTypes = "ME30";
		Activity main = AppRun.login("13800000000", "123456");
		return (UISubMain) ((TabActivity) main).getLocalActivityManager().getCurrentActivity();
	}

	/** Taps consume and connects the reader its search finds; the search screen. */
	private static Activity connect(UISubMain home) throws Exception {
		home.handleMenuAction("A01", "");
		Activity search = AppRun.next(home);
		assertTrue(search instanceof BtSearchNewLand);
		search.findViewById(R.id.choose_blue_start).performClick();
		ListView list = (ListView) search.findViewById(R.id.choose_blue_listview);
		AppRun.waitFor("the reader listed", () -> list.getAdapter().getCount() == 1);
		assertTrue(AppRun.texts(list).contains("ME30-0001"));
		list.performItemClick(null, 0, 0);
		return search;
	}

	@Test
	public void aFailedFirstInitializeIsRetriedFromTheConsumeTap() throws Exception {
		// the host has not opened the merchant's terminal yet
		String terminal = merchant().terminalNo;
		merchant().terminalNo = "";
		UISubMain home = home();
		Activity search = connect(home);
		Activity init = AppRun.waitForNext(search);
		assertTrue(init instanceof InitializationNewLand);
		String failed = init.getString(R.string.params_update_failed, init.getString(R.string.params_update_failed_01));
		AppRun.waitFor("the failure", () -> AppRun.texts(init.getWindow().getDecorView()).contains(failed));
		init.findViewById(R.id.back).performClick();
		AppRun.waitFor("the reader closed", () -> AppContext.getConnectedDevice() == com.jalsafen.zyt.util.constant.DeviceType.NULL);

		// the terminal is opened: the next tap links the reader again, initializes it and goes on to the amount
		merchant().terminalNo = terminal;
		home.handleMenuAction("A01", "");
		Activity relink = AppRun.waitForNext(home);
		assertTrue(relink instanceof BtSearchNewLand);
		AppRun.waitFor("the reader linked", () -> relink.isFinishing());
		answer(home, relink);
		Intent asked = Shadows.shadowOf(home).peekNextStartedActivity();
		assertEquals(InitializationNewLand.class.getName(), asked.getComponent().getClassName());
		Activity retry = AppRun.next(home);
		assertTrue(retry instanceof InitializationNewLand);
		AppRun.waitFor("the initialization", () -> AppRun.texts(retry.getWindow().getDecorView()).contains(retry.getString(R.string.init_success)));
		assertEquals("NL00000000001", merchant().readerSn);
		Shadows.shadowOf(home).receiveResult(asked, Shadows.shadowOf(retry).getResultCode(), null);
		assertTrue(AppRun.waitForNext(home) instanceof ConsumeScreen);
	}

	/** From the app's start: the consume tap finds, connects and initializes the ME30; the home screen. */
	private static UISubMain readyHome() throws Exception {
		UISubMain home = home();
		Activity init = AppRun.waitForNext(connect(home));
		AppRun.waitFor("the initialization", () -> AppRun.texts(init.getWindow().getDecorView()).contains(init.getString(R.string.init_success)));
		init.findViewById(R.id.back).performClick();
		return home;
	}

	/** Taps consume, enters the amount, and follows the card reading to the trade screen. */
	private static Activity consume(UISubMain home, String amount) throws Exception {
		home.handleMenuAction("A01", "");
		Activity consume = AppRun.waitForNext(home);
		AppRun.type(consume, R.id.consume_input_edit, amount);
		consume.findViewById(R.id.ok).performClick();
		return AppRun.reach(AppRun.waitForNext(consume), NLTrading.class);
	}

	/** A sale of the amount from the home screen, followed to its trade screen. */
	interface Sale {
		Activity trade(String amount) throws Exception;
	}

	/** Signs on the pad of the sign screen (of the class) the trade opens and waits for the upload. */
	static Activity signed(Activity trade, Class<?> screen) throws Exception {
		Activity sign = AppRun.waitForNext(trade);
		assertTrue(screen.isInstance(sign));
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
		java.util.List<Store.Order> orders = merchant().orders;
		assertEquals(2, orders.size());
		assertEquals(1234, orders.get(0).amount);
		assertEquals(500, orders.get(1).amount);
		assertTrue(orders.get(1).signPic != null);
	}

	/** A sale with a wrong PIN: the trade screen shows the host's reason and no order is kept. */
	static void declined(Sale sale) throws Exception {
		Activity trade = sale.trade("5");
		String reason = AppContext.transErrorMessages.get("55");
		AppRun.waitFor("the decline", () -> reason.equals(((TextView) trade.findViewById(R.id.fail_reason)).getText().toString()));
		assertTrue(merchant().orders.isEmpty());
	}

	/** A sale left without signing, then a signed one; the first is signed again from the orders, showing its amount. */
	static void signedAgain(UISubMain home, Sale sale, Class<?> signScreen) throws Exception {
		Activity sign = AppRun.waitForNext(sale.trade("3.00"));
		sign.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.waitForNext(sign);
		signed(sale.trade("12.34"), signScreen);
		Activity orders = orders(home, 2);
		ListView list = (ListView) orders.findViewById(R.id.order_list);
		list.getAdapter().getView(1, null, list).findViewById(R.id.signAgain).performClick();
		Activity resign = AppRun.next(orders);
		assertTrue(signScreen.isInstance(resign));
		assertEquals("3.00", ((TextView) resign.findViewById(R.id.amount)).getText().toString());
		AppRun.draw(resign);
		resign.findViewById(R.id.sign_sure).performClick();
		AppRun.waitForDialog(resign.getString(R.string.sign_success));
		assertTrue(merchant().orders.get(0).signPic != null);
	}

	@Test
	public void magneticThenChipSalesAreSignedAndStored() throws Exception {
		UISubMain home = readyHome();
		twoSalesSigned(amount -> consume(home, amount), NLSign.class);
	}

	@Test
	public void declinedCardShowsTheHostsReason() throws Exception {
		System.setProperty("jtf.card.pin", "111111");
		UISubMain home = readyHome();
		declined(amount -> consume(home, amount));
	}

	@Test
	public void balanceQueryFromTheReaderFunctions() throws Exception {
		Activity query = AppRun.reach(readerFunction(readyHome(), 2), NLBalanceQuery.class);
		AppRun.waitFor("the balance", () -> query.findViewById(R.id.balance) != null);
		assertEquals("￥10000.00", ((TextView) query.findViewById(R.id.balance)).getText().toString());
	}

	@Test
	public void icKeysAndParametersLoadIntoTheReader() throws Exception {
		Activity keys = readerFunction(readyHome(), 3);
		assertTrue(keys instanceof KeyTestNewLand);
		keys.findViewById(R.id.add_pk_btn).performClick();
		AppRun.waitForToast("IC_PK_FINISH_SUCCESS");
		keys.findViewById(R.id.add_aid_btn).performClick();
		AppRun.waitForToast("IC_PARAMS_FINISH_SUCCESS");
	}

	@Test
	public void voidFromTheOrderListRefundsTheCard() throws Exception {
		UISubMain home = readyHome();
		signed(consume(home, "12.34"), NLSign.class);
		Activity check = repealCheck(orders(home, 1));
		check.findViewById(R.id.repeal_ok).performClick();
		Activity undo = AppRun.reach(AppRun.next(check), NLUndoTrading.class);
		AppRun.waitFor("the void", () -> undo.findViewById(R.id.swipe_continue).isShown());
		assertEquals(undo.getString(R.string.repeal_succecss), ((TextView) undo.findViewById(R.id.title)).getText().toString());
		assertEquals("REPEAL", merchant().orders.get(0).status);
	}

	@Test
	public void repaymentToANewCreditCard() throws Exception {
		Activity trade = AppRun.reach(repay(readyHome(), "12.50"), NLCCPBTrading.class);
		TextView result = (TextView) trade.findViewById(R.id.transaction_result);
		AppRun.waitFor("the result", () -> result.isShown());
		assertEquals(trade.getString(R.string.ccpb_pay_result_ok), result.getText().toString());
		assertEquals("6225880112233445", merchant().orders.get(0).target);
	}

	@Test
	public void rechargeOfAMobilePhone() throws Exception {
		Activity trade = AppRun.reach(recharge(readyHome()), NLMRTrading.class);
		TextView result = (TextView) trade.findViewById(R.id.sjcz_result_001);
		AppRun.waitFor("the result", () -> result.isShown());
		assertEquals(trade.getString(R.string.sjcz_pay_result_ok), result.getText().toString());
		assertEquals("SUCCESS", merchant().orders.get(0).status);
	}

	@Test
	public void anUnsignedSaleIsSignedAgainFromTheOrders() throws Exception {
		UISubMain home = readyHome();
		signedAgain(home, amount -> consume(home, amount), NLSign.class);
	}

	/** Opens today's orders from the home menu and waits for the list. */
	static Activity orders(UISubMain home, int count) throws Exception {
		home.handleMenuAction("A05", "");
		Activity orders = AppRun.waitForNext(home);
		assertTrue(orders instanceof OrderScreen);
		ListView list = (ListView) orders.findViewById(R.id.order_list);
		AppRun.waitFor("the orders", () -> list.getAdapter().getCount() == count);
		return orders;
	}

	/** Taps the void button of the newest order. */
	static Activity repealCheck(Activity orders) throws Exception {
		ListView list = (ListView) orders.findViewById(R.id.order_list);
		list.getAdapter().getView(0, null, list).findViewById(R.id.delete).performClick();
		Activity check = AppRun.next(orders);
		assertTrue(check instanceof RepealCheck);
		return check;
	}

	/** Taps the reader functions (home menu A06) and the function of the row; the screen it opens. */
	static Activity readerFunction(UISubMain home, int row) throws Exception {
		home.handleMenuAction("A06", "");
		Activity hub = AppRun.waitForNext(home);
		ListView menu = (ListView) hub.findViewById(R.id.ishua_func_list);
		menu.performItemClick(menu.getChildAt(row), row, row);
		return AppRun.next(hub);
	}

	/**
	 * Home menu repayment: a credit card added by the number the reader reads off it, the amount
	 * entered; the swipe screen of the paying card (the default test card).
	 */
	static Activity repay(UISubMain home, String yuan) throws Exception {
		home.handleMenuAction("A02", "");
		Activity cards = AppRun.waitForNext(home);
		cards.findViewById(R.id.addcard_rl).performClick();
		Activity add = AppRun.next(cards);
		System.setProperty("jtf.card.track2", "6225880112233445=30122201234500000000");
		add.findViewById(R.id.ccpb_add_swipe).performClick();
		Intent asked = Shadows.shadowOf(add).peekNextStartedActivityForResult().intent;
		Activity read = AppRun.next(add);
		AppRun.waitFor("the card number read", () -> read.isFinishing());
		Shadows.shadowOf(add).receiveResult(asked, Shadows.shadowOf(read).getResultCode(), null);
		System.clearProperty("jtf.card.track2");
		add.findViewById(R.id.ccpb_add_ok).performClick();
		Activity amount = AppRun.waitForNext(add);
		AppRun.type(amount, R.id.ccpb_input_amount, yuan);
		amount.findViewById(R.id.ccpb_input_ok).performClick();
		return AppRun.waitForNext(amount);
	}

	/** Home menu recharge of 50 yuan to a mobile number; the swipe screen. */
	static Activity recharge(UISubMain home) throws Exception {
		home.handleMenuAction("A03", "");
		Activity screen = AppRun.waitForNext(home);
		AppRun.type(screen, R.id.phoneno_input_et, "13912345678");
		((Spinner) screen.findViewById(R.id.cz_amount)).setSelection(1);
		screen.findViewById(R.id.next_bt).performClick();
		return AppRun.waitForNext(screen);
	}
}
