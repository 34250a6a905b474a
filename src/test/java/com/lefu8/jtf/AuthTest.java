package com.lefu8.jtf;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalsafen.standin.Store;
import com.jalsafen.zyt.ui.UIRzInputPhone;
import com.jalsafen.zyt.ui.UIRzResult;
import com.jalsafen.zyt.ui.UIRzXykOne;
import com.jalsafen.zyt.ui.UISubMain;
import com.jalsafen.zyt.ui.common.RealNameAuth;
import com.jalsafen.zyt.ui.landi.LDSwipAndPIN;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * Real-name status and the settlement card (home A04), the documents after a failed audit, the
 * credit card verification (home A12, with the Landi reader) and the older combined screen (by
 * its intent: no screen opens it).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AuthTest extends AppTest {

	/** The phone's media store, as far as a camera intent asks it: a file to be scanned keeps its file address. */
	public static class MediaProvider extends android.content.ContentProvider {
		/**
		 * Returning true marks the provider as loaded, so its calls are answered.
		 */
		public boolean onCreate() {
			return true;
		}

		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		/**
		 * The store holds nothing: queries give no cursor, and inserts, deletes and updates change
		 * no rows.
		 */
		public android.database.Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, android.content.ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@org.junit.Before
	public void mediaStore() {
		// Registers MediaProvider under the media store's authority before each test, so the app's
		// calls to the media store reach it; JUnit runs AppTest's @Before first, so the servers
		// are already up.
		org.robolectric.Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
	}

	private static Store.Merchant merchant() {
		// Looked up again on each call, so a test can set the merchant's fields before a screen
		// loads and read the same record after the app has written to the server.
		return AppRun.server.getStore().merchantByUser("13800000000");
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** From the app's start: logs in and taps the home menu item. */
	private static Activity menu(UISubMain home, String action) throws Exception {
		// The empty second argument is the only value these tests pass; waitForNext returns the
		// screen that home starts.
		home.handleMenuAction(action, "");
		return AppRun.waitForNext(home);
	}

	private static UISubMain home() throws Exception {
		// Login ends on a tab screen; the home menu is its current tab's activity.
		return (UISubMain) ((TabActivity) AppRun.login("13800000000", "123456")).getLocalActivityManager().getCurrentActivity();
	}

	/** Plays the camera the screen opened: a picture where it asked for it, then OK. */
	private static void photograph(Activity screen) throws Exception {
		// Peeking leaves the intent in place until the camera screen is known to exist;
		// getNextStartedActivity then takes it, so a second call sees the next camera.
		AppRun.waitFor("the camera", () -> Shadows.shadowOf(screen).peekNextStartedActivity() != null);
		Intent camera = Shadows.shadowOf(screen).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The screen gets RESULT_OK with no data, so it must read the picture from the
		// EXTRA_OUTPUT file it named, which is why the JPEG is written there first.
		BufferedImage picture = new BufferedImage(640, 400, BufferedImage.TYPE_INT_RGB);
		picture.getGraphics().fillRect(40, 40, 200, 120);
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		ImageIO.write(picture, "jpg", new File(out.getPath()));
		Shadows.shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
	}

	/** Hands the result of a finished screen back to the one that started it. */
	private static void returnTo(Activity caller, Activity finished) {
		// The finished screen must already have called finish; its own intent stands for the
		// request, and its result code and data go to the caller.
		assertEquals(true, finished.isFinishing());
		Shadows.shadowOf(caller).receiveResult(finished.getIntent(), Shadows.shadowOf(finished).getResultCode(),
				Shadows.shadowOf(finished).getResultIntent());
	}

	/** Picks the bank in the form's list (once loaded) and types the card number. */
	private static void bankAndCard(Activity form, String bank, String pan) throws Exception {
		Spinner banks = (Spinner) form.findViewById(R.id.bank_select);
		// The list fills once the banks load from the server; waiting for exactly four entries
		// keeps a half-filled list from being searched. A name not in the list leaves the
		// selection unchanged.
		AppRun.waitFor("the banks", () -> banks.getAdapter() != null && banks.getAdapter().getCount() == 4);
		for (int i = 0; i < banks.getAdapter().getCount(); i++) {
			if (bank.equals(banks.getAdapter().getItem(i))) {
				banks.setSelection(i);
			}
		}
		AppRun.type(form, R.id.bank_card_num, pan);
	}

	@Test
	public void realNameShowsTheMerchantAndVerifiesItsSettlementCard() throws Exception {
		Activity realName = menu(home(), "A04");
		// The status arrives after the screen opens, so the waits stand before the other
		// assertions.
		AppRun.waitFor("the status", () -> "审核成功".equals(text(realName, R.id.tv_sh_status)));
		assertEquals("张三", text(realName, R.id.tv_name));
		assertEquals("110101********0011", text(realName, R.id.tv_sfz_no));
		assertEquals("未验证", text(realName, R.id.tv_yz_status));
		realName.findViewById(R.id.tv_change_card).performClick();
		AppRun.waitForToast("结算卡验证成功");
		assertEquals("验证成功", text(realName, R.id.tv_yz_status));
		assertEquals("SUCC", merchant().debitStatus);
	}

	@Test
	public void aFailedSettlementCardIsChangedForADebitCardOfTheBankChosen() throws Exception {
		// With the settlement card marked failed, the same view offers a card change instead of a
		// verification.
		merchant().debitStatus = "FAIL";
		Activity realName = menu(home(), "A04");
		AppRun.waitFor("the status", () -> "点此更换结算卡".equals(text(realName, R.id.tv_change_card)));
		realName.findViewById(R.id.tv_change_card).performClick();
		Activity form = AppRun.next(realName);
		assertEquals("张三", text(form, R.id.bank_account_name));
		// The first number is the card that the A12 test shows as a 招商银行 credit card, so it is
		// refused as a settlement card; a 中国建设银行 debit number then passes.
		bankAndCard(form, "招商银行", "6225880112233445");
		form.findViewById(R.id.regist_step01).performClick();
		AppRun.waitForToast("结算卡须为借记卡");
		bankAndCard(form, "中国建设银行", "6217000010001234567");
		form.findViewById(R.id.regist_step01).performClick();
		AppRun.waitForToast(form.getString(R.string.settle_card_done_success));
		returnTo(realName, form);
		assertEquals("验证成功", text(realName, R.id.tv_yz_status));
		assertEquals("6217000010001234567", merchant().bankAccountNo);
	}

	@Test
	public void afterAFailedAuditTheIdCardIsSentAgain() throws Exception {
		merchant().checkStatus = "FAIL";
		Activity realName = menu(home(), "A04");
		AppRun.waitFor("the status", () -> "审核失败".equals(text(realName, R.id.tv_sh_status)));
		realName.findViewById(R.id.tv_sfz_yz).performClick();
		Activity upload = AppRun.next(realName);
		upload.findViewById(R.id.upload_doc_ok).performClick();
		// The tip appears at once, with no wait, because no picture has been taken yet.
		assertEquals(upload.getString(R.string.upload_doc_tip), ShadowToast.getTextOfLatestToast());
		upload.findViewById(R.id.upload_doc_front).performClick();
		// Front, then back: each photograph takes the next camera intent in the order the taps
		// started them.
		photograph(upload);
		upload.findViewById(R.id.upload_doc_back).performClick();
		photograph(upload);
		upload.findViewById(R.id.upload_doc_ok).performClick();
		AppRun.waitFor("the upload", () -> upload.isFinishing());
		returnTo(realName, upload);
		assertEquals("审核中", text(realName, R.id.tv_sh_status));
		assertEquals("AUTHING", merchant().checkStatus);
	}

	@Test
	public void creditCardVerificationReadsTheCardChecksItsPhoneAndSendsItsPicture() throws Exception {
		// The reader reads this track 2; its card number, before the '=', is the one later shown
		// masked; AppTest clears the property after the test.
		System.setProperty("jtf.card.track2", "6225880112233445=30122201234500000000");
		UISubMain home = AppRun.readyHome();
		Activity one = menu(home, "A12");
		assertEquals(UIRzXykOne.class, one.getClass());
		assertEquals("张三", text(one, R.id.rz_xykrz_one_username));
		assertEquals("单日收款限额200000.00元", text(one, R.id.rz_xykrz_one_textview1));
		Activity phone = swipe(one);
		AppRun.type(phone, R.id.rz_resever_cardnum_phonenum_phone, "13912345678");
		phone.findViewById(R.id.rz_resever_cardnum_phonenum_btn).performClick();
		Activity sms = AppRun.waitForNext(phone);
		sms.findViewById(R.id.rz_verify_get_code).performClick();
		AppRun.waitForToast(sms.getString(R.string.fu_veri_code_succ_tip));
		AppRun.type(sms, R.id.rz_verify_code, AppRun.server.getSmsCode("13912345678"));
		sms.findViewById(R.id.rz_verify_ok).performClick();
		Activity picture = AppRun.next(sms);
		picture.findViewById(R.id.rz_xykrz_two_xykzm_ima).performClick();
		photograph(picture);
		AppRun.waitFor("the thumbnail", () -> ((ImageView) picture.findViewById(R.id.rz_xykrz_two_xykzm_ima)).getDrawable() != null);
		picture.findViewById(R.id.rz_xykrz_two_btn).performClick();
		Activity result = AppRun.waitForNext(picture);
		assertEquals(result.getString(R.string.rz_result_authing), text(result, R.id.rz_result_state));
		// verified: the menu item now shows the card
		result = menu(home, "A12");
		assertEquals(UIRzResult.class, result.getClass());
		assertEquals("622588******3445 招商银行信用卡", text(result, R.id.rz_result_detail));
	}

	@Test
	public void aDebitCardIsRefusedAndTheThirdRefusalOfTheDayEndsTheChecks() throws Exception {
		// Two refusals stamped now count for today, so the refusal below is the third; with no
		// track2 set, the reader's card is refused as not a credit card, and the next A12 tap is
		// stopped by the daily limit.
		merchant().creditFails.add(System.currentTimeMillis());
		merchant().creditFails.add(System.currentTimeMillis());
		UISubMain home = AppRun.readyHome();
		Activity phone = swipe(menu(home, "A12"));
		AppRun.type(phone, R.id.rz_resever_cardnum_phonenum_phone, "13912345678");
		phone.findViewById(R.id.rz_resever_cardnum_phonenum_btn).performClick();
		Activity result = AppRun.waitForNext(phone);
		assertEquals("该卡不是信用卡，请换卡重试", text(result, R.id.rz_result_detail));
		home.handleMenuAction("A12", "");
		AppRun.waitForToast("当天认证次数超限");
	}

	/** Taps verify on the first credit card screen, reads the card on the reader, and returns the phone screen. */
	private static Activity swipe(Activity one) throws Exception {
		// The reader screen finishes on its own after the read; its result must be returned by
		// hand before the first screen goes on to the phone screen.
		one.findViewById(R.id.rz_xykrz_one_btn).performClick();
		Activity reader = AppRun.waitForNext(one);
		assertEquals(LDSwipAndPIN.class, reader.getClass());
		AppRun.waitFor("the card read", () -> reader.isFinishing());
		returnTo(one, reader);
		Activity phone = AppRun.waitForNext(one);
		assertEquals(UIRzInputPhone.class, phone.getClass());
		return phone;
	}

	@Test
	public void theCombinedScreenVerifiesACreditCardOfTheBankChosen() throws Exception {
		// A failed credit status gives the credit row the fail text that the wait below looks for.
		merchant().creditStatus = "FAIL";
		AppRun.login("13800000000", "123456");
		// No screen opens the combined screen, so it is started from its own intent.
		Activity auth = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), RealNameAuth.class));
		AppRun.waitFor("the statuses", () -> auth.getString(R.string.credit_done_fail).equals(text(auth, R.id.credit)));
		auth.findViewById(R.id.credit).performClick();
		Activity form = AppRun.next(auth);
		// The card number belongs to 招商银行, so choosing 中国工商银行 is refused before the matching bank
		// is tried.
		bankAndCard(form, "中国工商银行", "6225880112233445");
		form.findViewById(R.id.regist_step01).performClick();
		AppRun.waitForToast("卡号与所选银行不符");
		bankAndCard(form, "招商银行", "6225880112233445");
		form.findViewById(R.id.regist_step01).performClick();
		AppRun.waitFor("the form to close", () -> form.isFinishing());
		returnTo(auth, form);
		assertEquals(auth.getString(R.string.credit_done_success), text(auth, R.id.credit));
		assertEquals("SUCC", merchant().creditStatus);
	}
}
