/*
 * Covers the fund's agreement and profit screens, the help center reached from the Me tab, and the
 * online service, all against the test server's data for merchant 13800000000. Screens open either
 * through open(), which starts an explicit intent, or by clicking Me tab rows. Lists load
 * asynchronously, so waitForRows polls the adapter count less header and footer views. One test
 * holds the Store's lock to keep a request pending while its screen is destroyed. Another stops
 * the server to check that a failed load is reported once, not on every layout.
 */
package com.lefu8.jtf;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsafen.standin.Store;
import com.jalsafen.zyt.ui.UIDroider;
import com.jalsafen.zyt.ui.UIHQBProfit;
import com.jalsafen.zyt.ui.UIHelpCenterMessangeShow;
import com.jalsafen.zyt.ui.UIHqbProtocol;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The fund (its agreement and profit screens, started by their intents: no reachable screen
 * opens them), the help center of the Me tab and the online service (by its intent).
 */
public class FundHelpTest extends AppTest {

	private static Store.Merchant merchant() {
		return AppRun.server.getStore().merchantByUser("13800000000");
	}

	/**
	 * Starts the screen by explicit intent through AppRun.start and returns the started activity.
	 */
	private static Activity open(Class<? extends Activity> screen) throws Exception {
		return AppRun.start(new Intent(RuntimeEnvironment.getApplication(), screen));
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Waits until the list shows the rows (header and footer aside). */
	private static void waitForRows(ListView list, int rows) throws Exception {
		// Header and footer views count in the adapter, so a list with one header, three rows and
		// no footer has count 4 and meets rows == 3.
		AppRun.waitFor(rows + " rows", () -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == rows);
	}

	@Test
	public void openingTheFundLeadsToItsProfitScreenAndOnlyOnce() throws Exception {
		AppRun.login("13800000000", "123456");
		Activity protocol = open(UIHqbProtocol.class);
		// Confirming before the agreement box is ticked must only toast the check reminder.
		protocol.findViewById(R.id.hqb_open_ok).performClick();
		assertEquals(protocol.getString(R.string.hqb_open_checks), ShadowToast.getTextOfLatestToast());
		((CheckBox) protocol.findViewById(R.id.hqb_open_checkbox)).setChecked(true);
		protocol.findViewById(R.id.hqb_open_ok).performClick();
		// Once ticked, confirming opens the fund and moves on to the profit screen.
		Activity profit = AppRun.waitForNext(protocol);
		assertEquals(UIHQBProfit.class, profit.getClass());
		// A total of 20000.00 and a daily income of 0.85 per 10000 come from the server after
		// opening.
		AppRun.waitFor("the summary", () -> "20000.00".equals(text(profit, R.id.hqb_total_amount)));
		assertEquals("0.85", text(profit, R.id.hqb_ten_thousand));

		// Opening again for a merchant who already has the fund must be refused with a toast.
		Activity again = open(UIHqbProtocol.class);
		((CheckBox) again.findViewById(R.id.hqb_open_checkbox)).setChecked(true);
		again.findViewById(R.id.hqb_open_ok).performClick();
		AppRun.waitForToast("您已开通活期宝");
	}

	@Test
	public void profitScreenShowsTheIncomeOfEachDaySinceOpening() throws Exception {
		// Backdates the opening by 3 days (3 × 86400000 ms) so three days of income accrue.
		merchant().fundOpened = System.currentTimeMillis() - 3 * 86400000L;
		AppRun.login("13800000000", "123456");
		Activity profit = open(UIHQBProfit.class);
		// 20000 yuan at 0.85 yuan per 10000 a day
		AppRun.waitFor("the summary", () -> "5.10".equals(text(profit, R.id.hqb_total_interest)));
		// Each day gives 20000 / 10000 × 0.85 = 1.70, three days give 5.10, and the history has
		// one row per day.
		assertEquals("1.70", text(profit, R.id.hqb_yesterday_interest));
		waitForRows((ListView) profit.findViewById(R.id.huoqibao_history_listview), 3);
	}

	@Test
	public void leavingTheProfitScreenWhileItsListLoads() throws Exception {
		AppRun.login("13800000000", "123456");
		Object list;
		// the stand-in answers no request while its store is held: the list is still loading
		synchronized (AppRun.server.getStore()) {
			// The screen is built and set up inside the lock, so its list fragment's request
			// cannot be answered yet.
			ActivityController<UIHQBProfit> screen = Robolectric.buildActivity(UIHQBProfit.class,
					new Intent(RuntimeEnvironment.getApplication(), UIHQBProfit.class)).setup();
			list = screen.get().getSupportFragmentManager().findFragmentById(R.id.hqb_profit_list);
			// The list fragment's loading flag must still be true while its request waits.
			assertEquals(true, ReaderJobs.field(list, "loading"));
			// The screen is torn down while its request is still pending.
			screen.pause().stop().destroy();
		}
		// Once the lock is released the reply reaches the fragment of the destroyed screen, which
		// must clear its loading flag without failing.
		AppRun.waitFor("the list's reply", () -> !(Boolean) ReaderJobs.field(list, "loading"));
	}

	@Test
	public void helpCenterFromTheMeTabShowsTheAnswerOfAQuestion() throws Exception {
		Activity main = AppRun.login("13800000000", "123456");
		main.findViewById(R.id.main_wo).performClick();
		Activity me = ((TabActivity) main).getLocalActivityManager().getCurrentActivity();
		((ListView) me.findViewById(R.id.merchant_funcs_list_listvie_n)).performItemClick(null, 4, 4);
		Activity help = AppRun.next(me);
		ListView list = (ListView) help.findViewById(R.id.zztx_order_list);
		waitForRows(list, 4);
		// Row 2 is built from the adapter to read its question title, then clicked to open the
		// answer.
		View row = list.getAdapter().getView(2, null, list);
		assertEquals("刷卡收款何时到账？", ((TextView) row.findViewById(R.id.help_center_titile)).getText().toString());
		list.performItemClick(row, 2, 2);
		Activity answer = AppRun.next(help);
		assertEquals(UIHelpCenterMessangeShow.class, answer.getClass());
		// The answer is loaded as HTML data, not from an address, so the last loadDataWithBaseURL
		// call carries it.
		String html = Shadows.shadowOf((WebView) answer.findViewById(R.id.help_center_message)).getLastLoadDataWithBaseURL().data;
		assertEquals(true, html.contains("次日（T+1）划入您的结算账户"));
	}

	@Test
	public void onlineServiceFindsTheQuestionsOfAWord() throws Exception {
		AppRun.login("13800000000", "123456");
		Activity service = open(UIDroider.class);
		ListView list = (ListView) service.findViewById(R.id.droider_listview);
		waitForRows(list, 4);
		service.findViewById(R.id.send_key_001).performClick();
		// Sending with no keyword only toasts the input hint.
		assertEquals(service.getString(R.string.os_btn_input_hint), ShadowToast.getTextOfLatestToast());
		AppRun.type(service, R.id.key_words_et, "结算");
		service.findViewById(R.id.send_key_001).performClick();
		// The keyword narrows the list from 4 rows to the 2 matching questions.
		waitForRows(list, 2);
		// The first row after any header views is the first match.
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		assertEquals("刷卡收款何时到账？", ((TextView) row.findViewById(R.id.d_question_001)).getText().toString());
	}

	@Test
	public void aListThatFailsToLoadAsksOnceNotOnEveryLayout() throws Exception {
		Activity main = AppRun.login("13800000000", "123456");
		main.findViewById(R.id.main_wo).performClick();
		Activity me = ((TabActivity) main).getLocalActivityManager().getCurrentActivity();
		// The server stops before the help center opens, so its list load fails.
		AppRun.stopServer();
		// Toasts shown so far are counted, so only those raised from here on are compared.
		int toasts = ShadowToast.shownToastCount();
		((ListView) me.findViewById(R.id.merchant_funcs_list_listvie_n)).performItemClick(null, 4, 4);
		Activity help = AppRun.next(me);
		AppRun.waitFor("the failed load", () -> ShadowToast.shownToastCount() > toasts);
		ListView list = (ListView) help.findViewById(R.id.zztx_order_list);
		// Five measure and layout passes, each followed by an idle main looper, give a list that
		// reloads on layout five more chances to toast.
		for (int i = 0; i < 5; i++) {
			list.measure(480, 800);
			list.layout(0, 0, 480, 800);
			Thread.sleep(100);
			org.robolectric.shadows.ShadowLooper.idleMainLooper();
		}
		// the list's failure shows once (a request of the Me tab cut off by the stop may show one
		// more); a list that asks on every layout shows six
		org.junit.Assert.assertTrue(ShadowToast.shownToastCount() - toasts <= 2);
	}
}
