/*
 * Screen helpers in three groups. The sendMessage overloads all end in one null-checked post to a
 * Handler, with a separate delayed form. A failed ApiException either shows its text or, for "E0",
 * clears the session, opens the login screen as a new task and finishes the other screens. The
 * rest are mostly one-line aliases of these, so behaviour changes only in the few full methods.
 * navigateTo and initStatusBar act only partly when the Context is not an Activity.
 */
package com.jalsafen.zyt.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.WindowManager;

import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.SessionManager;
import com.jalsafen.zyt.ui.UILogin;
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.util.constant.EntryMode;

/**
 * Posting to a screen's Handler, and what a screen does with a failed request of its own.
 */
public class HandlerUtil {

	/**
	 * A null handler drops the message silently instead of throwing.
	 */
	public static void sendMessage(Handler handler, int what, int arg1, int arg2, Object obj) {
		if (handler == null) {
			return;
		}
		// obtainMessage reuses a Message from the shared pool rather than allocating one; it goes
		// to the end of the handler's queue and is handled on that handler's thread.
		Message msg = handler.obtainMessage(what, arg1, arg2, obj);
		handler.sendMessage(msg);
	}

	public static void sendMessage(Handler handler, int what) {
		sendMessage(handler, what, 0, 0, null);
	}

	public static void sendMessage(Handler handler, int what, Object obj) {
		sendMessage(handler, what, 0, 0, obj);
	}

	public static void sendMessage(Handler handler, int what, int arg1) {
		sendMessage(handler, what, arg1, 0, null);
	}

	public static void sendMessage(Handler handler, int what, int arg1, Object obj) {
		sendMessage(handler, what, arg1, 0, obj);
	}

	public static void sendMessage(Handler handler, int what, int arg1, int arg2) {
		sendMessage(handler, what, arg1, arg2, null);
	}

	public static void send(Handler handler, int what) {
		sendMessage(handler, what);
	}

	public static void send(Handler handler, int what, Object obj) {
		sendMessage(handler, what, obj);
	}

	public static void send(Handler handler, int what, int arg1, int arg2) {
		sendMessage(handler, what, arg1, arg2);
	}

	/**
	 * This overload takes a long as its fourth argument and delays the message, while the int
	 * overload above sets arg2 instead; send(h, w, 1, 500) picks the int one and sets arg2 to 500,
	 * while 500L picks this one.
	 */
	public static void send(Handler handler, int what, int arg1, long delayMillis) {
		sendMessageDelayed(handler, what, arg1, delayMillis);
	}

	public static void sendEmptyMessage(Handler handler, int what) {
		sendMessage(handler, what);
	}

	public static void sendEmpty(Handler handler, int what) {
		sendMessage(handler, what);
	}

	public static void sendObject(Handler handler, int what, Object obj) {
		sendMessage(handler, what, obj);
	}

	public static void sendObjectMessage(Handler handler, int what, Object obj) {
		sendMessage(handler, what, obj);
	}

	public static void sendMessageWithObj(Handler handler, int what, Object obj) {
		sendMessage(handler, what, obj);
	}

	public static void sendTextMessage(Handler handler, int what, String text) {
		sendMessage(handler, what, text);
	}

	public static void sendArg(Handler handler, int what, int arg1) {
		sendMessage(handler, what, arg1);
	}

	public static void sendArgMessage(Handler handler, int what, int arg1) {
		sendMessage(handler, what, arg1);
	}

	public static void sendMessageWithArg(Handler handler, int what, int arg1) {
		sendMessage(handler, what, arg1);
	}

	public static void sendMessageWithArg(Handler handler, int what, int arg1, Object obj) {
		sendMessage(handler, what, arg1, obj);
	}

	public static void sendArgsMessage(Handler handler, int what, int arg1, int arg2) {
		sendMessage(handler, what, arg1, arg2);
	}

	/**
	 * Only what and arg1 are set, so arg2 is 0 and obj is null; the delay counts from the moment
	 * of the call.
	 */
	public static void sendMessageDelayed(Handler handler, int what, int arg1, long delayMillis) {
		if (handler == null) {
			return;
		}
		handler.sendMessageDelayed(handler.obtainMessage(what, arg1, 0), delayMillis);
	}

	/**
	 * A request failed with the host's reason: an expired login ("E0") sends the user to log in
	 * again, any other reason is shown.
	 */
	public static void handleApiException(Context context, ApiException e) {
		// The check is on the exception's message, exact and case-sensitive; a null message falls
		// to the else branch.
		if ("E0".equals(e.getMessage())) {
			relogin(context);
		} else {
			// A null or empty message shows the code instead, e.g. code 500 gives "请求失败(500)".
			AppUtils.showToast(context, TextUtils.isEmpty(e.getMessage()) ? "请求失败(" + e.getCode() + ")" : e.getMessage());
		}
	}

	/**
	 * The session is cleared before the login screen starts, so that screen opens with no session;
	 * FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
	 */
	private static void relogin(Context context) {
		AppUtils.showToast(context, "登录已过期，请重新登录");
		logout(context);
		Intent intent = new Intent(context, UILogin.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		SessionManager.getInstance().finishAll();
	}

	public static void handleSpecialError(Context context, ApiException e) {
		handleApiException(context, e);
	}

	public static void redirectToLogin(Context context, ApiException e) {
		handleApiException(context, e);
	}

	public static void showApiError(Context context, ApiException e) {
		handleApiException(context, e);
	}

	public static void showErrorDialog(Context context, ApiException e) {
		handleApiException(context, e);
	}

	public static void relogin(Context context, ApiException e) {
		handleApiException(context, e);
	}

	public static void onTokenInvalid(Context context, ApiException e) {
		handleApiException(context, e);
	}

	public static void handleSessionError(Context context, ApiException e) {
		handleApiException(context, e);
	}

	public static void handleSessionLost(Context context, ApiException e) {
		handleApiException(context, e);
	}

	public static void handleDeviceError(Context context, ApiException e) {
		handleApiException(context, e);
	}

	public static void handleNotFound(Context context, ApiException e) {
		handleApiException(context, e);
	}

	public static void processException(Context context, ApiException e) {
		handleApiException(context, e);
	}

	/** Ends the session; the username stays for the next login. */
	public static void logout(Context context) {
		AppContext.clearSession(context);
	}

	/** Back to the main screen; the tab given is kept in AppContext.entryMode. */
	public static void navigateTo(Context context, EntryMode mode) {
		// The tab goes into a static field before the start, so it is already set when the started
		// screen runs.
		AppContext.entryMode = mode;
		Intent intent = new Intent(context, UINavi.class);
		// FLAG_ACTIVITY_CLEAR_TOP closes every screen above a main screen already in the task, so
		// Back does not return to them.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
		// With a non-Activity context the main screen still starts, but no screen is finished.
		if (context instanceof Activity) {
			((Activity) context).finish();
		}
	}

	public static void initStatusBar(Context context) {
		// API 19 is the first level with FLAG_TRANSLUCENT_STATUS; below it, or for a non-Activity
		// context, the window is left unchanged.
		if (context instanceof Activity && Build.VERSION.SDK_INT >= 19) {
			((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}
}
