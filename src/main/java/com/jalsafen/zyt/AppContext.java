/*
 * Android application object holding the app's shared state. Static fields carry the data of the
 * trade under way and the flags screens set and read for one another, and static methods wrap one
 * private SharedPreferences file. Each setter commits at once, and many getters are aliases that
 * return one stored value under another name. onCreate must run before the getters that take no
 * context, since they reach preferences through the stored instance. The reader part remembers
 * Bluetooth readers per type, tracks which reader is connected, and for audio-jack readers watches
 * headset plug events to ask the reader for its serial.
 */
package com.jalsafen.zyt;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.zyt.common.device.BtDevice;
import com.jalsafen.zyt.common.device.ConnectionType;
import com.jalsafen.zyt.common.model.TransFeeList;
import com.jalsafen.zyt.common.model.UserInfo;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.ErrorCodeTable;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.util.constant.EntryMode;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

/**
 * The application: the session and settings kept in preferences, and the data of the trade under
 * way, which the screens of one trade hand on to each other in static fields.
 */
public class AppContext extends Application {

	/**
	 * Name of the single private preferences file that every setter and getter here uses.
	 */
	private static final String PREFS = "jtf_prefs";

	/**
	 * Set in onCreate; prefs(null), getAppType and the screen-size getters go through it, so they
	 * throw NullPointerException before then.
	 */
	private static AppContext instance;

	// --- data of the trade under way ---
	public static String amount = "";
	public static String formattedAmount;
	public static String amountText;
	public static String tradeAmount;
	public static String rechargeAmount;
	public static String rechargePhone;
	public static String ccpbAmount;
	public static String cardType;
	public static String pan;
	public static String cardNo;
	public static String creditCardNo;
	public static String maskedCreditCardNo;
	public static String expiryDate;
	public static String cardSequenceNumber;
	public static String track2;
	public static String pinBlock;
	public static String field55;
	/**
	 * Six-digit batch and trace numbers, starting at 000001 in each process.
	 */
	public static String batchNo = "000001";
	public static String traceNo = "000001";
	public static String retrievalReferenceNumber;
	public static String sourceBatchNo;
	public static String sourcePosRequestId;
	public static boolean hasSourceBatchNo;
	public static String additionalData;
	/** DF40 sent with every purchase, before any cardholder check. */
	public static String idCheckTagValue = "";
	public static int purchaseTime;
	/**
	 * getCustomField632 and its aliases return this as ISO field 63.2; empty text until a fee type
	 * is chosen.
	 */
	public static String transFeeType = "";
	public static String bankName;
	public static boolean isCreditCard;
	public static String selectedPan;
	public static String repealOrderNo;
	public static String lastErrorCode;
	public static long requestTime;
	public static String mcc;
	public static String random;
	public static String isKeyboard;
	public static String merchantIdPart1;
	public static String merchantIdPart2;
	public static boolean isIdle;
	public static EntryMode entryMode;

	// --- state shared between screens ---
	public static boolean tradeFinished;
	public static boolean tradeSucceeded;
	public static boolean signSucceeded;
	public static boolean refreshOrderList;
	public static boolean historyUpdated;
	public static boolean refreshCardList;
	public static boolean refreshBindCards;
	public static String historyUpdatedCardNo = "";
	public static boolean initialized;
	public static boolean reloginRequired;
	public static boolean homeNeedsRefresh;
	public static boolean accountNeedsRefresh;
	public static boolean hqbOpened;
	public static boolean deviceListening;
	public static boolean deviceReady;
	public static boolean isOpen;
	public static boolean skipMe11Resume;
	public static boolean mainInfoLoadFailed;
	public static boolean showUpdateProgress;
	public static String extraInfo;
	public static String raiseDescribe;
	public static String servicePhone;
	public static String appVersion = "";
	public static UserInfo userInfo;
	/**
	 * Error code to message map, loaded in onCreate from the stored trans_error_data text and left
	 * empty when nothing is stored or parsing fails.
	 */
	public static HashMap<String, String> transErrorMessages = new HashMap<String, String>();
	public static ErrorCodeTable errorMessages = new ErrorCodeTable();
	/** Phone models the ME11 audio reader is known to work with, and models listed for it. */
	public static String[] knownModels = new String[0];
	/**
	 * Both model lists start empty, so no model counts as known or listed until they are filled.
	 */
	public static String[] listedModels = new String[0];

	// --- reader connection ---
	/** The audio-jack reader (ME11, M1210) is plugged in. */
	public static boolean deviceConnected;
	/** The Bluetooth BBPOS reader (M188) is connected. */
	public static boolean btBbposConnected;
	/** The Bluetooth reader connected in this run, NULL when none. */
	private static DeviceType connectedDevice = DeviceType.NULL;
	/**
	 * The headset plug receiver; non-null exactly while setDeviceListening has it registered.
	 */
	private static BroadcastReceiver audioReceiver;
	/**
	 * Cache of the fee table, filled by saveTransFees or on demand by getTransFeeConfig.
	 */
	private static TransFeeList transFeeConfig;

	// --- device handles (stand-in types) ---
	public static com.landicorp.M35Reader deviceController = new com.landicorp.M35Reader();
	public static com.newland.controller.ME30Controller me30Controller = new com.newland.controller.ME30Controller();
	public static com.newland.controller.ME11Controller me11Controller = new com.newland.controller.ME11Controller();
	/**
	 * Created in onCreate with the application as context, so it is null before then.
	 */
	public static com.baidu.location.LocationClient locationClient;
	public static com.centerm.mpos.C821Controller c821Controller = new com.centerm.mpos.C821Controller();
	public static com.whty.lfmposlib.TYMpos tyMpos = new com.whty.lfmposlib.TYMpos();
	public static com.mf.mpos.lefu.MFController mfController = new com.mf.mpos.lefu.MFController();
	public static com.dspread.xpos.QposService qposService = new com.dspread.xpos.QposService();
	public static com.bbpos.M1210Controller m1210Controller = new com.bbpos.M1210Controller();
	public static com.bbpos.M188Controller m188Controller = new com.bbpos.M188Controller();
	// --- end device handles ---

	@Override
	public void onCreate() {
		super.onCreate();
		// Stored before the str calls below, since they reach preferences through prefs(null) and
		// this instance.
		instance = this;
		// the app's folder on the phone's storage, where files such as the reader's firmware go
		new java.io.File(AppPaths.rootDir).mkdirs();
		locationClient = new com.baidu.location.LocationClient(this);
		// pictures load through the server setting, as HttpClient's requests do
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this).imageDownloader(new BaseImageDownloader(this) {
			@Override
			protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
				// Only the URL is rewritten; extra passes through unchanged to the default
				// connection.
				return super.createConnection(HttpClient.serverUrl(url), extra);
			}
		}).build());
		try {
			// A failure to read the versionName leaves appVersion as empty text.
			appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			appVersion = "";
		}
		// mcc lives in both a field and preferences (see setMcc), so it is restored into the field
		// at each start.
		mcc = str("mcc");
		String messages = str("trans_error_data");
		if (!TextUtils.isEmpty(messages)) {
			try {
				transErrorMessages = com.jalsafen.utils.parse.ResponseParser.parseErrorMessages(messages);
			} catch (Exception e) {
				// Stored text that does not parse leaves an empty map rather than stopping
				// start-up.
				transErrorMessages = new HashMap<String, String>();
			}
		}
	}

	public static AppContext getInstance() {
		return instance;
	}

	// =========================preferences=========================
	private static SharedPreferences prefs(Context context) {
		// A null context falls back to the application instance; if that is also null this throws
		// NullPointerException.
		return (context != null ? context : instance).getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static String str(String key) {
		// A key never stored gives empty text, never null.
		return prefs(null).getString(key, "");
	}

	private static boolean bool(String key) {
		// A flag never stored reads as false.
		return prefs(null).getBoolean(key, false);
	}

	private static void put(Context context, String key, String value) {
		// commit writes synchronously, so the value is on disk when the setter returns.
		prefs(context).edit().putString(key, value).commit();
	}

	private static void put(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).commit();
	}

	private static void put(Context context, String key, long value) {
		prefs(context).edit().putLong(key, value).commit();
	}

	public static void saveValue(Context context, String key, String value) {
		// Stores text under any key; saveData, savePreference and putPreference below all come
		// here.
		put(context, key, value);
	}

	public static void saveData(Context context, String key, String value) {
		saveValue(context, key, value);
	}

	public static void savePreference(Context context, String key, String value) {
		saveValue(context, key, value);
	}

	public static void putPreference(Context context, String key, String value) {
		saveValue(context, key, value);
	}

	public static String readValue(Context context, String key) {
		// A key never stored gives empty text; readData and the other read methods below all come
		// here.
		return prefs(context).getString(key, "");
	}

	public static String readData(Context context, String key) {
		return readValue(context, key);
	}

	public static String readPreference(Context context, String key) {
		return readValue(context, key);
	}

	public static String getPreference(Context context, String key) {
		return readValue(context, key);
	}

	public static String getValue(Context context, String key) {
		return readValue(context, key);
	}

	public static String readLocal(Context context, String key) {
		return readValue(context, key);
	}

	public static void removeValue(Context context, String key) {
		// removeData and removePreference below do the same.
		prefs(context).edit().remove(key).commit();
	}

	public static void removeData(Context context, String key) {
		removeValue(context, key);
	}

	public static void removePreference(Context context, String key) {
		removeValue(context, key);
	}

	// =========================start=========================
	public static void setFirstLaunch(Context context, boolean first) {
		// Stored inverted as first_launch_done, so a fresh install with nothing stored counts as a
		// first launch; setFirstLaunch(false) writes true.
		put(context, "first_launch_done", !first);
	}

	public static boolean isFirstLaunch() {
		return !bool("first_launch_done");
	}

	public static void saveStartFlag(Context context, boolean flag) {
		put(context, "start_flag", flag);
	}

	// =========================session=========================
	public static void setUsername(Context context, String username) {
		// The username from setUsername; every getter below down to getXmppUserName returns this
		// same stored text.
		put(context, "username", username);
	}

	public static String getUsername() {
		return str("username");
	}

	public static String getUserName() {
		return getUsername();
	}

	public static String getLoginName() {
		return getUsername();
	}

	public static String getLoginAccount() {
		return getUsername();
	}

	public static String getLoginId() {
		return getUsername();
	}

	public static String getAccount() {
		return getUsername();
	}

	public static String getAccountNo() {
		return getUsername();
	}

	public static String getAccountId() {
		return getUsername();
	}

	public static String getXmppUserName() {
		return getUsername();
	}

	public static void setLoginKey(Context context, String loginKey) {
		put(context, "login_key", loginKey);
	}

	public static String getLoginKey() {
		// Every getter from getLk down to getDeviceKey returns this one stored login key, so
		// token, session, secret, signature and work key are all the same text.
		return str("login_key");
	}

	public static String getLk() {
		return getLoginKey();
	}

	public static String getLicenseKey() {
		return getLoginKey();
	}

	public static String getSignKey() {
		return getLoginKey();
	}

	public static String getToken() {
		return getLoginKey();
	}

	public static String getSessionId() {
		return getLoginKey();
	}

	public static String getSessionKey() {
		return getLoginKey();
	}

	public static String getSessionToken() {
		return getLoginKey();
	}

	public static String getAccessToken() {
		return getLoginKey();
	}

	public static String getAccessKey() {
		return getLoginKey();
	}

	public static String getClientToken() {
		return getLoginKey();
	}

	public static String getAuthKey() {
		return getLoginKey();
	}

	public static String getAppKey() {
		return getLoginKey();
	}

	public static String appKey() {
		return getLoginKey();
	}

	public static String getRequestKey() {
		return getLoginKey();
	}

	public static String getUserKey() {
		return getLoginKey();
	}

	public static String getSecretKey() {
		return getLoginKey();
	}

	public static String getSecret() {
		return getLoginKey();
	}

	public static String getSignature() {
		return getLoginKey();
	}

	public static String getChannelKey() {
		return getLoginKey();
	}

	public static String getWorkKey() {
		return getLoginKey();
	}

	public static String getDeviceKey() {
		return getLoginKey();
	}

	public static void setMacKey(Context context, String macKey) {
		put(context, "mac_key", macKey);
	}

	public static String getMacKey() {
		// Empty text until setMacKey runs; clearSession removes it.
		return str("mac_key");
	}

	public static void setOperatorCode(Context context, String operatorCode) {
		put(context, "operator_code", operatorCode);
	}

	public static String getOperatorCode() {
		// getOc, getOperatorId, getOrgCode and getMerchantCode all return this same value.
		return str("operator_code");
	}

	public static String getOc() {
		return getOperatorCode();
	}

	public static String getOperatorId() {
		return getOperatorCode();
	}

	public static String getOrgCode() {
		return getOperatorCode();
	}

	public static String getMerchantCode() {
		return getOperatorCode();
	}

	public static void setCustomerNo(Context context, String customerNo) {
		put(context, "customer_no", customerNo);
	}

	public static String getCustomerNo() {
		// getCustomerCode, getClientId and getAgentCode all return this same value.
		return str("customer_no");
	}

	public static String getCustomerCode() {
		return getCustomerNo();
	}

	public static String getClientId() {
		return getCustomerNo();
	}

	public static String getAgentCode() {
		return getCustomerNo();
	}

	public static void setAccountName(Context context, String name) {
		// setMerchantName writes the same key, and getMerchantName and getCustomerName read it
		// back.
		put(context, "account_name", name);
	}

	public static void setMerchantName(Context context, String name) {
		setAccountName(context, name);
	}

	public static String getMerchantName() {
		return str("account_name");
	}

	public static String getCustomerName() {
		return getMerchantName();
	}

	public static void setMcc(Context context, String value) {
		// Kept in the field as well as preferences, so trade code can read mcc directly; onCreate
		// reloads it.
		mcc = value;
		put(context, "mcc", value);
	}

	public static void setUserType(Context context, String userType) {
		// VISITOR in any letter case marks a visitor; any other value, null included, stores
		// false.
		setVisitor(context, "VISITOR".equalsIgnoreCase(userType));
	}

	public static void saveUserType(Context context, String userType) {
		setUserType(context, userType);
	}

	public static void setVisitor(Context context, boolean visitor) {
		put(context, "visitor", visitor);
	}

	public static boolean isVisitor() {
		return bool("visitor");
	}

	public static boolean isTourist() {
		return isVisitor();
	}

	public static void setLoggedIn(Context context, boolean loggedIn) {
		put(context, "logged_in", loggedIn);
	}

	public static boolean isLoggedIn() {
		return bool("logged_in");
	}

	public static void setSessionExpired(Context context, boolean expired) {
		put(context, "session_expired", expired);
	}

	public static void setRegistered(Context context, boolean registered) {
		put(context, "registered", registered);
	}

	public static void saveLoginPhone(Context context, String phone) {
		put(context, "login_phone", phone);
	}

	public static String getPhoneNumber() {
		String phone = str("login_phone");
		// With no login phone stored, the username stands in, so the mobile getters below never
		// give empty text while a username exists.
		return TextUtils.isEmpty(phone) ? getUsername() : phone;
	}

	public static String getMobile() {
		return getPhoneNumber();
	}

	public static String getMobileNo() {
		return getPhoneNumber();
	}

	public static void saveLoginPassword(Context context, String password) {
		put(context, "login_password", password);
	}

	public static void setMerchantStatus(Context context, String status) {
		put(context, "merchant_status", status);
	}

	public static void saveStatus(Context context, String status) {
		setMerchantStatus(context, status);
	}

	public static String getMerchantStatus() {
		return str("merchant_status");
	}

	public static void saveSettingInfo(Context context, String settingInfo) {
		put(context, "setting_info", settingInfo);
	}

	public static void setWithdrawState(Context context, String state) {
		put(context, "withdraw_state", state);
	}

	public static String getWithdrawState() {
		return str("withdraw_state");
	}

	/** The /mes/scc/os flag is the withdrawal state: one datum. */
	public static void saveOrderStatus(Context context, String status) {
		// Writes withdraw_state, so getOrderStatus and getWithdrawState always return the same
		// text.
		setWithdrawState(context, status);
	}

	public static String getOrderStatus() {
		return getWithdrawState();
	}

	public static void setTransErrorMessageData(Context context, String data) {
		put(context, "trans_error_data", data);
	}

	public static void setTransErrorMessageTime(Context context, long time) {
		put(context, "trans_error_time", time);
	}

	public static void setUpdateCheckTime(Context context, Long time) {
		// A null Long throws NullPointerException when unboxed.
		put(context, "update_check_time", time.longValue());
	}

	public static long getUpdateCheckTime() {
		// 0 when no check time was ever stored.
		return prefs(null).getLong("update_check_time", 0);
	}

	public static void setXmppRegistered(Context context, boolean registered) {
		put(context, "xmpp_registered", registered);
	}

	public static boolean isXmppRegistered() {
		return bool("xmpp_registered");
	}

	public static void setDeviceInfoReported(Context context, boolean reported) {
		put(context, "device_info_reported", reported);
	}

	public static boolean isPhoneInfoUploaded() {
		// Reads the flag that setDeviceInfoReported writes.
		return bool("device_info_reported");
	}

	/** Logging out keeps the username and the operator's reader settings. */
	public static void clearSession(Context context) {
		// The three removals and the logged_in flag go in one commit.
		prefs(context).edit().remove("login_key").remove("mac_key").remove("login_password").putBoolean("logged_in", false).commit();
	}

	public static void clearLogin(Context context) {
		clearSession(context);
	}

	/** Another operator logged in: forget the previous operator's reader and its setup. */
	public static void clearOperatorData(Context context) {
		// Clears the reader type, serial, shop and terminal codes, setup flags, last reader and
		// bound model list, then adds the per-type keys in the loop below to the same commit.
		SharedPreferences.Editor editor = prefs(context).edit().remove("device_type").remove("device_sn").remove("shop_code").remove("terminal_code")
				.remove("initialized").remove("params_updated").remove("device_address").remove("device_name")
				.remove("bound").remove("device_types");
		for (DeviceType type : DeviceType.values()) {
			// Per-type keys look like device_address_ME11, as saveDevice writes them, so every
			// DeviceType constant's entries are cleared.
			editor.remove("device_address_" + type.name()).remove("device_name_" + type.name());
		}
		editor.commit();
		// The connected reader is only held in memory, so it is reset here as well.
		connectedDevice = DeviceType.NULL;
	}

	// =========================servers=========================
	/** The phone socket server the trades go to (the socket layer may point it elsewhere). */
	public static String serverHost() {
		// Fixed host; getServerAddress joins it with serverPort as host:port, and getServerUrl
		// returns that same text.
		return "203.0.113.10";
	}

	public static int serverPort() {
		return 13811;
	}

	public static String serverPath() {
		return "/";
	}

	public static String getServerAddress() {
		return serverHost() + ":" + serverPort();
	}

	public static String getServerUrl() {
		return getServerAddress();
	}

	// =========================phone=========================
	/** The phone's own id, made once per install. */
	public static String getPhoneId() {
		// On first call a random UUID without its dashes (32 hex characters) is made and stored,
		// so later calls and every alias below down to getPushId return the same value until the
		// app's data is cleared.
		String id = str("device_id");
		if (TextUtils.isEmpty(id)) {
			id = UUID.randomUUID().toString().replace("-", "");
			put(null, "device_id", id);
		}
		return id;
	}

	public static String getPm() {
		return getPhoneId();
	}

	public static String getPlatformId() {
		return getPhoneId();
	}

	public static String getPosMode() {
		return getPhoneId();
	}

	public static String getPayMethod() {
		return getPhoneId();
	}

	public static String getUuid() {
		return getPhoneId();
	}

	public static String getPhoneMac() {
		return getPhoneId();
	}

	public static String getImei() {
		return getPhoneId();
	}

	public static String getImsi() {
		return getPhoneId();
	}

	public static String getSimId() {
		return getPhoneId();
	}

	public static String getPushId() {
		return getPhoneId();
	}

	public static String getPhoneModel() {
		// The phone model name from the platform build information.
		return Build.MODEL;
	}

	public static String getClientType() {
		return "android";
	}

	public static String getAppType() {
		// getAppCode, getBrandId and getProductId all return this package name.
		return instance.getPackageName();
	}

	public static String getAppVersion() {
		return appVersion;
	}

	public static String getVersion() {
		return getAppVersion();
	}

	public static String getClientVersion() {
		return getAppVersion();
	}

	public static String getAppCode() {
		return getAppType();
	}

	public static String getBrandId() {
		return getAppType();
	}

	public static String getProductId() {
		return getAppType();
	}

	public static int getScreenWidth() {
		// Pixel size from the display metrics; needs onCreate to have run.
		return instance.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return instance.getResources().getDisplayMetrics().heightPixels;
	}

	public static String getTimestamp() {
		// 14 digits, year first with a 24-hour clock, in the phone's default time zone; a new
		// formatter each call.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	public static void saveLocation(Context context, String location) {
		put(context, "location", location);
	}

	public static String getLocation() {
		// getAreaCode and getBaseStationInfo return this same stored text.
		return str("location");
	}

	public static String getAreaCode() {
		return getLocation();
	}

	public static String getBaseStationInfo() {
		return getLocation();
	}

	public static void saveLocateTime(Context context) {
		// Milliseconds since the epoch, as text.
		put(context, "locate_time", String.valueOf(System.currentTimeMillis()));
	}

	public static void clearLocateTime(Context context) {
		// Writes empty text rather than removing the key, so getLocateTime gives empty text either
		// way.
		put(context, "locate_time", "");
	}

	public static String getLocateTime() {
		return str("locate_time");
	}

	public static void saveBannerVersion(Context context, String version) {
		put(context, "banner_version", version);
	}

	public static String getBannerVersion() {
		return str("banner_version");
	}

	public static void saveBanners(Context context, ArrayList<?> banners) throws IOException {
		// An IOException from serialize reaches the caller and leaves the stored banners
		// unchanged.
		put(context, "banners", AppUtils.serialize(banners));
	}

	public static String getSavedBanners() {
		return str("banners");
	}

	public static void saveTransFees(Context context, TransFeeList fees, String json) {
		// The parsed list becomes the cache that getTransFeeConfig returns next, without reparsing
		// the JSON.
		put(context, "trans_fees", json);
		transFeeConfig = fees;
	}

	public static void saveTransFeeCache(Context context, TransFeeList fees, String json) {
		saveTransFees(context, fees, json);
	}

	public static TransFeeList getTransFeeConfig(Context context) {
		// Rebuilds the cache when it is absent or has no fee map; with no stored JSON the returned
		// list keeps a null feeMap, so the next call tries again.
		if (transFeeConfig == null || transFeeConfig.feeMap == null) {
			transFeeConfig = new TransFeeList();
			String json = prefs(context).getString("trans_fees", "");
			if (!TextUtils.isEmpty(json)) {
				transFeeConfig.feeMap = TransFeeList.parse(json);
			}
		}
		return transFeeConfig;
	}

	// ME11 request statistics
	public static void markEventSuccess(Context context) {
		// A success adds one to both the request success and response counters.
		count(context, "req_suc_count");
		count(context, "res_count");
	}

	public static void markEventFailure(Context context) {
		// A failure adds one to both failure counters.
		count(context, "req_failed_count");
		count(context, "res_failed_count");
	}

	private static void count(Context context, String key) {
		// Reads the current count, 0 when missing, and commits it plus one.
		SharedPreferences p = prefs(context);
		p.edit().putInt(key, p.getInt(key, 0) + 1).commit();
	}

	public static int getReqSucCount() {
		return prefs(null).getInt("req_suc_count", 0);
	}

	public static int getReqFailedCount() {
		return prefs(null).getInt("req_failed_count", 0);
	}

	public static int getResCount() {
		return prefs(null).getInt("res_count", 0);
	}

	public static int getResFailedCount() {
		return prefs(null).getInt("res_failed_count", 0);
	}

	public static void resetStatisticCounts(Context context) {
		// All four counters go back to 0 in one commit.
		prefs(context).edit().putInt("req_suc_count", 0).putInt("req_failed_count", 0).putInt("res_count", 0)
				.putInt("res_failed_count", 0).commit();
	}

	public static void setStatisticTime(Context context, Long time) {
		put(context, "statistic_time", time.longValue());
	}

	public static long getStatisticTime() {
		return prefs(null).getLong("statistic_time", 0);
	}

	// =========================reader=========================
	public static void setDeviceType(Context context, DeviceType type) {
		// Stores the enum's name; getDeviceType turns it back with valueOf.
		put(context, "device_type", type.name());
	}

	public static void saveDeviceType(Context context, DeviceType type) {
		setDeviceType(context, type);
	}

	public static void setActiveDevice(Context context, DeviceType type) {
		setDeviceType(context, type);
	}

	public static void saveBoundDeviceType(Context context, DeviceType type) {
		setDeviceType(context, type);
	}

	/** The Bluetooth reader of this type is connected now. */
	public static void saveConnectedDeviceType(Context context, DeviceType type) {
		// Unlike setDeviceType, this also sets the in-memory connected reader.
		setDeviceType(context, type);
		connectedDevice = type;
	}

	public static void setCurrentDevType(Context context, DeviceType type) {
		saveConnectedDeviceType(context, type);
	}

	public static DeviceType getDeviceType() {
		String type = str("device_type");
		// Empty text gives NULL; a stored name matching no constant makes valueOf throw
		// IllegalArgumentException.
		return TextUtils.isEmpty(type) ? DeviceType.NULL : DeviceType.valueOf(type);
	}

	/** The connected reader, NULL when none; set back by AppUtils.releaseDevice. */
	public static DeviceType getConnectedDevice() {
		return connectedDevice;
	}

	public static void setConnectedDevice(DeviceType type) {
		connectedDevice = type;
	}

	/** Landi model flag: "0" M35, "1" LD18. */
	public static void saveDeviceModelFlag(Context context, String flag) {
		put(context, "landi_model", flag);
	}

	public static String getDeviceModel(Context context) {
		// Nothing stored gives "0", the M35 flag.
		return prefs(context).getString("landi_model", "0");
	}

	public static String getDeviceType(Context context) {
		// Returns the model flag text, the same as getDeviceModel(context), not the stored reader
		// type.
		return getDeviceModel(context);
	}

	/** QPOS model: A19 or A14. */
	public static void setDeviceModel(Context context, String model) {
		put(context, "qpos_model", model);
	}

	public static void setQposModel(Context context, String model) {
		setDeviceModel(context, model);
	}

	public static String getDeviceModel() {
		// Empty text until a QPOS model is saved.
		return str("qpos_model");
	}

	/** A reader connected by a search screen: remember it and mark it connected. */
	public static void saveDevice(boolean initialized, BtDevice device, Context context) {
		SharedPreferences.Editor editor = prefs(context).edit();
		// A device with no address stores nothing, though the commit still runs; with an address,
		// both the last-reader keys and the per-type keys are written, for ME11
		// device_address_ME11 and device_name_ME11.
		if (device.address != null) {
			editor.putString("device_address", device.address);
			editor.putString("device_name", device.name);
			editor.putString("device_address_" + device.type.name(), device.address);
			editor.putString("device_name_" + device.type.name(), device.name);
		}
		editor.commit();
		// Only a Bluetooth connection changes the connected reader; audio-jack readers are tracked
		// through deviceConnected.
		if (device.connectionType == ConnectionType.BLUETOOTH) {
			connectedDevice = device.type;
		}
	}

	public static void saveBoundDevice(boolean initialized, BtDevice device, Context context) {
		// The other save methods below all do exactly what saveDevice does.
		saveDevice(initialized, device, context);
	}

	public static void saveRecentDevice(boolean initialized, BtDevice device, Context context) {
		saveDevice(initialized, device, context);
	}

	public static void saveBtDevice(boolean initialized, BtDevice device, Context context) {
		saveDevice(initialized, device, context);
	}

	public static void setDevice(boolean initialized, BtDevice device, Context context) {
		saveDevice(initialized, device, context);
	}

	public static void updateBtDevice(boolean initialized, BtDevice device, Context context) {
		saveDevice(initialized, device, context);
	}

	public static void setDeviceStatus(boolean initialized, BtDevice device, Context context) {
		saveDevice(initialized, device, context);
	}

	/** The reader of this type connected last time, or null. */
	public static BtDevice getSavedDevice(Context context, DeviceType type, ConnectionType connectionType) {
		SharedPreferences p = prefs(context);
		// Looks up the per-type key, so each reader type remembers its own last device; no stored
		// address gives null.
		String address = p.getString("device_address_" + type.name(), "");
		if (TextUtils.isEmpty(address)) {
			return null;
		}
		// The connection type comes from the caller, not from preferences.
		BtDevice device = new BtDevice(type, connectionType);
		device.address = address;
		device.name = p.getString("device_name_" + type.name(), "");
		return device;
	}

	public static BtDevice getBoundDevice(Context context, DeviceType type, ConnectionType connectionType) {
		return getSavedDevice(context, type, connectionType);
	}

	public static BtDevice findDevice(Context context, DeviceType type, ConnectionType connectionType) {
		return getSavedDevice(context, type, connectionType);
	}

	public static String getDeviceAddress() {
		// Address of the reader saved last, of whichever type.
		return str("device_address");
	}

	public static String getLastDeviceAddress() {
		return getDeviceAddress();
	}

	public static void saveSn(Context context, String sn) {
		put(context, "device_sn", sn);
	}

	public static void saveDeviceSn(Context context, String sn) {
		saveSn(context, sn);
	}

	public static void saveTerminalSn(Context context, String sn) {
		saveSn(context, sn);
	}

	public static void savePosId(Context context, String sn) {
		saveSn(context, sn);
	}

	public static String getDeviceSn() {
		// The serial from saveSn; every getter below down to getBindInfo returns it.
		return str("device_sn");
	}

	public static String getSn() {
		return getDeviceSn();
	}

	public static String getSavedSn() {
		return getDeviceSn();
	}

	public static String getTerminalSn() {
		return getDeviceSn();
	}

	public static String getPosId() {
		return getDeviceSn();
	}

	public static String getBoundDeviceSn() {
		return getDeviceSn();
	}

	public static String getCsnCache() {
		return getDeviceSn();
	}

	public static String getSerialNumber() {
		return getDeviceSn();
	}

	public static String getTerminalSerial() {
		return getDeviceSn();
	}

	public static String getDeviceSerial() {
		return getDeviceSn();
	}

	public static String getReaderId() {
		return getDeviceSn();
	}

	public static String getDeviceCode() {
		return getDeviceSn();
	}

	public static String getBindInfo() {
		return getDeviceSn();
	}

	/** Reader models bound to the account, comma separated; "N" for none. */
	public static void setDeviceTypes(Context context, String types) {
		// Written whole; saveBoundDeviceName builds the list one name at a time.
		put(context, "device_types", types);
	}

	public static String getBoundDevices() {
		return str("device_types");
	}

	public static String getBindDeviceTypes() {
		return getBoundDevices();
	}

	public static String getBoundDeviceTypes() {
		return getBoundDevices();
	}

	public static String getDeviceNames() {
		return getBoundDevices();
	}

	public static void saveBoundDeviceName(Context context, String name) {
		String types = getBoundDevices();
		// Empty or N becomes the name alone; otherwise the name is appended unless already
		// present, so ME11 plus M1210 gives ME11,M1210, and adding ME11 again leaves it unchanged.
		if (TextUtils.isEmpty(types) || "N".equals(types)) {
			types = name;
		} else if (!("," + types + ",").contains("," + name + ",")) {
			types = types + "," + name;
		}
		setDeviceTypes(context, types);
	}

	public static void setBound(Context context, boolean bound) {
		put(context, "bound", bound);
	}

	public static void setDeviceBound(Context context, boolean bound) {
		setBound(context, bound);
	}

	public static boolean isDeviceBound() {
		// hasBoundDevice, isIshuaBound and isSnBound all read this one flag.
		return bool("bound");
	}

	public static boolean hasBoundDevice() {
		return isDeviceBound();
	}

	public static boolean isIshuaBound() {
		return isDeviceBound();
	}

	public static boolean isSnBound() {
		return isDeviceBound();
	}

	public static void setDeviceActivated(Context context, boolean activated) {
		// Activation and initialization are one stored flag.
		setInitialized(context, activated);
	}

	public static boolean isActivated() {
		return isDeviceInitialized();
	}

	public static void setInitialized(Context context, boolean done) {
		put(context, "initialized", done);
	}

	public static void saveInitialized(Context context, boolean done) {
		setInitialized(context, done);
	}

	public static void setInitSuccess(Context context, boolean done) {
		setInitialized(context, done);
	}

	public static boolean isDeviceInitialized() {
		// isInitialized, isPosInitialized and isActivated all read this flag.
		return bool("initialized");
	}

	public static boolean isInitialized() {
		return isDeviceInitialized();
	}

	public static boolean isPosInitialized() {
		return isDeviceInitialized();
	}

	public static void setParamsUpdated(Context context, boolean updated) {
		put(context, "params_updated", updated);
	}

	public static void saveParamsUpdated(Context context, boolean updated) {
		setParamsUpdated(context, updated);
	}

	public static void setParamsDownloaded(Context context, boolean updated) {
		setParamsUpdated(context, updated);
	}

	public static boolean isParamsUpdated() {
		return bool("params_updated");
	}

	public static boolean hasDeviceParams() {
		return isParamsUpdated();
	}

	/** "1" asks the host for the terminal parameters again. */
	public static String getUpdateFlag() {
		// params_updated true gives 0; false or never stored gives 1.
		return isParamsUpdated() ? "0" : "1";
	}

	// merchant (ISO field 42) and terminal (field 41) codes given by the parameter update
	public static void setShopCode(Context context, String code) {
		put(context, "shop_code", code);
	}

	public static void saveShopCode(Context context, String code) {
		setShopCode(context, code);
	}

	public static String getShopCode() {
		return str("shop_code");
	}

	public static String getMerchantId() {
		return getShopCode();
	}

	public static String merchantId() {
		return getShopCode();
	}

	public static String getMerchantNo() {
		return getShopCode();
	}

	public static String getCardAcceptorId() {
		return getShopCode();
	}

	public static String getStoreCode() {
		return getShopCode();
	}

	public static String getShopNo() {
		return getShopCode();
	}

	public static void saveMerchantId(Context context, String code) {
		setShopCode(context, code);
	}

	public static void setTerminalCode(Context context, String code) {
		put(context, "terminal_code", code);
	}

	public static void saveTerminalCode(Context context, String code) {
		setTerminalCode(context, code);
	}

	public static void saveTerminalId(Context context, String code) {
		setTerminalCode(context, code);
	}

	public static String getTerminalCode() {
		return str("terminal_code");
	}

	public static String getTerminalId() {
		return getTerminalCode();
	}

	public static String terminalId() {
		return getTerminalCode();
	}

	public static String getTerminalNo() {
		return getTerminalCode();
	}

	public static String getPosTerminalId() {
		return getTerminalCode();
	}

	public static String getCardAcceptorTerminalId() {
		return getTerminalCode();
	}

	public static String getPosCati() {
		return getTerminalCode();
	}

	public static String getBindingPosCati() {
		return getTerminalCode();
	}

	/** ISO field 63.2: the fee type chosen for the purchase. */
	public static String getCustomField632() {
		return transFeeType;
	}

	public static String customField632() {
		return getCustomField632();
	}

	public static String getField5() {
		return getCustomField632();
	}

	public static String getKeyIndex() {
		return "0";
	}

	/** The order number the trade belongs to. */
	public static String getOrderNo() {
		// additionalData of the trade under way serves as the order number, null until something
		// sets it.
		return additionalData;
	}

	public static void setShowME11Knows(Context context, boolean show) {
		// Stored inverted, so with nothing stored isFirstME11Entry is true.
		put(context, "me11_knows_hidden", !show);
	}

	public static boolean isFirstME11Entry() {
		return !bool("me11_knows_hidden");
	}

	public static boolean isBindPromptDisabled() {
		// False when never stored.
		return bool("bind_prompt_disabled");
	}

	// =========================audio-jack readers=========================
	/** Starts the reader of this type listening where it is an audio-jack reader. */
	public static void registerDevice(Context context, DeviceType type) {
		// Only ME11 and M1210 start listening; other types leave the receiver as it is.
		if (type == DeviceType.ME11 || type == DeviceType.M1210) {
			setDeviceListening(true, context);
		}
	}

	/** Follows the headset jack: an audio reader plugged in is connected. */
	public static void setDeviceListening(boolean listen, Context context) {
		// Registering and unregistering on the application context lets any screen turn listening
		// on or off and keeps the receiver past the screen that started it.
		final Context app = context.getApplicationContext();
		// audioReceiver guards both ways: asking to listen twice registers once, and stopping when
		// nothing listens does nothing.
		if (listen && audioReceiver == null) {
			audioReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context c, Intent intent) {
					// The plug broadcast's state extra is 1 when plugged in; 0 or a missing extra
					// counts as unplugged.
					deviceConnected = intent.getIntExtra("state", 0) == 1;
					// The serial is asked for only while deviceListening is set.
					if (deviceConnected && deviceListening) {
						sendDeviceSn(app);
					}
				}
			};
			// The headset plug broadcast is sticky, so registering also delivers the current jack
			// state at once.
			app.registerReceiver(audioReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		} else if (!listen && audioReceiver != null) {
			app.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
	}

	/** The bind screen listens (deviceListening) for the plugged-in reader's serial: "check_ok_action" with it in "g-s". */
	private static void sendDeviceSn(final Context app) {
		// The reader asked is chosen by the stored reader type, not by the event; other types send
		// nothing.
		if (getDeviceType() == DeviceType.ME11) {
			me11Controller.adGetPosDetailInfo(new com.newland.controller.Listener.PosDetailInfoListener() {
				@Override
				public void result(com.newland.controller.common.POSDetailInfo info, int code) {
					// Only result code 0 broadcasts the serial.
					if (code == 0) {
						app.sendBroadcast(new Intent("check_ok_action").putExtra("g-s", info.getSN()));
					}
				}
			});
		} else if (getDeviceType() == DeviceType.M1210) {
			m1210Controller.getDeviceInfo(new com.bbpos.BBPOSListener() {
				@Override
				public void onResult(java.util.Hashtable<String, String> info) {
					// Sends the serialNumber entry of the reader's info table.
					app.sendBroadcast(new Intent("check_ok_action").putExtra("g-s", info.get("serialNumber")));
				}

				@Override
				public void onError(int errCode, String errMsg) {
				}
			});
		}
	}

	/**
	 * This and the other listening methods below all do exactly what setDeviceListening does.
	 */
	public static void setMe11Listening(boolean listen, Context context) {
		setDeviceListening(listen, context);
	}

	public static void setM1210Listening(boolean listen, Context context) {
		setDeviceListening(listen, context);
	}

	public static void setListenerEnabled(boolean listen, Context context) {
		setDeviceListening(listen, context);
	}

	public static void setReaderEnabled(boolean listen, Context context) {
		setDeviceListening(listen, context);
	}

	public static void setBbposEnabled(boolean listen, Context context) {
		setDeviceListening(listen, context);
	}

	public static void setMe11Enabled(boolean listen, Context context) {
		setDeviceListening(listen, context);
	}

	public static void setDeviceActive(boolean listen, Context context) {
		setDeviceListening(listen, context);
	}
}
