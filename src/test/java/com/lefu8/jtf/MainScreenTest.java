/*
 * Checks the main tab screen after login: the home tab's banners and web menu, the other tabs, the
 * bind dialog for a merchant without a reader, and back with a reader connected. It also covers
 * the Me tab's data and rows, the fee change, T+0 withdrawal with its history and detail timeline,
 * and the services the main screen starts. tab() switches tabs, menu() calls the home page's
 * JavaScript bridge as the page would, and nextService() reads Robolectric's queue of started
 * services past those it skips. Data loads asynchronously from the test server, so views are read
 * after AppRun.waitFor.
 */
package com.lefu8.jtf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsafen.standin.Store;
import com.jalsafen.utils.model.ConfigItem;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.service.DevStatcSrvc;
import com.jalsafen.zyt.service.GongGaoService;
import com.jalsafen.zyt.service.XMPPRegistService;
import com.jalsafen.zyt.ui.UIChangeTransFree;
import com.jalsafen.zyt.ui.UISubMain;
import com.jalsafen.zyt.ui.UISubMerchant;
import com.jalsafen.zyt.ui.UISubSearch;
import com.jalsafen.zyt.ui.UIWebShow;
import com.jalsafen.zyt.ui.common.IshuaFunc;
import com.jalsafen.zyt.ui.landi.BtSearchLandi;
import com.jalsafen.zyt.ui.me11.ME11Knows;
import com.jalsafen.zyt.util.HomeWebBridge;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.widget.ImageCycleView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The main screen: its tabs, the home banners and menu, the "Me" tab, fee change, T+0 withdrawal, its services. */
public class MainScreenTest extends AppTest {

	/**
	 * Clicks the tab button and returns the activity the tab host now shows.
	 */
	private static Activity tab(Activity main, int id) {
		main.findViewById(id).performClick();
		return ((TabActivity) main).getLocalActivityManager().getCurrentActivity();
	}

	private static Store.Merchant merchant() {
		return AppRun.server.getStore().merchantByUser("13800000000");
	}

	/** The next service the app started, past the update check, ME11 statistics and push (UpdatePushTest). */
	private static Intent nextService() {
		// Each call takes intents off the started-service queue; skipped ones are dropped for
		// good, and null means none is left.
		Intent intent;
		do {
			intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (intent != null && intent.getComponent().getClassName().matches(".*(AppServiceUpdate2|ME11StatisticService|BackService)"));
		return intent;
	}

	/**
	 * Calls the homeBridge JavaScript interface's menuAction directly, as the home page would on a
	 * menu tap, once the web view has loaded the bundled home page.
	 */
	private static void menu(Activity home, String action) {
		WebView web = (WebView) home.findViewById(R.id.sub_main_webview);
		assertEquals("file:///android_asset/moblie-homePage.html", Shadows.shadowOf(web).getLastLoadedUrl());
		((HomeWebBridge) Shadows.shadowOf(web).getJavascriptInterface("homeBridge")).menuAction(action, "");
	}

	@Test
	public void homeShowsBannersAndMenuAndEachTabOpensItsScreen() throws Exception {
		Activity main = AppRun.login("13800000000", "123456");
		assertEquals(4, ((TabActivity) main).getTabHost().getTabWidget().getTabCount());
		Activity home = ((TabActivity) main).getLocalActivityManager().getCurrentActivity();
		assertTrue(home instanceof UISubMain);

		// The banner pager is the cycle view's first child; its three banners load asynchronously.
		ViewPager pager = (ViewPager) ((ImageCycleView) home.findViewById(R.id.sub_main_lb)).getChildAt(0);
		AppRun.waitFor("the banners", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3);
		// Measured and laid out by hand so the pager holds its page views before its first child
		// is read.
		pager.measure(480, 240);
		pager.layout(0, 0, 480, 240);
		ImageView banner = (ImageView) pager.getChildAt(0);
		AppRun.waitFor("the banner picture", () -> banner.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth() == 640);
		// A banner click starts a VIEW intent and must log one click for banner "1" on the server.
		banner.performClick();
		assertEquals(Intent.ACTION_VIEW, Shadows.shadowOf(home).getNextStartedActivity().getAction());
		AppRun.waitFor("the click log", () -> Integer.valueOf(1).equals(AppRun.server.getStore().bannerClicks.get("1")));

		menu(home, "A01");
		// peekNextStartedActivity waits without taking the intent, so getNextStartedActivity can
		// still read it below.
		AppRun.waitFor("the reader search", () -> Shadows.shadowOf(home).peekNextStartedActivity() != null);
		assertEquals(BtSearchLandi.class.getName(), Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		Activity messages = tab(main, R.id.main_touzi);
		assertTrue(messages instanceof UIWebShow);
		// The messages tab loads its page from the test server's address.
		assertEquals("http://" + AppRun.server.getAddress() + "/mes/msg/getMessageHtml",
				Shadows.shadowOf((WebView) messages.findViewById(R.id.ui_wv_001)).getLastLoadedUrl());
		assertTrue(tab(main, R.id.main_chognzhi) instanceof UISubSearch);
		assertTrue(tab(main, R.id.main_wo) instanceof UISubMerchant);
		assertTrue(tab(main, R.id.main_open) instanceof UISubMain);
	}

	@Test
	public void withoutAReaderTheBindDialogOpensAndBackLeavesTheApp() throws Exception {
		// With no serial and ME11 as its device types, the merchant has no reader, so login starts
		// ME11Knows and shows the bind dialog.
		merchant().readerSn = "";
		merchant().deviceTypes = "ME11";
		Activity main = AppRun.login("13800000000", "123456");
		assertEquals(ME11Knows.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		Dialog bind = ShadowDialog.getLatestDialog();
		assertTrue(bind.isShowing());
		// Confirming closes the dialog and starts the reader functions screen IshuaFunc.
		bind.findViewById(R.id.bind_ok).performClick();
		assertFalse(bind.isShowing());
		assertEquals(IshuaFunc.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}

	@Test
	public void backClosesTheConnectedReaderThenLeaves() throws Exception {
		Activity main = AppRun.login("13800000000", "123456");
		Activity home = ((TabActivity) main).getLocalActivityManager().getCurrentActivity();
		menu(home, "A01");
		AppRun.waitFor("the reader search", () -> Shadows.shadowOf(home).peekNextStartedActivity() != null);
		Activity search = AppRun.next(home);
		// Starts the Bluetooth search; the one listed reader is picked and must connect as an M35.
		search.findViewById(R.id.choose_blue_start).performClick();
		ListView list = (ListView) search.findViewById(R.id.choose_blue_listview);
		AppRun.waitFor("the reader listed", () -> list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);
		AppRun.waitFor("the reader", () -> AppContext.getConnectedDevice() == DeviceType.M35);

		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Both effects of back are awaited in one condition, so their order does not matter to the
		// test.
		AppRun.waitFor("the reader closed and the app left", () -> !AppContext.deviceController.b() && main.isFinishing());

		// the next start connects the reader again before a sale
		Activity again = ((TabActivity) AppRun.launch()).getLocalActivityManager().getCurrentActivity();
		menu(again, "A01");
		AppRun.waitFor("the reader search", () -> Shadows.shadowOf(again).peekNextStartedActivity() != null);
		// After the relaunch, A01 must start the search again instead of going to a sale.
		assertEquals(BtSearchLandi.class.getName(), Shadows.shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void meTabShowsTheMerchantAndTodaysTrade() throws Exception {
		// Seeded before login: 12345 cents shows as 123.45 with a count of 1 on the Me tab.
		AppRun.server.getStore().order(merchant(), "PURCHASE", "6222020200112233445", 12345);
		Activity main = AppRun.login("13800000000", "123456");
		Activity me = tab(main, R.id.main_wo);
		TextView count = (TextView) me.findViewById(R.id.sub_main_trans_count);
		AppRun.waitFor("the index info", () -> "1".equals(count.getText().toString()));
		assertEquals("乐享便利店", ((TextView) me.findViewById(R.id.sub_merchant_new_shopname)).getText().toString());
		assertEquals("13800000000", ((TextView) me.findViewById(R.id.sub_merchant_new_phnum)).getText().toString());
		assertEquals("123.45", ((TextView) me.findViewById(R.id.sub_main_money)).getText().toString());

		// the service line of the account summary: the call row dials it, About us shows it
		ListView menu = (ListView) me.findViewById(R.id.merchant_funcs_list_listvie_n);
		// Rows are clicked by position: 5 is the call row, 6 About us, 1 the settlement info.
		menu.performItemClick(null, 5, 0);
		Intent call = Shadows.shadowOf(me).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The call row dials the service number that About us then shows.
		assertEquals("tel:4008200820", call.getDataString());
		menu.performItemClick(null, 6, 0);
		Activity about = AppRun.next(me);
		assertEquals("客服电话：4008200820", ((TextView) about.findViewById(R.id.about_us_phone)).getText().toString());

		// the settlement info: each product's settlement hour
		menu.performItemClick(null, 1, 0);
		Activity settlement = AppRun.next(me);
		TextView hour = (TextView) settlement.findViewById(R.id.tv_debit_time);
		// The settlement hours load asynchronously; the first is awaited, then the second is read.
		AppRun.waitFor("the products", () -> "23点".equals(hour.getText().toString()));
		assertEquals("22点", ((TextView) settlement.findViewById(R.id.tv_debit_time2)).getText().toString());
	}

	@Test
	public void feeChangeListsTheRatesReadablyAndSendsTheOneChosen() throws Exception {
		Activity main = AppRun.login("13800000000", "123456");
		Activity home = ((TabActivity) main).getLocalActivityManager().getCurrentActivity();
		menu(home, "A07");
		Activity fee = AppRun.waitForNext(home);
		assertTrue(fee instanceof UIChangeTransFree);
		ListView rates = (ListView) fee.findViewById(R.id.change_transfree_listview);
		// Three rate rows are laid out; each has black text and only the first starts checked.
		assertEquals(3, rates.getChildCount());
		for (int i = 0; i < 3; i++) {
			CheckBox rate = (CheckBox) rates.getChildAt(i).findViewById(R.id.change_transfree_list_item_checbox);
			assertEquals(fee.getColor(R.color.black_text), rate.getCurrentTextColor());
			assertEquals(i == 0, rate.isChecked());
		}
		CheckBox second = (CheckBox) rates.getChildAt(1).findViewById(R.id.change_transfree_list_item_checbox);
		assertEquals("民生类 0.38%", second.getText().toString());
		// Choosing the second rate and submitting sends its label, which the server stores as
		// feeAudit.
		second.performClick();
		fee.findViewById(R.id.change_transfree_btn).performClick();
		AppRun.waitForToast("申请成功，收到审核通过短信10分钟之后再交易!");
		assertEquals("民生类 0.38%", merchant().feeAudit);
	}

	@Test
	public void t0WithdrawalOpensT0ThenIsRecordedAndOverTheLimitIsRefused() throws Exception {
		Activity main = AppRun.login("13800000000", "123456");
		// The state is loaded after login; for state "0" the first valid withdrawal below first
		// asks to open T+0.
		AppRun.waitFor("the withdrawal state", () -> "0".equals(AppContext.getWithdrawState()));
		Activity look = tab(main, R.id.main_chognzhi);
		TextView left = (TextView) look.findViewById(R.id.zztx_syje);
		// The day's remaining limit starts at 20000.00.
		AppRun.waitFor("the withdrawal limits", () -> "20000.00".equals(left.getText().toString()));
		// its explainer: the page the web screen loads is the stand-in's
		look.findViewById(R.id.sub_serch_1_txsm).performClick();
		String explainer = Shadows.shadowOf((WebView) AppRun.next(look).findViewById(R.id.ui_wv_001)).getLastLoadedUrl();
		// The explainer address is fetched from the test server to check the page is the one it
		// serves.
		assertTrue(new String(new URL(explainer).openStream().readAllBytes(), "UTF-8").contains("<title>自助提现说明</title>"));

		// 25000 exceeds the 20000 left; the 500 below is under the single-withdrawal minimum of
		// 1000.
		AppRun.type(look, R.id.zztx_edi, "25000");
		look.findViewById(R.id.zztx_tx).performClick();
		assertEquals("提现金额不能大于当日剩余提现金额", ShadowToast.getTextOfLatestToast());
		AppRun.type(look, R.id.zztx_edi, "500");
		look.findViewById(R.id.zztx_tx).performClick();
		assertEquals("单笔提现金额在1000-50000之间", ShadowToast.getTextOfLatestToast());

		// 1500 passes both checks, but with T+0 not open the app offers the open dialog, and
		// confirming it only opens T+0.
		AppRun.type(look, R.id.zztx_edi, "1500");
		look.findViewById(R.id.zztx_tx).performClick();
		AppRun.waitFor("the open T+0 dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.mydialog_zzyx1_ok) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.mydialog_zzyx1_ok).performClick();
		AppRun.waitForToast("您已开通T+0自助提现，次日生效");

		// The second tap, with T+0 open, reaches the confirm dialog and withdraws.
		look.findViewById(R.id.zztx_tx).performClick();
		AppRun.waitFor("the confirm dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.mydialog_zztx3_btn) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.mydialog_zztx3_btn).performClick();
		AppRun.waitForToast("提现成功");
		assertEquals(1, merchant().withdrawals.size());
		// 1500 is stored as 150000 cents, and the limit left becomes 20000 - 1500 = 18500.00.
		assertEquals(150000, merchant().withdrawals.get(0).amount);
		AppRun.waitFor("the new limits", () -> "18500.00".equals(left.getText().toString()));

		// the history lists it; its detail shows it credited and paid out, each step's dot and lines drawn
		look.findViewById(R.id.sub_serch_1_history).performClick();
		Activity history = AppRun.next(look);
		ListView orders = (ListView) history.findViewById(R.id.zztx_order_list);
		// The adapter holds three items once the withdrawal is listed; item 1 opens its detail.
		AppRun.waitFor("the withdrawal listed", () -> orders.getAdapter().getCount() == 3);
		orders.performItemClick(null, 1, 1);
		Activity detail = AppRun.waitForNext(history);
		// Detail texts in screen order: 1500.00 less a 7.50 fee leaves 1492.50 credited, and the
		// expected payout time is the listed item's itemValue.
		assertEquals(List.of("自助提现详情", "自助提现已发起", "提现额度:", "¥ 1500.00", "到帐金额:", "¥ 1492.50", "手续费:", "¥ 7.50",
				"系统确认完成 (入账成功)", "预计出款时间:", ((ConfigItem) orders.getAdapter().getItem(1)).itemValue, "已出款", "请查询是否到帐。"),
				AppRun.texts(detail.getWindow().getDecorView()));
		ViewGroup timeLine = (ViewGroup) detail.findViewById(R.id.timeLineView_1);
		// One timeline row per step; each row's second child holds the dot with its top and bottom
		// lines.
		assertEquals(3, timeLine.getChildCount());
		for (int i = 0; i < timeLine.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) timeLine.getChildAt(i);
			View top = row.getChildAt(1).findViewById(R.id.top), bottom = row.getChildAt(1).findViewById(R.id.bottom);
			assertTrue(shownWhole(row.getChildAt(1).findViewById(R.id.node)));
			// the line runs from the row above to the row below, past the first and last dot not at all
			assertEquals(i > 0, shownWhole(top) && top.getTop() == 0);
			// With 3 rows, row 0 has only a bottom line, row 1 both lines, and row 2 only a top
			// line.
			assertEquals(i < 2, shownWhole(bottom) && bottom.getBottom() == row.getHeight());
		}
	}

	/** Whether the view shows whole across: within the timeline's column, within the column's spacing. */
	private static boolean shownWhole(View view) {
		// The column is the view's parent and the cell is the column's parent.
		View column = (View) view.getParent(), cell = (View) column.getParent();
		// True when shown with nonzero width, inside the column across, and the column fits the
		// cell's width less its left and right padding; a 40 wide column in a 60 wide cell padded
		// 10 a side passes, a 41 wide one does not.
		return view.isShown() && view.getWidth() > 0 && view.getLeft() >= 0 && view.getRight() <= column.getWidth()
				&& column.getWidth() <= cell.getWidth() - cell.getPaddingLeft() - cell.getPaddingRight();
	}

	@Test
	public void servicesStartedByTheMainScreenReachTheStandIn() throws Exception {
		AppRun.login("13800000000", "123456");
		Context app = RuntimeEnvironment.getApplication();
		// The first service past the skipped ones must be the announcements service; running it
		// posts one notification.
		Intent gongGao = nextService();
		assertEquals(GongGaoService.class.getName(), gongGao.getComponent().getClassName());
		// Robolectric only records started services, so each is built and handled here.
		Robolectric.buildIntentService(GongGaoService.class, gongGao).create().handleIntent();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, Shadows.shadowOf(nm).size());

		// Idling the main looper 5 seconds lets the next delayed service start; XMPP registration
		// stores the phone number as pushId.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		Intent xmpp = nextService();
		assertEquals(XMPPRegistService.class.getName(), xmpp.getComponent().getClassName());
		Robolectric.buildIntentService(XMPPRegistService.class, xmpp).create().handleIntent();
		assertEquals("13800000000", merchant().pushId);
		assertTrue(AppContext.isXmppRegistered());

		// Another 5 seconds bring the device statistics service, which uploads phone info with
		// operSys "android".
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		Intent dev = nextService();
		assertEquals(DevStatcSrvc.class.getName(), dev.getComponent().getClassName());
		Robolectric.buildIntentService(DevStatcSrvc.class, dev).create().handleIntent();
		assertEquals("android", merchant().phoneInfo.get("operSys"));
		assertTrue(AppContext.isPhoneInfoUploaded());

		// done once: the next start of the main screen starts only the announcements
		AppRun.launch();
		// With registration and upload done, a new start queues the announcements service and
		// nothing after it.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals(GongGaoService.class.getName(), nextService().getComponent().getClassName());
		assertEquals(null, nextService());
	}
}
