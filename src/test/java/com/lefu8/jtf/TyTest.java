package com.lefu8.jtf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalsafen.standin.Store;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.ui.UISubMain;
import com.jalsafen.zyt.ui.common.OrderScreen;
import com.jalsafen.zyt.ty.KeyTestLandi;
import com.jalsafen.zyt.ty.TYBalanceQuery;
import com.jalsafen.zyt.ty.TYCCPBTrading;
import com.jalsafen.zyt.ty.TYMRTrading;
import com.jalsafen.zyt.ty.TYTrading;
import com.jalsafen.zyt.ty.VoidTransactionActivity;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The TY633 reader's jobs from the app's start (its search, connect and first initialize:
 * ReaderFamiliesTest); their steps, shared with the MF60 reader's test, take the reader's screens.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TyTest extends AppTest {

	@Test
	public void magneticThenChipConsumeAreSigned() throws Exception {
		twoSalesSigned("TY633", TYTrading.class);
	}

	@Test
	public void keyDownloadLoadsTheHostsIcKeysIntoTheReader() throws Exception {
		UISubMain home = readyHome("TY633");
		Activity keys = AppRun.next(functions(home, 3));
		assertTrue(keys instanceof KeyTestLandi);
		// it connects the reader, initialized already: no initialization again
		Activity search = AppRun.start(Shadows.shadowOf(keys).getNextStartedActivity());
		AppRun.waitForToast(search.getString(R.string.search_conn_succ));
		keys.findViewById(R.id.add_pk_btn).performClick();
		AppRun.waitForToast("IC_PK_FINISH_SUCCESS");
		keys.findViewById(R.id.add_aid_btn).performClick();
		AppRun.waitForToast("IC_PARAMS_FINISH_SUCCESS");
		Object reader = field(AppContext.tyMpos, "reader");
		assertEquals(3, ((List<?>) field(reader, "capks")).size());
		assertEquals(3, ((List<?>) field(reader, "aids")).size());
	}

	@Test
	public void balanceQueryShowsTheCardsBalance() throws Exception {
		balance("TY633", TYBalanceQuery.class);
	}

	@Test
	public void voidFromTheOrderListRefundsTheCard() throws Exception {
		voided("TY633", TYTrading.class, VoidTransactionActivity.class);
	}

	@Test
	public void repaymentPaysTheCreditCard() throws Exception {
		repaid("TY633", TYCCPBTrading.class);
	}

	@Test
	public void rechargeTopsUpThePhone() throws Exception {
		recharged("TY633", TYMRTrading.class);
	}

	@Test
	public void anOrderLeftUnsignedIsSignedAgainWithItsAmount() throws Exception {
		signedAgain("TY633", TYTrading.class);
	}

	@Test
	public void declinedCardShowsTheHostsReason() throws Exception {
		declined("TY633", TYTrading.class);
	}

	/** From the app's start with the merchant's bound reader of the model: logs in, taps consume, connects and initializes it. */
	static UISubMain readyHome(String model) throws Exception {
		AppRun.server().getStore().merchantByUser("13800000000").deviceTypes = model;
		return AppRun.readyHome();
	}

	/** Taps consume, enters the amount and follows the card reading to the trade screen. */
	static Activity consume(UISubMain home, String amount, Class<?> trade) throws Exception {
		home.handleMenuAction("A01", "");
		Activity consume = AppRun.waitForNext(home);
		AppRun.type(consume, R.id.consume_input_edit, amount);
		consume.findViewById(R.id.ok).performClick();
		return AppRun.reach(AppRun.waitForNext(consume), trade);
	}

	/** Signs on the pad of the sign screen the trade opens (or the one given) and waits for the upload. */
	static void signed(Activity screen) throws Exception {
		Activity sign = screen.getClass().getSimpleName().endsWith("Sign") ? screen : AppRun.waitForNext(screen);
		AppRun.draw(sign);
		sign.findViewById(R.id.sign_sure).performClick();
		AppRun.waitForDialog(sign.getString(R.string.sign_success));
	}

	/** A sale by the card's stripe, then one by its chip, both signed. */
	static void twoSalesSigned(String model, Class<?> trade) throws Exception {
		UISubMain home = readyHome(model);
		signed(consume(home, "12.34", trade));
		System.setProperty("jtf.card.mode", "ic");
		signed(consume(home, "5.00", trade));
		List<Store.Order> orders = AppRun.server.getStore().merchantByUser("13800000000").orders;
		assertEquals(2, orders.size());
		assertEquals(1234, orders.get(0).amount);
		assertEquals(500, orders.get(1).amount);
		assertTrue(orders.get(1).signPic != null);
	}

	/** Opens the reader functions (home A06) and taps the row. */
	static Activity functions(UISubMain home, int row) throws Exception {
		home.handleMenuAction("A06", "");
		Activity hub = AppRun.waitForNext(home);
		ListView menu = (ListView) hub.findViewById(R.id.ishua_func_list);
		menu.performItemClick(menu.getChildAt(row), row, row);
		return hub;
	}

	static void balance(String model, Class<?> screen) throws Exception {
		Activity query = AppRun.reach(AppRun.next(functions(readyHome(model), 2)), screen);
		AppRun.waitFor("the balance", () -> query.findViewById(R.id.balance) != null);
		assertEquals("￥10000.00", ((TextView) query.findViewById(R.id.balance)).getText().toString());
	}

	/** A sale signed, then voided from today's orders. */
	static void voided(String model, Class<?> trade, Class<?> screen) throws Exception {
		UISubMain home = readyHome(model);
		signed(consume(home, "12.34", trade));
		ListView list = orders(home);
		list.getAdapter().getView(0, null, list).findViewById(R.id.delete).performClick();
		Activity check = AppRun.next((Activity) list.getContext());
		check.findViewById(R.id.repeal_ok).performClick();
		Activity undo = AppRun.reach(AppRun.next(check), screen);
		AppRun.waitFor("the void", () -> undo.findViewById(R.id.swipe_continue).isShown());
		assertEquals(undo.getString(R.string.repeal_succecss), ((TextView) undo.findViewById(R.id.title)).getText().toString());
		assertEquals("REPEAL", AppRun.server.getStore().merchantByUser("13800000000").orders.get(0).status);
	}

	private static ListView orders(UISubMain home) throws Exception {
		home.handleMenuAction("A05", "");
		Activity orders = AppRun.waitForNext(home);
		assertTrue(orders instanceof OrderScreen);
		ListView list = (ListView) orders.findViewById(R.id.order_list);
		AppRun.waitFor("the orders", () -> list.getAdapter().getCount() > 0);
		return list;
	}

	/** A sale of 3.00 left unsigned, one of 12.34 signed; the first is signed again from today's orders, showing its amount. */
	static void signedAgain(String model, Class<?> trade) throws Exception {
		UISubMain home = readyHome(model);
		Activity sign = AppRun.waitForNext(consume(home, "3.00", trade));
		sign.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppRun.waitForNext(sign) instanceof OrderScreen);
		signed(consume(home, "12.34", trade));
		ListView list = orders(home);
		AppRun.waitFor("both orders", () -> list.getAdapter().getCount() == 2);
		list.getAdapter().getView(1, null, list).findViewById(R.id.signAgain).performClick();
		Activity resign = AppRun.next((Activity) list.getContext());
		assertEquals("3.00", ((TextView) resign.findViewById(R.id.amount)).getText().toString());
		signed(resign);
		assertTrue(AppRun.server.getStore().merchantByUser("13800000000").orders.get(0).signPic != null);
	}

	/** Repays 12.50 to a credit card typed in, paid by the chip of the test card. */
	static void repaid(String model, Class<?> screen) throws Exception {
		UISubMain home = readyHome(model);
		home.handleMenuAction("A02", "");
		Activity cards = AppRun.waitForNext(home);
		cards.findViewById(R.id.addcard_rl).performClick();
		Activity add = AppRun.next(cards);
		AppRun.type(add, R.id.ccpb_add_card_no, "6225880112233445");
		System.setProperty("jtf.card.mode", "ic");
		add.findViewById(R.id.ccpb_add_ok).performClick();
		Activity amount = AppRun.waitForNext(add);
		AppRun.type(amount, R.id.ccpb_input_amount, "12.50");
		amount.findViewById(R.id.ccpb_input_ok).performClick();
		Activity trade = AppRun.reach(AppRun.waitForNext(amount), screen);
		TextView result = (TextView) trade.findViewById(R.id.transaction_result);
		AppRun.waitFor("the result", () -> result.isShown());
		assertEquals(trade.getString(R.string.ccpb_pay_result_ok), result.getText().toString());
		Store.Order order = AppRun.server.getStore().merchantByUser("13800000000").orders.get(0);
		assertEquals("6225880112233445", order.target);
		assertEquals(1250, order.amount);
	}

	/** Recharges 50 yuan to a phone. */
	static void recharged(String model, Class<?> screen) throws Exception {
		UISubMain home = readyHome(model);
		home.handleMenuAction("A03", "");
		Activity form = AppRun.waitForNext(home);
		AppRun.type(form, R.id.phoneno_input_et, "13912345678");
		((Spinner) form.findViewById(R.id.cz_amount)).setSelection(1);
		form.findViewById(R.id.next_bt).performClick();
		Activity trade = AppRun.reach(AppRun.waitForNext(form), screen);
		TextView result = (TextView) trade.findViewById(R.id.sjcz_result_001);
		AppRun.waitFor("the result", () -> result.isShown());
		assertEquals(trade.getString(R.string.sjcz_pay_result_ok), result.getText().toString());
		Store.Order order = AppRun.server.getStore().merchantByUser("13800000000").orders.get(0);
		assertEquals("SUCCESS", order.status);
		assertEquals(5000, order.amount);
	}

	/** A wrong PIN: the trade screen shows the host's reason. */
	static void declined(String model, Class<?> trade) throws Exception {
		System.setProperty("jtf.card.pin", "111111");
		Activity screen = consume(readyHome(model), "5", trade);
		String reason = AppContext.transErrorMessages.get("55");
		AppRun.waitFor("the decline", () -> reason.equals(((TextView) screen.findViewById(R.id.fail_reason)).getText().toString()));
		assertTrue(AppRun.server.getStore().merchantByUser("13800000000").orders.isEmpty());
	}

	private static Object field(Object owner, String name) throws Exception {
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
