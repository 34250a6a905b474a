/*
 * Static helpers the screens call for feedback, checks and conversions. Toasts, the progress
 * dialog and confirm dialogs all pass through onMainThread, so callers on any thread may use them;
 * the one progress dialog and the last toast live in static fields shared by every caller, so each
 * showProgress needs a later dismissProgress. Reader state is read from and written to
 * AppContext's static fields. The card, amount, trace-number and error-code formatters are pure
 * string functions. The cache pair turns an object into Base64 text stored through AppContext
 * under a key, and readCache turns it back. Many methods only forward to another with the same
 * arguments.
 */
package com.jalsafen.zyt.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalsafen.utils.iso8583.util.HexUtil;
import com.jalsafen.utils.net.common.DataUtils;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.parse.CryptoUtil;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.ui.UILogin;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.lefu8.jtf.R;

/**
 * Helpers the screens share: messages and dialogs, network state, the reader's state, formats of
 * card numbers, amounts and codes, and small file caches.
 */
public class AppUtils {

	/** What a dialog runs when the user agrees; a screen implements one of the three. */
	public interface ActionCallback {
		/**
		 * Dialogs call onConfirm, which falls through onAction to execute, so overriding any one
		 * of the three is enough. With none overridden, agreeing does nothing.
		 */
		default void execute() {
		}

		default void onAction() {
			execute();
		}

		default void onConfirm() {
			onAction();
		}
	}

	/**
	 * Only the latest progress dialog is referenced here. showProgress closes the previous one
	 * first, so one dismissProgress always closes what is on screen.
	 */
	private static ProgressDialog progressDialog;
	/**
	 * The last toast made. cancelToast can only cancel this one.
	 */
	private static Toast toast;

	// =========================messages=========================
	/** Callers show messages and dialogs from worker threads as well: they are made on the main thread. */
	private static void onMainThread(Runnable work) {
		// Looper.myLooper() is null on a thread without a looper, which never equals the main
		// looper, so such threads take the post branch.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			work.run();
		} else {
			// Posted work runs later, in posting order. A showProgress followed by a
			// dismissProgress from a worker thread therefore still shows and then dismisses, in
			// that order.
			new Handler(Looper.getMainLooper()).post(work);
		}
	}

	public static void showToast(final Context context, final String message) {
		onMainThread(new Runnable() {
			@Override
			public void run() {
				toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
				toast.show();
			}
		});
	}

	public static void showMessage(Context context, String message) {
		showToast(context, message);
	}

	public static void showTip(Context context, String message) {
		showToast(context, message);
	}

	public static void cancelToast() {
		if (toast != null) {
			toast.cancel();
		}
	}

	/** Text for the reader's screen; shown on the phone. */
	public static void showOnDevice(String line1, String line2, int seconds) {
		showToast(AppContext.getInstance(), line1 + " " + line2);
	}

	public static void showDeviceWarning(String line1, String line2, int seconds) {
		showOnDevice(line1, line2, seconds);
	}

	public static void showProgress(final Context context) {
		onMainThread(new Runnable() {
			@Override
			public void run() {
				// Closes any dialog still showing before the field is replaced. Otherwise an
				// earlier dialog would lose its only reference and could not be dismissed.
				dismissProgress();
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage("请稍候...");
				// The user cannot close it with back, so the caller's dismiss is the only way it
				// goes.
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		});
	}

	public static void showProgressDialog(Context context) {
		showProgress(context);
	}

	public static void showLoading(Context context) {
		showProgress(context);
	}

	public static void showBusyDialog(Context context) {
		showProgress(context);
	}

	public static void showCheckingDialog(Context context) {
		showProgress(context);
	}

	public static void dismissProgress() {
		onMainThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// Cleared even when the dialog was not showing, so a second dismiss finds null and
				// does nothing.
				progressDialog = null;
			}
		});
	}

	public static void dismissProgressDialog() {
		dismissProgress();
	}

	public static void dismissLoading() {
		dismissProgress();
	}

	public static void hideLoading() {
		dismissProgress();
	}

	public static void dismissBusyDialog() {
		dismissProgress();
	}

	public static void hideCheckingDialog() {
		dismissProgress();
	}

	public static void dismissDialog() {
		dismissProgress();
	}

	/**
	 * The callback runs only on the confirm button. The cancel button has no listener and just
	 * closes the dialog.
	 */
	private static void confirm(final Context context, final String message, final ActionCallback callback) {
		onMainThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(context).setMessage(message)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								callback.onConfirm();
							}
						}).setNegativeButton("取消", null).show();
			}
		});
	}

	/** A visitor is asked to register as a merchant. */
	public static void showRegisterDialog(Context context, ActionCallback callback) {
		confirm(context, "您当前为体验用户，是否注册成为商户？", callback);
	}

	public static void showTouristDialog(Context context, ActionCallback callback) {
		showRegisterDialog(context, callback);
	}

	/** Runs the callback for a logged-in user, else sends the user to log in. */
	public static void checkLogin(Context context, ActionCallback callback) {
		if (AppContext.isLoggedIn()) {
			callback.onConfirm();
		} else {
			promptLogin(context);
		}
	}

	public static void promptLogin(Context context) {
		showToast(context, "请先登录");
		context.startActivity(new Intent(context, UILogin.class));
	}

	public static void showLoginRequired(Context context) {
		promptLogin(context);
	}

	// =========================network=========================
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no default network, which the null check
		// below turns into false.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isNetworkConnected(Context context) {
		return isNetworkAvailable(context);
	}

	public static boolean checkNetwork(Context context) {
		return isNetworkAvailable(context);
	}

	public static boolean checkConnection(Context context) {
		return isNetworkAvailable(context);
	}

	/** No network: offers the phone's network settings. */
	public static void showNetworkSettings(final Context context) {
		onMainThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(context).setMessage("网络不可用，是否设置网络？")
						.setPositiveButton("设置", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
							}
						}).setNegativeButton("取消", null).show();
			}
		});
	}

	public static void showNetworkSetting(Context context) {
		showNetworkSettings(context);
	}

	public static void showNetworkSettingDialog(Context context) {
		showNetworkSettings(context);
	}

	public static void showNetworkDialog(Context context) {
		showNetworkSettings(context);
	}

	public static void showNetworkError(Context context) {
		showNetworkSettings(context);
	}

	public static void showNetworkTip(Context context) {
		showNetworkSettings(context);
	}

	public static void showNetworkUnavailable(Context context) {
		showNetworkSettings(context);
	}

	public static void showNoNetwork(Context context) {
		showNetworkSettings(context);
	}

	public static void showNoNetworkDialog(Context context) {
		showNetworkSettings(context);
	}

	public static void showNoNetworkTip(Context context) {
		showNetworkSettings(context);
	}

	public static void promptNetworkSettings(Context context) {
		showNetworkSettings(context);
	}

	public static void showConnectionDialog(Context context) {
		showNetworkSettings(context);
	}

	public static void showCommError(Context context) {
		showToast(context, context.getString(R.string.error_net));
	}

	public static void showConnectionError(Context context) {
		showCommError(context);
	}

	/**
	 * Shows the failures every request can have (33 bad reply, 35 server error, 36 network);
	 * false leaves any other failure to the caller.
	 */
	public static boolean handleError(Context context, ApiException e) {
		// Codes 33 and 35 show the request error text with the code filled in, for example code 35
		// formats as "35". Code 36 shows the network error text. Any other code shows nothing and
		// returns false.
		switch (e.getCode()) {
		case 33:
		case 35:
			showToast(context, context.getString(R.string.error_request, e.getCode() + ""));
			return true;
		case 36:
			showCommError(context);
			return true;
		default:
			return false;
		}
	}

	public static boolean handleApiError(Context context, ApiException e) {
		return handleError(context, e);
	}

	public static boolean handleApiException(Context context, ApiException e) {
		return handleError(context, e);
	}

	public static boolean handleException(Context context, ApiException e) {
		return handleError(context, e);
	}

	public static boolean handleCommonError(Context context, ApiException e) {
		return handleError(context, e);
	}

	public static boolean handleRequestError(Context context, ApiException e) {
		return handleError(context, e);
	}

	public static boolean handleKnownError(Context context, ApiException e) {
		return handleError(context, e);
	}

	public static boolean handleNetworkException(Context context, ApiException e) {
		return handleError(context, e);
	}

	// =========================permissions=========================
	public static boolean checkPermission(Context context) {
		// checkCallingOrSelfPermission also covers the app's own process, so this reports whether
		// the app holds the storage write permission.
		return context.checkCallingOrSelfPermission(
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	public static void requestPermission(Context context) {
		// Runtime requests exist only from API 23 and need an Activity. Below 23 the permission is
		// granted at install. The result reaches the activity's onRequestPermissionsResult with
		// request code 1.
		if (context instanceof Activity && Build.VERSION.SDK_INT >= 23) {
			((Activity) context).requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
		}
	}

	// =========================reader=========================
	/** Audio readers follow the jack, the BBPOS Bluetooth reader its flag, the others the search. */
	public static boolean isDeviceConnected(DeviceType type) {
		// Switching on an enum calls ordinal(), so a null type throws NullPointerException.
		switch (type) {
		case ME11:
		case M1210:
			return AppContext.deviceConnected;
		case M188:
			return AppContext.btBbposConnected;
		default:
			// Any other type counts as connected only when it is the device recorded in
			// AppContext.getConnectedDevice().
			return AppContext.getConnectedDevice() == type;
		}
	}

	public static boolean isConnected(DeviceType type) {
		return isDeviceConnected(type);
	}

	public static boolean isDeviceReady(DeviceType type) {
		return isDeviceConnected(type);
	}

	public static boolean isDeviceAvailable(DeviceType type) {
		return isDeviceConnected(type);
	}

	public static boolean checkDeviceType(DeviceType type) {
		return isDeviceConnected(type);
	}

	/** The reader chosen for this account is of this type. */
	public static boolean isDeviceType(DeviceType type) {
		return AppContext.getDeviceType() == type;
	}

	public static boolean isCurrentDevice(DeviceType type) {
		return isDeviceType(type);
	}

	public static boolean isDeviceBound(DeviceType type) {
		return AppContext.isDeviceBound() && isDeviceType(type);
	}

	public static void setDeviceType(DeviceType type) {
		AppContext.setDeviceType(null, type);
	}

	public static void setCurrentDevice(DeviceType type) {
		setDeviceType(type);
	}

	public static void trackEvent(DeviceType type) {
		setDeviceType(type);
	}

	/** A reader set up for this account can trade. */
	public static boolean canTrade(Context context) {
		return AppContext.getDeviceType() != DeviceType.NULL && AppContext.isDeviceInitialized();
	}

	public static boolean checkReady(Context context) {
		return canTrade(context);
	}

	public static void showCannotTradeTip(Context context) {
		showToast(context, "请先绑定并初始化刷卡器");
	}

	public static void promptNotReady(Context context) {
		showCannotTradeTip(context);
	}

	public static void showNotReady(Context context) {
		showCannotTradeTip(context);
	}

	/** The reader's operation is over; tells whether it is still connected. */
	public static boolean resetDevice(DeviceType type) {
		return isDeviceConnected(type);
	}

	public static void resetState(Context context) {
		resetDevice(AppContext.getDeviceType());
	}

	public static void cleanUp() {
		resetDevice(AppContext.getDeviceType());
	}

	public static void release() {
		resetDevice(AppContext.getDeviceType());
	}

	public static void notifyError() {
		resetDevice(AppContext.getDeviceType());
	}

	/** The reader is let go: the next trade connects it again. */
	public static void releaseDevice(DeviceType type) {
		// Only clears the record when the given type is the connected one. Releasing a different
		// type leaves the current connection as it is.
		if (AppContext.getConnectedDevice() == type) {
			AppContext.setConnectedDevice(DeviceType.NULL);
		}
	}

	public static void disconnect(DeviceType type) {
		releaseDevice(type);
	}

	// =========================formats=========================
	/** Shows the first six and last four digits. */
	public static String maskCardNo(String cardNo) {
		// Numbers shorter than 11 characters, and null, come back unchanged. At 11 there is one
		// star; at 10 the kept head and tail would already meet.
		if (cardNo == null || cardNo.length() < 11) {
			return cardNo;
		}
		// Example: "6222021234567890" keeps "622202" and "7890" and masks 6 digits, giving
		// "622202******7890".
		return maskString(cardNo, 6, cardNo.length() - 4);
	}

	public static String maskCardNumber(String cardNo) {
		return maskCardNo(cardNo);
	}

	public static String maskNumber(String cardNo) {
		return maskCardNo(cardNo);
	}

	public static String formatCardNo(String cardNo) {
		return maskCardNo(cardNo);
	}

	public static String formatCardNumber(String cardNo) {
		return maskCardNo(cardNo);
	}

	/** Stars in place of the characters from start to end (exclusive). */
	public static String maskString(String s, int start, int end) {
		// Requires 0 <= start and end <= s.length(), else substring throws
		// StringIndexOutOfBoundsException.
		StringBuilder sb = new StringBuilder(s.substring(0, start));
		for (int i = start; i < end; i++) {
			sb.append('*');
		}
		return sb.append(s.substring(end)).toString();
	}

	/** "12.34" (yuan) to the 12-digit amount in fen of field 4, "000000001234". */
	public static String formatAmount(String amount) {
		// movePointRight(2) turns yuan into fen without floating-point error, and longValue drops
		// what lies beyond. "12.34" gives 1234 and "12.345" gives 1234. A blank or non-numeric
		// string throws NumberFormatException.
		long fen = new BigDecimal(amount.trim()).movePointRight(2).longValue();
		// Zero-padded to 12 digits: 1234 becomes "000000001234".
		return String.format("%012d", fen);
	}

	public static String convertAmount(String amount) {
		return formatAmount(amount);
	}

	public static String toAmount(String amount) {
		return formatAmount(amount);
	}

	public static String parseAmount(String amount) {
		return formatAmount(amount);
	}

	public static String toIsoAmount(String amount) {
		return formatAmount(amount);
	}

	/** The next trace or serial number, six digits, after 999999 back to 000001. */
	public static String formatTraceNo(int no) {
		// Any value outside 1..999999 restarts at 1. So 1000000 and 0 both give "000001", while 42
		// gives "000042".
		if (no > 999999 || no < 1) {
			no = 1;
		}
		return String.format("%06d", no);
	}

	public static String formatSerial(int no) {
		return formatTraceNo(no);
	}

	public static String formatSerialNo(int no) {
		return formatTraceNo(no);
	}

	public static String formatNo(int no) {
		return formatTraceNo(no);
	}

	public static String formatSixDigits(int no) {
		return formatTraceNo(no);
	}

	public static String formatDate(Date date, String pattern) {
		// A new SimpleDateFormat on each call, since one instance must not be shared between
		// threads. It uses the default locale.
		return new SimpleDateFormat(pattern).format(date);
	}

	public static byte[] hexToBytes(String hex) {
		return HexUtil.hexToBytes(hex);
	}

	public static byte[] hexStringToBytes(String hex) {
		return hexToBytes(hex);
	}

	public static byte[] toBytes(String hex) {
		return hexToBytes(hex);
	}

	public static byte[] stringToBytes(String hex) {
		return hexToBytes(hex);
	}

	/** The MAC block (hex text) as the bytes the reader computes the MAC over. */
	public static byte[] padData(String hex) {
		return hexToBytes(hex);
	}

	public static byte[] toMacInput(String hex) {
		return hexToBytes(hex);
	}

	public static byte[] toMacData(String hex) {
		return hexToBytes(hex);
	}

	public static byte[] toMacBytes(String hex) {
		return hexToBytes(hex);
	}

	public static String formatMacData(String hex) {
		return hex.toUpperCase();
	}

	/** The host's reply code (field 39) as the ASCII bytes the reader's IC step takes. */
	public static byte[] asciiToBytes(String text) {
		// getBytes() uses the platform default charset. For ASCII codes every character is one
		// byte, so "00" gives 0x30 0x30.
		return text.getBytes();
	}

	public static byte[] responseCodeToBytes(String code) {
		return asciiToBytes(code);
	}

	public static byte[] encodeResponseCode(String code) {
		return asciiToBytes(code);
	}

	public static byte[] toOnlineResponseData(String code) {
		return asciiToBytes(code);
	}

	/** The exception code at the head of the host's error text ("code:text" or "code|text"). */
	public static String extractErrorCode(String errMsg) {
		if (errMsg == null) {
			return "";
		}
		String code = errMsg;
		// The code ends at whichever of ':' and '|' comes first. When neither occurs, end stays -1
		// and the whole text is returned trimmed.
		int end = code.indexOf(':');
		int bar = code.indexOf('|');
		// Example: for "A1|x:y" the bar (2) comes before the colon (4), so the result is "A1". For
		// "A1:bad" there is no bar, so the colon's index is kept and the result is also "A1".
		if (end < 0 || (bar >= 0 && bar < end)) {
			end = bar;
		}
		if (end >= 0) {
			code = code.substring(0, end);
		}
		return code.trim();
	}

	public static String parseErrorCode(String errMsg) {
		return extractErrorCode(errMsg);
	}

	public static String normalizeCode(String errMsg) {
		return extractErrorCode(errMsg);
	}

	/** Hex of the password's MD5, as the host stores it. */
	public static String encryptPassword(String password) {
		return CryptoUtil.hashHex(password);
	}

	public static boolean isMobileNumber(String phone) {
		// Eleven digits beginning with 1, for example "13800000000". matches needs the whole
		// string to fit, so spaces or a leading + fail.
		return phone != null && phone.matches("1\\d{10}");
	}

	public static boolean isPhoneNumber(String phone) {
		return isMobileNumber(phone);
	}

	public static boolean isValidPhone(String phone) {
		return isMobileNumber(phone);
	}

	public static boolean isValidUsername(String username) {
		return username != null && username.matches("[A-Za-z0-9_]{4,20}");
	}

	public static boolean isValidBankCard(String cardNo) {
		// Only checks for 13 to 19 digits. No check digit is tested.
		return cardNo != null && cardNo.matches("\\d{13,19}");
	}

	/** The bank of a settlement card: its code where no name is known. */
	public static void showBankInfo(ImageView logo, TextView name, String bankCode) {
		name.setText(bankCode);
	}

	// =========================files and caches=========================
	/** The file's bytes, or null when it cannot be read. */
	public static byte[] readFile(String path) {
		try {
			// A missing file throws FileNotFoundException, an IOException, so it also gives null.
			FileInputStream in = new FileInputStream(path);
			try {
				return DataUtils.readBytes(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	public static byte[] readFileBytes(String path) {
		return readFile(path);
	}

	public static String readStream(InputStream in, String charset) throws IOException {
		try {
			// Closes the caller's stream even when reading fails. An unknown charset name throws
			// UnsupportedEncodingException, which is an IOException.
			return new String(DataUtils.readBytes(in), charset);
		} finally {
			in.close();
		}
	}

	public static Bitmap decodeBitmap(String path, int width, int height) {
		return BitmapUtil.decodeFile(path, width, height);
	}

	public static void saveBitmap(Bitmap bitmap, int quality, int maxKb, String path) {
		BitmapUtil.saveBitmap(bitmap, quality, maxKb, path);
	}

	/** An object as Base64 text of its serialized form, as deserialize reads it. */
	public static String serialize(Object data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// data must be Serializable, else writeObject throws NotSerializableException. saveCache
		// catches it as an IOException.
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(data);
		// Closing flushes the block data ObjectOutputStream buffers. Without it, toByteArray could
		// miss the tail of the object.
		out.close();
		// NO_WRAP gives one line with no breaks. deserialize decodes with the same flag.
		return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
	}

	public static Object deserialize(String data) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(data, Base64.NO_WRAP)));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}

	public static void saveCache(Context context, String key, Object data) {
		try {
			AppContext.saveValue(context, key, serialize(data));
		} catch (IOException e) {
			// A value that cannot be serialized removes the key, so readCache returns null rather
			// than an older value.
			AppContext.removeValue(context, key);
		}
	}

	/** What was saved under key, or null. */
	public static Object readCache(Context context, String key) {
		String data = AppContext.readValue(context, key);
		// A missing key and an empty stored string both read as nothing saved.
		if (TextUtils.isEmpty(data)) {
			return null;
		}
		try {
			return deserialize(data);
		} catch (Exception e) {
			return null;
		}
	}
}
