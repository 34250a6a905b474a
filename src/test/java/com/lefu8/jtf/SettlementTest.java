package com.lefu8.jtf;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsafen.standin.Store;
import com.jalsafen.zyt.ui.PayOrder;
import com.jalsafen.zyt.ui.UIPayment;
import com.jalsafen.zyt.ui.UISettleCard;
import com.jalsafen.zyt.ui.UISubMain;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Settlement accounts and bills (started by their intents: no screen opens them) and the remittance records of the home menu. */
public class SettlementTest extends AppTest {

	/** A batch the merchant settled before: its purchases of the amounts (fen). */
	private static void settledBatch(int batch, long... amounts) {
		Store store = AppRun.server.getStore();
		for (long amount : amounts) {
			// Each amount becomes its own PURCHASE order on the merchant's debit card. All of them
			// share the batch number, so several amounts make one batch; each is marked SETTLED
			// and settled at its own order time.
			Store.Order o = store.order(store.merchantByUser("13800000000"), "PURCHASE", "6222020200112233445", amount);
			o.batch = batch;
			o.status = "SETTLED";
			o.settled = o.time;
		}
	}

	private static Activity open(Class<? extends Activity> screen) throws Exception {
		return AppRun.start(new Intent(RuntimeEnvironment.getApplication(), screen));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void settlementAccountsShowTheMerchantsCard() throws Exception {
		AppRun.login("13800000000", "123456");
		Activity accounts = open(UISettleCard.class);
		ListView list = (ListView) accounts.findViewById(R.id.settle_card_list_listview);
		AppRun.waitFor("the accounts", () -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("622202******7665", text(row, R.id.stc_card_no_001));
		assertEquals("中国工商银行", text(row, R.id.stc_bank_001));
	}

	@Test
	public void settlementBillsShowEachSettledBatchLessItsFee() throws Exception {
		AppRun.login("13800000000", "123456");
		settledBatch(1, 10000, 2345);
		settledBatch(2, 50000);
		Activity bills = open(UIPayment.class);
		ListView list = (ListView) bills.findViewById(R.id.sub_pay_list_listview);
		// The adapter's count includes header and footer views, so two bills means 2 plus those.
		AppRun.waitFor("the bills", () -> list.getAdapter().getCount() == 2 + list.getHeaderViewsCount() + list.getFooterViewsCount());
		// newest first; fee 0.6 %: 60 + 14 fen on 123.45 yuan
		View row = list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list);
		assertEquals("结算金额：123.45元", text(row, R.id.settle_amount_001));
		assertEquals("手续费：0.74元", text(row, R.id.settle_fee_001));
		assertEquals("122.71元", text(row, R.id.pay_amount_001));
	}

	@Test
	public void remittanceRecordsFromTheHomeMenuShowThePayoutsToTheCard() throws Exception {
		Activity main = AppRun.login("13800000000", "123456");
		settledBatch(1, 10000);
		// Login returns the tab activity, and the home screen is the tab's current embedded
		// activity, taken from its LocalActivityManager.
		UISubMain home = (UISubMain) ((TabActivity) main).getLocalActivityManager().getCurrentActivity();
		home.handleMenuAction("A10", "");
		Activity records = AppRun.next(home);
		assertEquals(PayOrder.class, records.getClass());
		ListView list = (ListView) records.findViewById(R.id.pay_order_list);
		AppRun.waitFor("the records", () -> list.getAdapter().getCount() == 1 + list.getHeaderViewsCount() + list.getFooterViewsCount());
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		// The single 10000-fen batch pays out 10000 - 60 fen fee = 9940 fen, shown as 99.40.
		assertEquals("99.40", text(row, R.id.payorder_amount));
		assertEquals("到账", text(row, R.id.payorder_state));
		assertEquals("622202*********7665", text(row, R.id.payorder_cardnum));
	}
}
