/*
 * Checks that a password changed from the Me tab returns the app to that tab, and that screens
 * started directly by intent load their data from the test server. Tests seed the merchant
 * 13800000000 in the Store through merchant() before logging in, start a screen with intent(), and
 * read its views with text(). Data arrives asynchronously, so each first read goes through
 * AppRun.waitFor, and the plain assertions only follow it.
 */
package com.lefu8.jtf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsafen.standin.Store;
import com.jalsafen.zyt.ui.UIChgPwd;
import com.jalsafen.zyt.ui.UIMyAccount;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.ui.UINotice;
import com.jalsafen.zyt.ui.UISignPic;
import com.jalsafen.zyt.ui.UISubMerchant;
import com.jalsafen.zyt.ui.UISubTools;
import com.jalsafen.zyt.ui.UIWebShow;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/**
 * A flow that ends on the main screen opens the tab it came from; the screens that no line of the
 * app starts (the tool tiles page with its notices, the account summary, an order's signature
 * picture) work when their intents are started.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EntriesTest extends AppTest {

	/**
	 * Reads the seeded merchant from the server's Store on each call; tests change it before login
	 * and check it afterward.
	 */
	private static Store.Merchant merchant() {
		return AppRun.server.getStore().merchantByUser("13800000000");
	}

	private static Intent intent(Class<? extends Activity> screen) {
		return new Intent(RuntimeEnvironment.getApplication(), screen);
	}

	/**
	 * Returns a TextView's text by id; a missing id makes findViewById return null and the call
	 * throw.
	 */
	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void aPasswordChangedFromTheMeTabReturnsToTheMeTabAndAWrongOldOneIsRefused() throws Exception {
		Activity main = AppRun.login("13800000000", "123456");
		main.findViewById(R.id.main_wo).performClick();
		Activity me = ((TabActivity) main).getLocalActivityManager().getCurrentActivity();
		((ListView) me.findViewById(R.id.merchant_funcs_list_listvie_n)).performItemClick(null, 3, 3);
		Activity safe = AppRun.next(me);
		safe.findViewById(R.id.safe_center_changepwd).performClick();
		Activity change = AppRun.next(safe);
		assertEquals(UIChgPwd.class, change.getClass());
		AppRun.type(change, R.id.chg_old_pwd_001, "654321");
		AppRun.type(change, R.id.chg_new_pwd_001, "abcd1234");
		AppRun.type(change, R.id.chg_again_pwd_001, "abcd1234");
		change.findViewById(R.id.chg_ok_001).performClick();
		// A wrong old password is refused with a toast, and the stored password must still be
		// 123456.
		AppRun.waitForToast("原密码错误");
		assertTrue(AppRun.server.getStore().passwordMatches(merchant(), "123456"));

		// Only the old password is typed again; the new and repeated fields keep abcd1234 from the
		// first try.
		AppRun.type(change, R.id.chg_old_pwd_001, "123456");
		change.findViewById(R.id.chg_ok_001).performClick();
		Activity back = AppRun.waitForNext(change);
		// On success the app goes back to the main tab screen with the Me tab (UISubMerchant)
		// current.
		assertEquals(UINavi.class, back.getClass());
		assertEquals(UISubMerchant.class, ((TabActivity) back).getLocalActivityManager().getCurrentActivity().getClass());
		assertTrue(AppRun.server.getStore().passwordMatches(merchant(), "abcd1234"));
	}

	@Test
	public void toolTilesPageShowsItsTilesAndItsNoticeButtonOpensANotice() throws Exception {
		AppRun.login("13800000000", "123456");
		Activity tools = AppRun.start(intent(UISubTools.class));
		assertTrue(tools.findViewById(R.id.tool_function_consume).isShown());
		tools.findViewById(R.id.main_head_right).performClick();
		Activity notices = AppRun.next(tools);
		assertEquals(UINotice.class, notices.getClass());
		ListView list = (ListView) notices.findViewById(R.id.notice_list_listview);
		// The notices load asynchronously; two are expected, and row 1 is the second.
		AppRun.waitFor("the notices", () -> list.getAdapter().getCount() == 2);
		assertEquals("T+0自助提现上线", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.notice_title_001)).getText().toString());
		list.performItemClick(null, 1, 1);
		Activity notice = AppRun.next(notices);
		assertEquals(UIWebShow.class, notice.getClass());
		// The web screen loads the chosen notice's address, whose bulletinId is 2 for the second
		// notice.
		assertTrue(Shadows.shadowOf((WebView) notice.findViewById(R.id.ui_wv_001)).getLastLoadedUrl().endsWith("bulletinId=2"));
	}

	@Test
	public void accountSummaryShowsTheMerchantsDayAndARefreshShowsANewPurchase() throws Exception {
		// Seeded before login so the first summary already counts it: 12345 cents shows as
		// 123.45元.
		AppRun.server.getStore().order(merchant(), "PURCHASE", "6222020200112233445", 12345);
		AppRun.login("13800000000", "123456");
		Activity account = AppRun.start(intent(UIMyAccount.class));
		AppRun.waitFor("the summary", () -> "1笔".equals(text(account, R.id.trans_num_34)));
		assertEquals("乐享便利店", text(account, R.id.merchant_name_84));
		assertEquals("123.45元", text(account, R.id.trans_amount_33));
		AppRun.server.getStore().order(merchant(), "PURCHASE", "6222020200112233445", 100);
		((UIMyAccount) account).onRefresh();
		AppRun.waitFor("the new summary", () -> "2笔".equals(text(account, R.id.trans_num_34)));
		assertEquals("124.45元", text(account, R.id.trans_amount_33));
	}

	@Test
	public void signaturePictureOfAnOrderIsShownAndAPaperOneNotYetSentIsRefused() throws Exception {
		Store.Order order = AppRun.server.getStore().order(merchant(), "PURCHASE", "6222020200112233445", 12345);
		// A 120x60 PNG with a filled rectangle becomes the order's signature, so the shown
		// drawable's width can be matched to 120.
		BufferedImage signature = new BufferedImage(120, 60, BufferedImage.TYPE_INT_RGB);
		signature.getGraphics().fillRect(10, 10, 80, 20);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(signature, "png", png);
		order.signPic = png.toByteArray();
		AppRun.login("13800000000", "123456");

		// With isElectronic true the screen fetches the picture by the order's rrn and enables the
		// view once it shows it.
		Activity picture = AppRun.start(intent(UISignPic.class).putExtra("externalId", order.rrn).putExtra("isElectronic", true));
		ImageView view = (ImageView) picture.findViewById(R.id.sign_pic_001);
		AppRun.waitFor("the picture", () -> view.isEnabled());
		assertEquals(120, view.getDrawable().getIntrinsicWidth());

		// Without isElectronic the paper signature is refused with a waitForSync toast and the
		// view stays disabled.
		Activity paper = AppRun.start(intent(UISignPic.class).putExtra("externalId", order.rrn));
		AppRun.waitForToast("waitForSync");
		assertFalse(((ImageView) paper.findViewById(R.id.sign_pic_001)).isEnabled());
	}
}
