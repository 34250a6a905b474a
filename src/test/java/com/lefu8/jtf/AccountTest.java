/*
 * Drives account flows through the real screens from the app's launch via AppRun: registering with
 * an SMS code, a visitor asking to become a merchant, resetting a forgotten password, and the
 * four-step user name recovery. Each test acts as a user would, typing and clicking, then waits
 * for the toast, dialog or next activity before going on. SMS codes and stored accounts are read
 * from AppRun's server.
 */
package com.lefu8.jtf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsafen.zyt.ui.UIFindPwd;
import com.jalsafen.zyt.ui.UIFindUserName;
import com.jalsafen.zyt.ui.UILogin;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.ui.UISubMain;
import com.jalsafen.zyt.ui.common.RegisterStepOne;
import com.jalsafen.zyt.ui.common.RegisterStepThree;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Register and recover an account against the stand-in, from the app's start. */
public class AccountTest extends AppTest {

	@Test
	public void registerRefusesAWrongCodeThenOpensTheMainScreen() throws Exception {
		Activity login = AppRun.loginScreen();
		login.findViewById(R.id.main_head_right_text).performClick();
		Activity register = AppRun.next(login);
		assertTrue(register instanceof RegisterStepThree);

		AppRun.type(register, R.id.phone_num, "13911112222");
		register.findViewById(R.id.get_sms_code).performClick();
		AppRun.waitForToast(register.getString(R.string.fu_veri_code_succ_tip));
		AppRun.type(register, R.id.your_pwd, "abc12345");
		// Submitting before any SMS code has been typed must be refused with the code hint.
		register.findViewById(R.id.simple_regist).performClick();
		AppRun.waitForToast(register.getString(R.string.regist_sms_code_hint));
		// Picks a code that cannot match: 111111 if the server sent 000000, otherwise 000000.
		AppRun.type(register, R.id.sms_code, "000000".equals(AppRun.server.getSmsCode("13911112222")) ? "111111" : "000000");
		register.findViewById(R.id.simple_regist).performClick();
		AppRun.waitForToast(register.getString(R.string.regist_sms_code_not_match));

		AppRun.type(register, R.id.sms_code, AppRun.server.getSmsCode("13911112222"));
		register.findViewById(R.id.simple_regist).performClick();
		Activity main = AppRun.waitForNext(register);
		assertTrue(main instanceof UINavi);

		// the new user is a visitor: the Me tab shows the visitor and the phone, asks the server nothing
		main.findViewById(R.id.main_wo).performClick();
		// The Me tab's screen lives inside the TabActivity, so it is fetched from its local
		// activity manager rather than started.
		Activity me = ((TabActivity) main).getLocalActivityManager().getCurrentActivity();
		assertEquals(register.getString(R.string.tourist), ((TextView) me.findViewById(R.id.sub_merchant_new_shopname)).getText().toString());
		assertEquals("13911112222", ((TextView) me.findViewById(R.id.sub_merchant_new_phnum)).getText().toString());
		// no service line known: About us shows it blank
		((ListView) me.findViewById(R.id.merchant_funcs_list_listvie_n)).performItemClick(null, 6, 0);
		assertEquals("客服电话：", ((TextView) AppRun.next(me).findViewById(R.id.about_us_phone)).getText().toString());
	}

	@Test
	public void aVisitorAsksToBecomeAMerchantAndCallsAPromoter() throws Exception {
		// The account goes straight into the server's store, skipping the SMS flow, and the login
		// lands on a visitor account.
		AppRun.server().getStore().register("13911112222", "abc12345");
		Activity main = AppRun.login("13911112222", "abc12345");
		UISubMain home = (UISubMain) ((TabActivity) main).getLocalActivityManager().getCurrentActivity();
		// Menu action A01 on this account must first ask for confirmation; the positive button
		// leads to the promoter list.
		home.handleMenuAction("A01", "");
		AppRun.waitForDialog("您当前为体验用户，是否注册成为商户？");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Activity promoters = AppRun.waitForNext(home);
		assertTrue(promoters instanceof RegisterStepOne);

		ListView list = (ListView) promoters.findViewById(R.id.register_one_list);
		assertEquals("王经理 13700001111", list.getAdapter().getItem(0));
		assertEquals(Color.BLACK, ((TextView) list.getChildAt(0)).getCurrentTextColor());
		list.performItemClick(null, 0, 0);
		// Tapping a promoter starts a call intent that dials the number shown after the name.
		Intent call = Shadows.shadowOf(promoters).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13700001111", call.getDataString());
	}

	@Test
	public void forgottenPasswordIsResetAndTheNewOneLogsIn() throws Exception {
		Activity login = AppRun.loginScreen();
		login.findViewById(R.id.find_pwd_001).performClick();
		Activity find = AppRun.next(login);
		assertTrue(find instanceof UIFindPwd);

		AppRun.type(find, R.id.phone_num, "13800000000");
		find.findViewById(R.id.get_sms_code).performClick();
		AppRun.waitForToast(find.getString(R.string.fu_veri_code_succ_tip));
		AppRun.type(find, R.id.sms_code, AppRun.server.getSmsCode("13800000000"));
		// The reset step returns to the login screen, and the new password reaches the user only
		// by SMS.
		find.findViewById(R.id.regist_step03).performClick();
		Activity back = AppRun.waitForNext(find);
		assertTrue(back instanceof UILogin);

		List<String> sms = AppRun.server.getSmsTexts("13800000000");
		String text = sms.get(sms.size() - 1);
		// Keeps a six-digit run at the end of the text: for "new password 654321." the first
		// replacement leaves 654321, and the second finds no non-digit to strip.
		String password = text.replaceAll("\\D*(\\d{6})\\D*$", "$1").replaceAll(".*\\D", "");
		assertNotNull(password);
		AppRun.type(back, R.id.login_username_et_001, "13800000000");
		AppRun.type(back, R.id.login_pwd_et_001, password);
		back.findViewById(R.id.login_btn_001).performClick();
		assertTrue(AppRun.waitForNext(back) instanceof UINavi);
	}

	/** Nothing in the app starts this screen (no line names it), so the test opens it directly. */
	@Test
	public void findUserNameInFourSteps() throws Exception {
		// Opened straight from an explicit intent on the application context.
		Activity find = AppRun.start(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), UIFindUserName.class));
		AppRun.type(find, R.id.fu_name_et_001, "张三");
		AppRun.type(find, R.id.fu_certi_et_001, "110101198001010011");
		AppRun.type(find, R.id.fu_card_et_001, "6222020200998877665");
		find.findViewById(R.id.next_btn_001).performClick();
		// The steps are layouts of one activity, so progress shows as the next step becoming
		// visible, not as a new screen.
		AppRun.waitFor("the phone step", () -> find.findViewById(R.id.step_03_layout).getVisibility() == View.VISIBLE);

		AppRun.type(find, R.id.fu_phoneno_et_001, "13800000000");
		find.findViewById(R.id.fu_veri_code_btn_001).performClick();
		AppRun.waitForToast(find.getString(R.string.fu_veri_code_succ_tip));
		AppRun.type(find, R.id.fu_veri_code_et_001, AppRun.server.getSmsCode("13800000000"));
		find.findViewById(R.id.next_btn_003).performClick();
		AppRun.waitFor("the password step", () -> find.findViewById(R.id.step_04_layout).getVisibility() == View.VISIBLE);

		AppRun.type(find, R.id.fu_pwd_et_001, "abcd1234");
		AppRun.type(find, R.id.fu_pwd_again_et_001, "abcd1234");
		find.findViewById(R.id.next_btn_004).performClick();
		AppRun.waitForToast(find.getString(R.string.fu_finish_tip));
		// Checks the store itself, so the reset is proven on the server side and not by a toast
		// alone.
		assertEquals(true, AppRun.server.getStore().passwordMatches(AppRun.server.getStore().merchantByUser("13800000000"), "abcd1234"));
	}
}
