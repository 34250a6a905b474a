package com.lefu8.jtf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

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
import com.jalsafen.zyt.ui.common.BindDevice;
import com.jalsafen.zyt.ui.common.CCPBInputAmount;
import com.jalsafen.zyt.ui.common.ConsumeScreen;
import com.jalsafen.zyt.ui.common.IshuaFunc;
import com.jalsafen.zyt.ui.common.OrderScreen;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The QPOS A19 reader's jobs from the app's start, with the merchant's bound reader an A19. Its
 * search is Android's Bluetooth discovery: the test plays the host's part in Robolectric's adapter.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QposTest extends AppTest {

	private static final String SN = "1900000000000001";

	@Test
	public void consumeTapFindsConnectsAndInitializesANewReader() throws Exception {
		UISubMain home = home();
		home.handleMenuAction("A01", "");
		Activity search = AppRun.next(home);
		assertTrue(search instanceof QPBtSearchQpos);
		ListView list = discover(search);
		assertTrue(AppRun.texts(list).contains("MPOS-0001"));
		list.performItemClick(null, 0, 0);
		AppRun.waitFor("the serial number read", () -> search.isFinishing());
		assertEquals(SN, AppContext.getPosId());
		// the user leaves the initialization it opens; the next tap initializes the new reader
		assertEquals(QPInitializationQpos.class.getName(),
				Shadows.shadowOf(search).getNextStartedActivity().getComponent().getClassName());
		home.handleMenuAction("A01", "");
		AppRun.waitFor("the initialization", () -> Shadows.shadowOf(home).peekNextStartedActivity() != null);
		Intent asked = Shadows.shadowOf(home).peekNextStartedActivity();
		Activity init = AppRun.next(home);
		assertTrue(init instanceof QPInitializationQpos);
		AppRun.waitFor("initialization", () -> init.isFinishing());
		assertTrue(AppRun.texts(init.getWindow().getDecorView()).contains(init.getString(R.string.init_success)));
		assertEquals(SN, AppRun.server.getStore().merchantByUser("13800000000").readerSn);
		Shadows.shadowOf(home).receiveResult(asked, Shadows.shadowOf(init).getResultCode(), null);
		assertTrue(AppRun.waitForNext(home) instanceof ConsumeScreen);
	}

	@Test
	public void aReaderFoundByTheSearchIsBound() throws Exception {
		AppRun.server().getStore().merchantByUser("13800000000").readerSn = "";
		Activity main = AppRun.login("13800000000", "123456");
		ShadowDialog.getLatestDialog().findViewById(R.id.bind_ok).performClick();
		Activity hub = AppRun.next(main);
		assertTrue(hub instanceof IshuaFunc);
		ListView menu = (ListView) hub.findViewById(R.id.ishua_func_list);
		menu.performItemClick(menu.getChildAt(0), 0, 0);
		Activity bind = AppRun.next(hub);
		assertTrue(bind instanceof BindDevice);
		bind.findViewById(R.id.bind_device_serch).performClick();
		Activity chose = AppRun.next(bind);
		((ListView) chose.findViewById(R.id.chose_device_list)).performItemClick(null, 1, 1);
		answer(bind, chose);
		Activity search = AppRun.next(bind);
		assertTrue(search instanceof QPBtSearchQpos);
		discover(search).performItemClick(null, 0, 0);
		AppRun.waitFor("the serial number read", () -> search.isFinishing());
		answer(bind, search);
		TextView tip = (TextView) bind.findViewById(R.id.bind_feedback_tip);
		AppRun.waitFor("the serial number shown", () -> SN.equals(tip.getText().toString()));
		bind.findViewById(R.id.bind_sure).performClick();
		AppRun.waitForToast("设备绑定成功");
		assertEquals(SN, AppRun.server.getStore().merchantByUser("13800000000").readerSn);
	}

	@Test
	public void magneticThenChipSaleAreSignedAndStored() throws Exception {
		UISubMain home = readyHome();
		Activity sign = signed(consume(home, "12.34"));
		assertTrue(AppRun.texts(sign.getWindow().getDecorView()).contains("12.34"));
		// the same card by its chip
		System.setProperty("jtf.card.mode", "ic");
		System.setProperty("jtf.card.seq", "3");
		sign = signed(consume(home, "7.00"));
		assertTrue(AppRun.texts(sign.getWindow().getDecorView()).contains("7.00"));
		Store store = AppRun.server.getStore();
		Store.Order chip = store.merchantByUser("13800000000").orders.get(1);
		assertEquals(700, chip.amount);
		assertEquals("TRADED", chip.status);
		assertEquals(1000000 - 1234 - 700, store.card("6222020200112233445").balance);
	}

	@Test
	public void wrongPinIsDeclinedWithTheHostsReason() throws Exception {
		System.setProperty("jtf.card.pin", "111111");
		Activity trade = consume(readyHome(), "5");
		String reason = AppContext.transErrorMessages.get("55");
		AppRun.waitFor("the decline", () -> reason.equals(((TextView) trade.findViewById(R.id.fail_reason)).getText().toString()));
		assertTrue(AppRun.server.getStore().merchantByUser("13800000000").orders.isEmpty());
	}

	@Test
	public void balanceQueryShowsTheCardsBalance() throws Exception {
		UISubMain home = readyHome();
		home.handleMenuAction("A06", "");
		Activity hub = AppRun.waitForNext(home);
		ListView menu = (ListView) hub.findViewById(R.id.ishua_func_list);
		menu.performItemClick(menu.getChildAt(2), 2, 2);
		Activity query = AppRun.reach(AppRun.next(hub), QPBalanceQuery.class);
		AppRun.waitFor("the balance", () -> query.findViewById(R.id.balance) != null);
		assertEquals("￥10000.00", ((TextView) query.findViewById(R.id.balance)).getText().toString());
	}

	@Test
	public void voidRefundsTheCard() throws Exception {
		UISubMain home = readyHome();
		signed(consume(home, "12.34"));
		Activity undo = AppRun.reach(repeal(home), QPUndoTrading.class);
		AppRun.waitFor("the void", () -> undo.findViewById(R.id.swipe_continue).isShown());
		assertEquals(undo.getString(R.string.repeal_succecss), ((TextView) undo.findViewById(R.id.title)).getText().toString());
		Store.Order order = AppRun.server.getStore().merchantByUser("13800000000").orders.get(0);
		assertEquals("REPEAL", order.status);
		assertEquals(1000000, AppRun.server.getStore().card(order.pan).balance);
	}

	@Test
	public void repaymentToANewCreditCard() throws Exception {
		UISubMain home = readyHome();
		home.handleMenuAction("A02", "");
		Activity cards = AppRun.waitForNext(home);
		cards.findViewById(R.id.addcard_rl).performClick();
		Activity add = AppRun.next(cards);
		System.setProperty("jtf.card.track2", "6225880112233445=30122201234500000000");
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
		AppRun.type(amount, R.id.ccpb_input_amount, "12.50");
		amount.findViewById(R.id.ccpb_input_ok).performClick();
		Activity trade = AppRun.reach(AppRun.waitForNext(amount), QPCCPBTrading.class);
		TextView result = (TextView) trade.findViewById(R.id.transaction_result);
		AppRun.waitFor("the result", () -> result.isShown());
		assertEquals(trade.getString(R.string.ccpb_pay_result_ok), result.getText().toString());
		Store.Order order = AppRun.server.getStore().merchantByUser("13800000000").orders.get(0);
		assertEquals("REPAY", order.kind);
		assertEquals("6225880112233445", order.target);
		assertEquals(1250, order.amount);
	}

	@Test
	public void rechargePaysThePhoneBill() throws Exception {
		UISubMain home = readyHome();
		home.handleMenuAction("A03", "");
		Activity screen = AppRun.waitForNext(home);
		AppRun.type(screen, R.id.phoneno_input_et, "13912345678");
		((Spinner) screen.findViewById(R.id.cz_amount)).setSelection(1);
		screen.findViewById(R.id.next_bt).performClick();
		Activity trade = AppRun.reach(AppRun.waitForNext(screen), QPMRTrading.class);
		TextView result = (TextView) trade.findViewById(R.id.sjcz_result_001);
		AppRun.waitFor("the result", () -> result.isShown());
		assertEquals(trade.getString(R.string.sjcz_pay_result_ok), result.getText().toString());
		Store.Order order = AppRun.server.getStore().merchantByUser("13800000000").orders.get(0);
		assertEquals("RECHARGE", order.kind);
		assertEquals("SUCCESS", order.status);
		assertEquals(5000, order.amount);
	}

	@Test
	public void anUnsignedSaleIsSignedAgainFromTheOrders() throws Exception {
		UISubMain home = readyHome();
		// the first sale is left without signing, the second is signed
		Activity sign = AppRun.waitForNext(consume(home, "3.00"));
		sign.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.waitForNext(sign);
		signed(consume(home, "12.34"));
		home.handleMenuAction("A05", "");
		Activity orders = AppRun.waitForNext(home);
		ListView list = (ListView) orders.findViewById(R.id.order_list);
		AppRun.waitFor("the orders", () -> list.getAdapter().getCount() == 2);
		list.getAdapter().getView(1, null, list).findViewById(R.id.signAgain).performClick();
		Activity resign = AppRun.next(orders);
		assertTrue(resign instanceof QPSign);
		assertEquals("3.00", ((TextView) resign.findViewById(R.id.amount)).getText().toString());
		signed(resign);
		assertTrue(AppRun.server.getStore().merchantByUser("13800000000").orders.get(0).signPic != null);
	}

	@Test
	public void icKeysAndParametersLoadIntoTheConnectedReader() throws Exception {
		UISubMain home = readyHome();
		home.handleMenuAction("A06", "");
		Activity hub = AppRun.waitForNext(home);
		ListView menu = (ListView) hub.findViewById(R.id.ishua_func_list);
		menu.performItemClick(menu.getChildAt(3), 3, 3);
		Activity keys = AppRun.next(hub);
		assertTrue(keys instanceof QPKeyTestQpos);
		// the reader is connected: no search opens over the screen
		assertNull(Shadows.shadowOf(keys).peekNextStartedActivity());
		keys.findViewById(R.id.add_pk_btn).performClick();
		AppRun.waitForToast("IC_PK_FINISH_SUCCESS");
		keys.findViewById(R.id.add_aid_btn).performClick();
		AppRun.waitForToast("IC_PARAMS_FINISH_SUCCESS");
	}

	/** Logs in as the merchant whose bound reader is an A19; the home screen. */
	private static UISubMain home() throws Exception {
		AppRun.server().getStore().merchantByUser("13800000000").deviceTypes = "A19";
		Activity main = AppRun.login("13800000000", "123456");
		return (UISubMain) ((TabActivity) main).getLocalActivityManager().getCurrentActivity();
	}

	/**
	 * Taps search: Android's discovery (Robolectric's adapter, switched on) finds the reader in range,
	 * as the host reports it; the list of the search screen.
	 */
	private static ListView discover(Activity search) throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Shadows.shadowOf(adapter).setEnabled(true);
		search.findViewById(R.id.choose_blue_start).performClick();
		AppRun.waitFor("the discovery", () -> adapter.isDiscovering());
		BluetoothDevice reader = adapter.getRemoteDevice("00:11:22:33:44:55");
		Shadows.shadowOf(reader).setName("MPOS-0001");
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, reader));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		ListView list = (ListView) search.findViewById(R.id.choose_blue_listview);
		AppRun.waitFor("the reader listed", () -> list.getAdapter().getCount() == 1);
		return list;
	}

	/** From the app's start: the consume tap finds the reader, which initializes; the home screen. */
	private static UISubMain readyHome() throws Exception {
		UISubMain home = home();
		home.handleMenuAction("A01", "");
		Activity search = AppRun.next(home);
		discover(search).performItemClick(null, 0, 0);
		Activity init = AppRun.waitForNext(search);
		AppRun.waitFor("initialization", () -> init.isFinishing());
		assertTrue(AppRun.texts(init.getWindow().getDecorView()).contains(init.getString(R.string.init_success)));
		return home;
	}

	/** Taps consume, enters the amount, and follows the card reading to the trade screen. */
	private static Activity consume(UISubMain home, String amount) throws Exception {
		home.handleMenuAction("A01", "");
		Activity consume = AppRun.waitForNext(home);
		AppRun.type(consume, R.id.consume_input_edit, amount);
		consume.findViewById(R.id.ok).performClick();
		return AppRun.reach(AppRun.waitForNext(consume), QPTrading.class);
	}

	/** Signs on the pad of the sign screen the trade opens (or the one given) and waits for the upload. */
	private static Activity signed(Activity screen) throws Exception {
		Activity sign = screen instanceof QPSign ? screen : AppRun.waitForNext(screen);
		assertTrue(sign instanceof QPSign);
		AppRun.draw(sign);
		sign.findViewById(R.id.sign_sure).performClick();
		AppRun.waitForDialog(sign.getString(R.string.sign_success));
		return sign;
	}

	/** Opens today's orders and taps void on the newest, then confirms; the swipe screen. */
	private static Activity repeal(UISubMain home) throws Exception {
		home.handleMenuAction("A05", "");
		Activity orders = AppRun.waitForNext(home);
		assertTrue(orders instanceof OrderScreen);
		ListView list = (ListView) orders.findViewById(R.id.order_list);
		AppRun.waitFor("the orders", () -> list.getAdapter().getCount() == 1);
		list.getAdapter().getView(0, null, list).findViewById(R.id.delete).performClick();
		Activity check = AppRun.next(orders);
		check.findViewById(R.id.repeal_ok).performClick();
		return AppRun.next(check);
	}

	/** Hands the result of the finished screen to the screen that asked for it. */
	private static void answer(Activity caller, Activity callee) {
		Shadows.shadowOf(caller).receiveResult(callee.getIntent(), Shadows.shadowOf(callee).getResultCode(),
				Shadows.shadowOf(callee).getResultIntent());
	}
}
