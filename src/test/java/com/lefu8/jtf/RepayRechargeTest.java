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
import com.jalsafen.utils.iso8583.util.HexUtil;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.ui.UISubMain;
import com.jalsafen.zyt.ui.common.CCPBInputAmount;
import com.jalsafen.zyt.ui.common.CCPBMain;
import com.jalsafen.zyt.ui.common.CCRHistory;
import com.jalsafen.zyt.ui.common.IshuaFunc;
import com.jalsafen.zyt.ui.common.MRHistory;
import com.jalsafen.zyt.ui.landi.KeyTestLandi;
import com.jalsafen.zyt.ui.landi.LDCCPBTrading;
import com.jalsafen.zyt.ui.landi.LDMRTrading;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Credit-card repayment, mobile recharge and the reader test (IC keys, parameters, firmware) with the Landi reader, from the app's start. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RepayRechargeTest extends AppTest {

	@Test
	public void repaymentToANewCardThenItsListHistoryCheckAndDelete() throws Exception {
		// paid with the debit card of the default test card, by its chip
		Activity amount = ReaderJobs.swipedCard(AppRun.readyHome(), true);
		// The amount screen names the card's bank only after the card was read, so this also
		// checks that the reading finished.
		assertTrue(AppRun.texts(amount.getWindow().getDecorView()).contains("招商银行"));
		Activity trade = repay(amount, "12.50");
		ReaderJobs.repaid(trade);
		Store store = AppRun.server.getStore();
		assertEquals("6222020200112233445", store.merchantByUser("13800000000").orders.get(0).pan);
		// Balances are in fen: 12.50 yuan is 1250, taken from the paying debit card's 1000000 and
		// added to the credit card's 5000000.
		assertEquals(1000000 - 1250, store.card("6222020200112233445").balance);
		assertEquals(5000000 + 1250, store.card(ReaderJobs.CREDIT_CARD).balance);

		// the repaid card is bound: listed with its history
		trade.findViewById(R.id.result_back).performClick();
		// Going back from the result leads to the bound-card list, which is the screen the trade
		// opens.
		Activity cards = AppRun.next(trade);
		ViewGroup rows = (ViewGroup) cards.findViewById(R.id.ccpoperate_ll);
		// The rows fill only after a server round trip, so the test waits for exactly one row
		// instead of reading them at once.
		AppRun.waitFor("the bound card", () -> rows.getChildCount() == 1);
		assertTrue(AppRun.texts(rows).contains("622588******3445"));
		rows.getChildAt(0).findViewById(R.id.ccphistory_rl).performClick();
		Activity history = AppRun.next(cards);
		assertTrue(history instanceof CCRHistory);
		ListView records = (ListView) history.findViewById(R.id.ccp_record_lv);
		// The adapter is set only once the history has loaded, so the wait checks it for null
		// before it counts the rows.
		AppRun.waitFor("the repayment listed", () -> records.getAdapter() != null && records.getAdapter().getCount() == 1);
		List<String> shown = AppRun.texts(records);
		assertTrue(shown.contains("12.50"));
		assertTrue(shown.contains(history.getString(R.string.ccpb_pay_result_ok)));

		// the card's own repay button checks it and opens the amount screen
		rows.getChildAt(0).findViewById(R.id.ccp_record_rl).performClick();
		// rows still belongs to the cards screen, so each tap here starts from the list, and
		// waitForNext waits for the screen that cards opens.
		assertTrue(AppRun.waitForNext(cards) instanceof CCPBInputAmount);
		// delete, once confirmed
		rows.getChildAt(0).findViewById(R.id.deletecard_rl).performClick();
		// Deleting needs the confirm dialog. The positive button of the latest AlertDialog sends
		// the delete, and the row goes only once the server answers.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.waitFor("the card deleted", () -> rows.getChildCount() == 0);
		assertTrue(store.merchantByUser("13800000000").boundCards.isEmpty());
	}

	@Test
	public void continueRepaysTheSameCreditCardAgain() throws Exception {
		// The first repayment must reach its result before swipe_continue is tapped. That button
		// returns to an amount screen for the same credit card, so no card is read or typed the
		// second time.
		Activity trade = repay(ReaderJobs.swipedCard(AppRun.readyHome(), true), "12.50");
		AppRun.waitFor("the result", () -> trade.findViewById(R.id.transaction_result).isShown());
		trade.findViewById(R.id.swipe_continue).performClick();
		Activity again = repay(AppRun.next(trade), "3.00");
		TextView result = (TextView) again.findViewById(R.id.transaction_result);
		AppRun.waitFor("the result", () -> result.isShown());
		assertEquals(again.getString(R.string.ccpb_pay_result_ok), result.getText().toString());
		// The second order sits at index 1. Its target is the credit card and its amount is 300
		// fen, for 3.00 yuan.
		Store.Order order = AppRun.server.getStore().merchantByUser("13800000000").orders.get(1);
		assertEquals(ReaderJobs.CREDIT_CARD, order.target);
		assertEquals(300, order.amount);
	}

	@Test
	public void refusedRepaymentsShowTheScreensMessages() throws Exception {
		Activity add = ReaderJobs.addCard(AppRun.readyHome());
		// a card the host does not know: its reason
		AppRun.type(add, R.id.ccpb_add_card_no, "6200000000000000");
		add.findViewById(R.id.ccpb_add_ok).performClick();
		AppRun.waitForToast("暂不支持该银行卡");
		AppRun.type(add, R.id.ccpb_add_card_no, ReaderJobs.CREDIT_CARD);
		Activity amount = ReaderJobs.amountScreen(add);

		// a zero amount shakes the field and goes no further
		AppRun.type(amount, R.id.ccpb_input_amount, "0");
		amount.findViewById(R.id.ccpb_input_ok).performClick();
		// The shake leaves an animation on the field. A null from peekNextStartedActivity shows
		// that no screen was opened, and it takes no started intent away.
		assertNotNull(amount.findViewById(R.id.ccpb_input_amount).getAnimation());
		assertNull(Shadows.shadowOf(amount).peekNextStartedActivity());

		// more than the paying card holds: the host declines
		Activity trade = repay(amount, "20000");
		TextView result = (TextView) trade.findViewById(R.id.transaction_result);
		// The expected text is the failed template filled with the app's message for host response
		// code 51. The whole string is compared, because the result is set asynchronously.
		String text = trade.getString(R.string.ccpb_pay_result_failed, AppContext.transErrorMessages.get("51"));
		AppRun.waitFor("the decline", () -> text.equals(result.getText().toString()));
		// A declined repayment stores no order at all.
		assertTrue(AppRun.server.getStore().merchantByUser("13800000000").orders.isEmpty());
	}

	@Test
	public void aBoundCardListThatFailedToLoadIsAskedAgainOnReturn() throws Exception {
		UISubMain home = AppRun.readyHome();
		// The merchant gets a bound card before the server stops, so the list's first load fails
		// with get_card_error even though there is a card to show.
		AppRun.merchant().boundCards.add(ReaderJobs.CREDIT_CARD);
		AppRun.server.stop();
		home.handleMenuAction("A02", "");
		AppRun.waitFor("the card list", () -> Shadows.shadowOf(home).peekNextStartedActivity() != null);
		// Menu action A02 starts the card list from home. It is built by hand from the captured
		// intent with setup(), so the test holds the controller it needs for pause and resume.
		ActivityController<CCPBMain> screen = Robolectric.buildActivity(CCPBMain.class, Shadows.shadowOf(home).getNextStartedActivity()).setup();
		AppRun.waitForToast(screen.get().getString(R.string.get_card_error));
		// Port 0 lets the server take a free port, so its address may change. jtf.server is
		// updated before resume so the reload reaches the new address.
		AppRun.server.start(0);
		System.setProperty("jtf.server", AppRun.server.getAddress());
		// Pause then resume makes the screen ask for the list again. One row proves the reload
		// happened on return.
		screen.pause().resume();
		ViewGroup rows = (ViewGroup) screen.get().findViewById(R.id.ccpoperate_ll);
		AppRun.waitFor("the bound card", () -> rows.getChildCount() == 1);
	}

	@Test
	public void rechargeThenTheRechargeHistory() throws Exception {
		// The recharge is paid with the default test card, so the order's pan is that card and its
		// target is the typed phone number.
		Activity trade = recharge(ReaderJobs.rechargeScreen(AppRun.readyHome(), "13912345678"));
		ReaderJobs.recharged(trade);
		Store.Order order = AppRun.server.getStore().merchantByUser("13800000000").orders.get(0);
		assertEquals("13912345678", order.target);
		assertEquals("6222020200112233445", order.pan);

		trade.findViewById(R.id.swipe_continue).performClick();
		Activity again = AppRun.next(trade);
		// The header's right text on the next recharge screen opens the recharge history.
		again.findViewById(R.id.main_head_right_text).performClick();
		Activity history = AppRun.next(again);
		assertTrue(history instanceof MRHistory);
		ListView list = (ListView) history.findViewById(R.id.mr_history_list);
		AppRun.waitFor("the recharge listed", () -> list.getAdapter().getCount() == 1);
		List<String> shown = AppRun.texts(list);
		assertTrue(shown.contains("13912345678"));
		assertTrue(shown.contains("50.00元"));
		assertTrue(shown.contains(history.getString(R.string.recharge_status_02)));
	}

	@Test
	public void refusedRechargesShowTheScreensMessages() throws Exception {
		UISubMain home = AppRun.readyHome();
		// a number too short for a mobile phone
		Activity screen = ReaderJobs.rechargeScreen(home, "1391234");
		screen.findViewById(R.id.next_bt).performClick();
		AppRun.waitForToast(screen.getString(R.string.wrong_number));
		assertNull(Shadows.shadowOf(screen).peekNextStartedActivity());

		// a wrong PIN: the host declines and the recharge history shows it failed
		System.setProperty("jtf.card.pin", "111111");
		// The same screen is reused with a full number. With jtf.card.pin set to a PIN that isn't
		// the card's, the host answers 55 and the result shows the failed text with that message.
		AppRun.type(screen, R.id.phoneno_input_et, "13912345678");
		Activity trade = recharge(screen);
		TextView result = (TextView) trade.findViewById(R.id.sjcz_result_001);
		String text = trade.getString(R.string.cz_result_failed, AppContext.transErrorMessages.get("55"));
		AppRun.waitFor("the decline", () -> text.equals(result.getText().toString()));
		// The history opened from the recharge screen lists the declined top-up with
		// recharge_status_03.
		screen.findViewById(R.id.main_head_right_text).performClick();
		ListView list = (ListView) AppRun.next(screen).findViewById(R.id.mr_history_list);
		AppRun.waitFor("the recharge listed", () -> list.getAdapter().getCount() == 1);
		assertTrue(AppRun.texts(list).contains(screen.getString(R.string.recharge_status_03)));
	}

	@Test
	public void icKeysAndParametersOfTheHostAndTheFirmwareLoadIntoTheReader() throws Exception {
		Activity hub = ReaderJobs.functions(AppRun.readyHome());
		assertTrue(hub instanceof IshuaFunc);
		ListView menu = (ListView) hub.findViewById(R.id.ishua_func_list);
		// The label of menu entry 3 is checked before the tap, so a reordered menu fails here
		// instead of opening another screen.
		assertEquals(hub.getString(R.string.ishua_key_test), AppRun.texts(menu).get(3));
		ReaderJobs.tap(hub, 3);
		Activity keys = AppRun.next(hub);
		assertTrue(keys instanceof KeyTestLandi);

		ReaderJobs.icKeysLoaded(keys);
		// the reader holds the three keys of ic_keys.txt and the three AIDs of ic_params.txt
		Object reader = ReaderJobs.field(AppContext.deviceController, "reader");
		assertEquals(List.of("9F0605A0000003339F220108", "9F0605A0000003339F220109", "9F0605A0000003339F22010B"),
				heads(ReaderJobs.field(reader, "capks"), 24));
		assertEquals(List.of("9F0608A000000333010101", "9F0608A000000333010102", "9F0608A000000333010103"),
				heads(ReaderJobs.field(reader, "aids"), 22));

		ReaderJobs.firmwareUpdated(keys);
	}

	/** Enters the amount and follows the card reading to the repayment screen. */
	private static Activity repay(Activity amount, String yuan) throws Exception {
		// The Landi repayment screen is the class to reach; TyTest passes TYCCPBTrading to the
		// same reach call for its reader.
		return AppRun.reach(ReaderJobs.repay(amount, yuan), LDCCPBTrading.class);
	}

	/** Taps next with the typed number and 50 yuan, and follows the card reading to the recharge screen. */
	private static Activity recharge(Activity screen) throws Exception {
		// Same as repay, with the Landi recharge screen LDMRTrading as the target class.
		return AppRun.reach(ReaderJobs.recharge(screen), LDMRTrading.class);
	}

	/** The first characters of each loaded entry, as hex. */
	private static List<String> heads(Object entries, int length) {
		List<String> out = new ArrayList<String>();
		for (Object entry : (List<?>) entries) {
			// Each entry is cast to byte[] and hex-encoded at two characters a byte. substring
			// throws if an entry is shorter than length/2 bytes, for example fewer than 12 bytes
			// for a length of 24.
			out.add(HexUtil.bytesToHex((byte[]) entry).substring(0, length));
		}
		return out;
	}
}
