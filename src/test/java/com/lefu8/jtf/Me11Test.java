package com.lefu8.jtf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.ui.UISubMain;
import com.jalsafen.zyt.ui.common.BindDevice;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The Newland ME11 audio-jack reader from the app's start: the jack, binding, initialize, its card jobs. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Me11Test extends AppTest {

	/** The serial on the reader's label. */
	private static final String SERIAL = "1100000000001";

	/** The reader plugged into the phone's jack, as Android announces it. */
	private static void plugIn() {
		RuntimeEnvironment.getApplication().sendStickyBroadcast(
				new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("name", "h2w").putExtra("microphone", 1));
	}

	/**
	 * From the app's start with the ME11 bound to the merchant: the notice of the first ME11 entry, the
	 * reader chosen by the reader functions tap and put in the jack, its serial scanned in the binding
	 * there; the home screen.
	 */
	private static UISubMain boundHome() throws Exception {
		NewlandTest.merchant().deviceTypes = "ME11";
		NewlandTest.merchant().readerSn = SERIAL;
		Activity main = AppRun.login("13800000000", "123456");
		Activity knows = AppRun.start(Shadows.shadowOf(main).getNextStartedActivity());
		assertTrue(knows instanceof ME11Knows);
		knows.findViewById(R.id.me11_know_sure).performClick();
		UISubMain home = (UISubMain) ((TabActivity) main).getLocalActivityManager().getCurrentActivity();
		home.handleMenuAction("A06", "");
		plugIn();
		home.handleMenuAction("A06", "");
		Activity hub = AppRun.waitForNext(home);
		ListView menu = (ListView) hub.findViewById(R.id.ishua_func_list);
		menu.performItemClick(menu.getChildAt(0), 0, 0);
		Activity bind = AppRun.next(hub);
		assertTrue(bind instanceof BindDevice);
		bind.findViewById(R.id.bind_device_serching).performClick();
		Intent asked = Shadows.shadowOf(bind).peekNextStartedActivityForResult().intent;
		Activity scan = AppRun.next(bind);
		EditText code = find(scan.getWindow().getDecorView(), EditText.class);
		code.setText(SERIAL);
		((ViewGroup) code.getParent()).getChildAt(2).performClick();
		Shadows.shadowOf(bind).receiveResult(asked, Shadows.shadowOf(scan).getResultCode(), Shadows.shadowOf(scan).getResultIntent());
		bind.findViewById(R.id.bind_sure).performClick();
		AppRun.waitForToast(bind.getString(R.string.bind_device_tips_2));
		assertTrue(AppRun.waitForNext(bind) instanceof IshuaFunc);
		return home;
	}

	/** The consume tap initializes the bound reader; its result is handed to the home screen. */
	private static Activity initialize(UISubMain home) throws Exception {
		home.handleMenuAction("A01", "");
		AppRun.waitFor("the initialization", () -> Shadows.shadowOf(home).peekNextStartedActivity() != null);
		Intent asked = Shadows.shadowOf(home).peekNextStartedActivity();
		Activity init = AppRun.next(home);
		assertTrue(init instanceof InitializationME11);
		AppRun.waitFor("initialization", () -> init.isFinishing());
		Shadows.shadowOf(home).receiveResult(asked, Shadows.shadowOf(init).getResultCode(), null);
		return init;
	}

	/** The home screen with the reader bound, in the jack and initialized. */
	private static UISubMain readyHome() throws Exception {
		UISubMain home = boundHome();
		initialize(home);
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
		Activity consume = AppRun.waitForNext(home);
		AppRun.type(consume, R.id.consume_input_edit, amount);
		consume.findViewById(R.id.ok).performClick();
		Activity swipe = AppRun.waitForNext(consume);
		assertTrue(swipe instanceof ME11SwipAndPIN);
		pin(pin);
		return AppRun.reach(swipe, ME11Trading.class);
	}

	@Test
	public void theReaderChosenOnTheHomeScreenIsHeardOnTheJackThenBoundAndInitialized() throws Exception {
		UISubMain home = boundHome();
		// the consume tap initializes the reader in the jack, then opens the amount screen
		Activity init = initialize(home);
		assertTrue(AppRun.texts(init.getWindow().getDecorView()).contains(init.getString(R.string.init_success)));
		assertEquals(SERIAL, NewlandTest.merchant().readerSn);
		assertTrue(AppRun.waitForNext(home) instanceof ConsumeScreen);
	}

	@Test
	public void magneticThenChipSalesAreSignedStoredAndCounted() throws Exception {
		UISubMain home = readyHome();
		NewlandTest.twoSalesSigned(amount -> consume(home, amount, "123456"), ME11Sign.class);
		// two reads for the reader's statistics
		assertEquals(2, AppContext.getResCount());
	}

	@Test
	public void aWrongPinIsDeclinedWithTheHostsReason() throws Exception {
		UISubMain home = readyHome();
		NewlandTest.declined(amount -> consume(home, amount, "111111"));
	}

	@Test
	public void balanceQueryFromTheReaderFunctions() throws Exception {
		Activity swipe = NewlandTest.readerFunction(readyHome(), 2);
		pin("123456");
		Activity query = AppRun.reach(swipe, ME11BalanceQuery.class);
		AppRun.waitFor("the balance", () -> query.findViewById(R.id.balance) != null);
		assertEquals("￥10000.00", ((TextView) query.findViewById(R.id.balance)).getText().toString());
	}

	@Test
	public void icKeysAndParametersLoadIntoTheReader() throws Exception {
		Activity keys = NewlandTest.readerFunction(readyHome(), 3);
		assertTrue(keys instanceof KeyTestME11);
		keys.findViewById(R.id.add_pk_btn).performClick();
		AppRun.waitForToast("IC_PK_FINISH_SUCCESS");
		keys.findViewById(R.id.add_aid_btn).performClick();
		AppRun.waitForToast("IC_PARAMS_FINISH_SUCCESS");
	}

	@Test
	public void voidFromTheOrderListRefundsTheCard() throws Exception {
		UISubMain home = readyHome();
		NewlandTest.signed(consume(home, "12.34", "123456"), ME11Sign.class);
		Activity check = NewlandTest.repealCheck(NewlandTest.orders(home, 1));
		check.findViewById(R.id.repeal_ok).performClick();
		Activity swipe = AppRun.next(check);
		pin("123456");
		Activity undo = AppRun.reach(swipe, ME11UndoTrading.class);
		AppRun.waitFor("the void", () -> undo.findViewById(R.id.swipe_continue).isShown());
		assertEquals(undo.getString(R.string.repeal_succecss), ((TextView) undo.findViewById(R.id.title)).getText().toString());
		assertEquals("REPEAL", NewlandTest.merchant().orders.get(0).status);
	}

	@Test
	public void repaymentToANewCreditCard() throws Exception {
		Activity swipe = NewlandTest.repay(readyHome(), "12.50");
		pin("123456");
		Activity trade = AppRun.reach(swipe, ME11CCPBTrading.class);
		TextView result = (TextView) trade.findViewById(R.id.transaction_result);
		AppRun.waitFor("the result", () -> result.isShown());
		assertEquals(trade.getString(R.string.ccpb_pay_result_ok), result.getText().toString());
		assertEquals("6225880112233445", NewlandTest.merchant().orders.get(0).target);
	}

	@Test
	public void rechargeOfAMobilePhone() throws Exception {
		Activity swipe = NewlandTest.recharge(readyHome());
		pin("123456");
		Activity trade = AppRun.reach(swipe, ME11MRTrading.class);
		TextView result = (TextView) trade.findViewById(R.id.sjcz_result_001);
		AppRun.waitFor("the result", () -> result.isShown());
		assertEquals(trade.getString(R.string.sjcz_pay_result_ok), result.getText().toString());
		assertEquals("SUCCESS", NewlandTest.merchant().orders.get(0).status);
	}

	@Test
	public void anUnsignedSaleIsSignedAgainFromTheOrders() throws Exception {
		UISubMain home = readyHome();
		NewlandTest.signedAgain(home, amount -> consume(home, amount, "123456"), ME11Sign.class);
	}

	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
