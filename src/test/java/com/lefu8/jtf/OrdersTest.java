package com.lefu8.jtf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsafen.standin.Store;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.ui.UISubMain;
import com.jalsafen.zyt.ui.UITransDetail;
import com.jalsafen.zyt.ui.UITransOrders;
import com.jalsafen.zyt.ui.UITransSum;
import com.jalsafen.zyt.ui.common.GetSignPic;
import com.jalsafen.zyt.ui.common.OrderScreen;
import com.jalsafen.zyt.ui.landi.LDSign;
import com.jalsafen.zyt.ui.landi.LDSwipAndPIN;
import com.jalsafen.zyt.ui.landi.LDUndoTrading;
import com.jalsafen.zyt.util.constant.ErrorCategory;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Today's orders, void, batch settlement, signing an order again, transaction records and statistics with the Landi reader, from the app's start. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrdersTest extends AppTest {

	@Test
	public void todaysOrdersShowTheOrdersAndLimits() throws Exception {
		UISubMain home = AppRun.readyHome();
		signed(AppRun.consume(home, "12.34"));
		Activity orders = ReaderJobs.orders(home, 1);
		Store.Merchant m = AppRun.server.getStore().merchantByUser("13800000000");
		assertTrue(AppRun.texts(orders.getWindow().getDecorView()).containsAll(java.util.Arrays.asList(
				orders.getString(R.string.deal_today, "1", "12.34"),
				orders.getString(R.string.left_day_month, yuan(m.dayLimit - 1234), yuan(m.monthLimit - 1234)),
				"¥12.34", orders.getString(R.string.order_type_map_init), "622202******3445")));
	}

	@Test
	public void loadingMoreOfNoOrdersSaysThereAreNoMore() throws Exception {
		OrderScreen orders = (OrderScreen) ReaderJobs.orders(AppRun.readyHome(), 0);
		// the merchant pulls the empty list up for more
		orders.onFooterRefresh(null);
		AppRun.waitForToast(orders.getString(R.string.no_more_orders));
	}

	@Test
	public void voidFromTheOrderListRefundsTheCard() throws Exception {
		UISubMain home = AppRun.readyHome();
		signed(AppRun.consume(home, "12.34"));
		Activity check = ReaderJobs.repealCheck(ReaderJobs.orders(home, 1));
		assertTrue(AppRun.texts(check.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("¥12.34", "622202******3445")));
		check.findViewById(R.id.repeal_ok).performClick();
		// the swipe screen shows the amount to void as consume does
		Activity swipe = AppRun.start(Shadows.shadowOf(check).getNextStartedActivity());
		assertTrue(swipe instanceof LDSwipAndPIN);
		assertEquals("12.34", ((TextView) swipe.findViewById(R.id.amount_value)).getText().toString());
		ReaderJobs.refunded(AppRun.reach(swipe, LDUndoTrading.class));
		// the list shows it voided, with nothing more to void
		Activity orders = ReaderJobs.orders(home, 1);
		ListView list = (ListView) orders.findViewById(R.id.order_list);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(orders.getString(R.string.repealed), ((TextView) row.findViewById(R.id.order_status)).getText().toString());
		assertFalse(row.findViewById(R.id.delete).isShown());
	}

	@Test
	public void voidRefusesAnotherCardAndAWrongPin() throws Exception {
		UISubMain home = AppRun.readyHome();
		signed(AppRun.consume(home, "12.34"));
		// another card than the order's: the swipe screen refuses it and goes back to the orders
		System.setProperty("jtf.card.track2", "6217000010001234567=30122201234500000000");
		Activity back = AppRun.reach(ReaderJobs.repeal(home), OrderScreen.class);
		assertTrue(ShadowToast.showedToast(back.getString(R.string.plz_swipe_err)));
		// the order's card with a wrong PIN: the host declines with its reason
		System.clearProperty("jtf.card.track2");
		System.setProperty("jtf.card.pin", "111111");
		ReaderJobs.failed(AppRun.reach(ReaderJobs.repeal(home), LDUndoTrading.class), AppContext.transErrorMessages.get("55"));
		assertEquals("TRADED", AppRun.server.getStore().merchantByUser("13800000000").orders.get(0).status);
	}

	@Test
	public void settlementClosesTheBatchAndStartsTheNext() throws Exception {
		UISubMain home = AppRun.readyHome();
		signed(AppRun.consume(home, "1.50"));
		signed(AppRun.consume(home, "2.25"));
		Activity payment = ReaderJobs.payment(ReaderJobs.orders(home, 2));
		assertTrue(AppRun.texts(payment.getWindow().getDecorView()).contains(payment.getString(R.string.payment_summary, "2", "3.75")));
		Activity paying = ReaderJobs.pay(payment);
		assertEquals(paying.getString(R.string.payed_success), ((TextView) paying.findViewById(R.id.count_down)).getText().toString());
		Store.Merchant m = AppRun.server.getStore().merchantByUser("13800000000");
		assertEquals("SETTLED", m.orders.get(0).status);
		assertEquals("SETTLED", m.orders.get(1).status);
		assertEquals(2, m.batch);
		// the reader holds the new batch, its trace restarted
		String[] userData = new String[1];
		AppContext.deviceController.a(0, new com.landicorp.b.a.e.bh() {
			public void a(String data) {
				userData[0] = data;
			}

			public void a(int code, String message) {
			}
		}, 6000);
		AppRun.waitFor("the reader's batch", () -> userData[0] != null);
		assertEquals("000002000001", userData[0]);
	}

	@Test
	public void settlementOfAStaleListIsRefused() throws Exception {
		UISubMain home = AppRun.readyHome();
		signed(AppRun.consume(home, "1.50"));
		Activity payment = ReaderJobs.payment(ReaderJobs.orders(home, 1));
		// another sale before the merchant confirms the list he saw
		signed(AppRun.consume(home, "2.25"));
		Activity paying = ReaderJobs.pay(payment);
		assertEquals(AppContext.errorMessages.fromResponse("95", ErrorCategory.TRANS),
				((TextView) paying.findViewById(R.id.count_down)).getText().toString());
		Store.Merchant m = AppRun.server.getStore().merchantByUser("13800000000");
		assertEquals("TRADED", m.orders.get(0).status);
		assertEquals(1, m.batch);
	}

	@Test
	public void ordersAreSignedAgainOrTheirSignatureResent() throws Exception {
		UISubMain home = AppRun.readyHome();
		// the first upload finds no server: the signature stays on the phone
		Activity sign = AppRun.waitForNext(AppRun.consume(home, "12.34"));
		AppRun.draw(sign);
		String server = System.getProperty("jtf.server");
		System.setProperty("jtf.server", "127.0.0.1:1");
		sign.findViewById(R.id.sign_sure).performClick();
		AppRun.waitForDialog(sign.getString(R.string.sign_failed, sign.getString(R.string.error_net)));
		System.setProperty("jtf.server", server);
		// the second sale is left without signing
		Activity orders = ReaderJobs.leftUnsigned(AppRun.waitForNext(AppRun.consume(home, "3.00")));
		ListView list = ReaderJobs.listed(orders, 2);
		Store.Merchant m = AppRun.server.getStore().merchantByUser("13800000000");

		// an order without a signature has none to show: back to the orders
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		AppRun.reach(AppRun.next(orders), OrderScreen.class);
		AppRun.waitForToast(orders.getString(R.string.getsign_error));

		// the stored signature is resent, showing its order's amount
		list.getAdapter().getView(1, null, list).findViewById(R.id.signAgain).performClick();
		Activity resend = AppRun.next(orders);
		assertEquals(0, resend.getIntent().getIntExtra("signFlag", -1));
		assertEquals("12.34", ((TextView) resend.findViewById(R.id.amount)).getText().toString());
		AppRun.waitForDialog(resend.getString(R.string.sign_success));
		assertTrue(m.orders.get(0).signPic != null);

		// the unsigned order is signed on the pad
		list.getAdapter().getView(0, null, list).findViewById(R.id.signAgain).performClick();
		Activity resign = AppRun.next(orders);
		assertEquals(1, resign.getIntent().getIntExtra("signFlag", -1));
		assertEquals("3.00", ((TextView) resign.findViewById(R.id.amount)).getText().toString());
		signed(resign);
		assertTrue(m.orders.get(1).signPic != null);

		// and its signature shows
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Activity pic = AppRun.next(orders);
		assertTrue(pic instanceof GetSignPic);
		AppRun.waitFor("the signature", () -> pic.findViewById(R.id.signpic).isEnabled());
	}

	@Test
	public void transactionRecordsShowTheSaleAndOpenItsDetail() throws Exception {
		UISubMain home = AppRun.readyHome();
		signed(AppRun.consume(home, "12.34"));
		Activity records = transactions(R.id.sub_serch_1_orderlist);
		assertTrue(records instanceof UITransOrders);
		ListView list = (ListView) records.findViewById(R.id.trans_order_list_listview);
		AppRun.waitFor("the records", () -> AppRun.texts(list).contains("¥ 12.34"));
		assertTrue(AppRun.texts(list).containsAll(java.util.Arrays.asList("成功", "电子小票")));
		// the row (after the list's header) opens the order's detail
		list.performItemClick(null, 1, 1);
		Activity detail = AppRun.next(records);
		assertTrue(detail instanceof UITransDetail);
		TextView status = (TextView) detail.findViewById(R.id.td_status_001);
		AppRun.waitFor("the detail", () -> status.getText().length() > 0);
		assertEquals("成功", status.getText().toString());
		assertTrue(AppRun.texts(detail.getWindow().getDecorView()).containsAll(java.util.Arrays.asList(
				"12.34元", "消费", "10000001", "622202******3445", "中国工商银行", "借记卡")));
		// signed on the phone: no paper receipt to upload
		assertFalse(detail.findViewById(R.id.td_upload_btn_001).isShown());
	}

	@Test
	public void statisticsSumTheDaysSales() throws Exception {
		UISubMain home = AppRun.readyHome();
		signed(AppRun.consume(home, "1.50"));
		signed(AppRun.consume(home, "2.25"));
		Activity sum = transactions(R.id.sub_serch_1_tj);
		assertTrue(sum instanceof UITransSum);
		ListView list = (ListView) sum.findViewById(R.id.trans_sum_list);
		AppRun.waitFor("the statistics", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		AppRun.waitFor("the row", () -> AppRun.texts(list).contains(sum.getString(R.string.tsm_sum_num, "2")));
		assertTrue(AppRun.texts(list).containsAll(java.util.Arrays.asList("乐享便利店",
				new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()), sum.getString(R.string.tsm_sum_amount, "3.75"))));
	}

	/** Opens the main screen's Transactions tab and taps the row of the id. */
	private static Activity transactions(int id) throws Exception {
		TabActivity main = (TabActivity) UINavi.tabHost.getContext();
		main.findViewById(R.id.main_chognzhi).performClick();
		Activity search = main.getLocalActivityManager().getCurrentActivity();
		search.findViewById(id).performClick();
		return AppRun.next(search);
	}

	/** Signs on the pad of the Landi sign screen (the one given or the one the trade opens) and waits for the upload. */
	private static Activity signed(Activity screen) throws Exception {
		return ReaderJobs.signed(screen, LDSign.class);
	}

	private static String yuan(long fen) {
		return String.format("%d.%02d", fen / 100, fen % 100);
	}
}
