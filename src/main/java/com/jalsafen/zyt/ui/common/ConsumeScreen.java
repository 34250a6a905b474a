/*
 * Runs the consume (payment) screen: the user enters an amount and picks a fee option, and
 * pressing OK checks the amount, the network and the bound card reader before the swipe-and-PIN
 * screen opens. When the chosen reader is not yet connected, a Bluetooth search screen opens with
 * request code 200, and an OK result from it goes back through onActivityResult. Every path that
 * reaches the swipe screen posts message 100 to the handler, which opens the screen for the
 * current device type and then may start a location fix. Amount and fee choice live in shared
 * AppContext fields, which later screens read and onDestroy resets.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClientOption;
import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.model.FeeAgentMcc;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.bbpos.BBPOSSwipAndPIN;
import com.jalsafen.zyt.bbpos.bt.BTbbposSwipAndPIN;
import com.jalsafen.zyt.bbpos.bt.BtSearchBTbbpos;
import com.jalsafen.zyt.centerm.BtSearchCenterm;
import com.jalsafen.zyt.centerm.STSwipAndPIN;
import com.jalsafen.zyt.mf.BtSearchMF;
import com.jalsafen.zyt.mf.MFSwipAndPIN;
import com.jalsafen.zyt.qpos.QPBtSearchQpos;
import com.jalsafen.zyt.qpos.QPSwipAndPIN;
import com.jalsafen.zyt.ty.BtSearchTy;
import com.jalsafen.zyt.ty.TYSwipAndPIN;
import com.jalsafen.zyt.ui.landi.BtSearchLandi;
import com.jalsafen.zyt.ui.landi.LDSwipAndPIN;
import com.jalsafen.zyt.ui.me11.ME11SwipAndPIN;
import com.jalsafen.zyt.ui.newland.BtSearchNewLand;
import com.jalsafen.zyt.ui.newland.NLSwipAndPIN;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Pattern;

public class ConsumeScreen extends Activity implements View.OnClickListener {

	/**
	 * Amount field; the watcher keeps it to digits with at most two decimals, and onResume refills
	 * it from AppContext.amount.
	 */
	private EditText amountEdit;

	/**
	 * Last text that matched the amount pattern, put back when an edit breaks the pattern; starts
	 * empty, so a bad first character clears the field.
	 */
	private String lastValidAmount = "";

	/**
	 * Key of the default fee entry found in initViews; the spinner jumps back to it when fee
	 * choice is not open.
	 */
	private int selectedFeeIndex = 0;

	private Spinner transFeeSpinner;

	private BDLocationListener locationListener;

	/**
	 * Message 100 means the reader is ready: open the swipe screen, then refresh the location if
	 * it is due. Message -100 shows obj as a toast, or an empty toast when obj is null. Any
	 * progress dialog is dismissed first for every message.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			AppUtils.dismissProgress();
			switch (msg.what) {
			case -100:
				String message = "";
				if (msg.obj != null)
					message = (String) msg.obj;
				AppUtils.showToast(ConsumeScreen.this, message);
				break;
			case 100:
				openSwipeScreen();
				locateIfDue();
				break;
			}

		}

	};

	/**
	 * Maps the current device type to its swipe-and-PIN activity, always with businessType 21. A
	 * device type with no branch here opens nothing.
	 */
	private void openSwipeScreen() {
		if (AppContext.getDeviceType() == DeviceType.ME11) {
			Intent intent = new Intent(this, ME11SwipAndPIN.class);
			intent.putExtra("businessType", 21);
			startActivity(intent);
		} else if (AppContext.getDeviceType() == DeviceType.M35) {
			Intent intent = new Intent(this, LDSwipAndPIN.class);
			intent.putExtra("businessType", 21);
			startActivity(intent);
		} else if (AppContext.getDeviceType() == DeviceType.C821) {
			Intent intent = new Intent(this, STSwipAndPIN.class);
			intent.putExtra("businessType", 21);
			startActivity(intent);
		} else if (AppContext.getDeviceType() == DeviceType.ME30) {
			Intent intent = new Intent(this, NLSwipAndPIN.class);
			intent.putExtra("businessType", 21);
			startActivity(intent);
		} else if (AppContext.getDeviceType() == DeviceType.M1210) {
			Intent intent = new Intent(this, BBPOSSwipAndPIN.class);
			intent.putExtra("businessType", 21);
			startActivity(intent);

		} else if (AppContext.getDeviceType() == DeviceType.M188) {
			Intent intent = new Intent(this, BTbbposSwipAndPIN.class);
			intent.putExtra("businessType", 21);
			startActivity(intent);

		} else if (AppContext.getDeviceType() == DeviceType.Qpos) {
			Intent intent = new Intent(this, QPSwipAndPIN.class);
			intent.putExtra("businessType", 21);
			startActivity(intent);

		} else if (AppContext.getDeviceType() == DeviceType.TY) {
			Intent intent = new Intent(this, TYSwipAndPIN.class);
			intent.putExtra("businessType", 21);
			startActivity(intent);

		} else if (AppContext.getDeviceType() == DeviceType.MF) {
			Intent intent = new Intent(this, MFSwipAndPIN.class);
			intent.putExtra("businessType", 21);
			startActivity(intent);

		}
	}

	private void initViews() {
		TextView titleView = (TextView) findViewById(R.id.main_head_title);
		titleView.setText(R.string.tool_consume_title);

		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		TextView orderTV = (TextView) findViewById(R.id.main_head_right_text);
		orderTV.setVisibility(View.VISIBLE);
		orderTV.setText(R.string.tool_order_title);
		orderTV.setOnClickListener(this);

		findViewById(R.id.ok).setOnClickListener(this);

		amountEdit = (EditText) findViewById(R.id.consume_input_edit);
		amountEdit.addTextChangedListener(new AmountInputWatcher(amountEdit));

		TextView toMerchantTV = (TextView) findViewById(R.id.consume_to_merchant);
		toMerchantTV.setText(AppContext.getMerchantName());
		/**
		 * transfee select
		 */
		transFeeSpinner = (Spinner) findViewById(R.id.trans_fee_select);
		// The fee map's integer keys double as spinner positions: below, a key is passed to
		// setSelection, and the listener looks up entries by position.
		HashMap<Integer, FeeAgentMcc> feeMap = AppContext.getTransFeeConfig(ConsumeScreen.this).feeMap;

		if (feeMap != null) {
			// With more than one fee option the spinner shows all names and starts on the first
			// entry marked default; with exactly one, that entry's type (key 0) is used and the
			// label and spinner are hidden.
			if (feeMap.size() > 1) {
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
						AppContext.getTransFeeConfig(ConsumeScreen.this).getFeeNames());
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				transFeeSpinner.setAdapter(adapter);
				transFeeSpinner.setOnItemSelectedListener(new TransFeeSelectListener());
				Iterator<Integer> it = feeMap.keySet().iterator();
				while (it.hasNext()) {
					Integer index = it.next();
					FeeAgentMcc fee = feeMap.get(index);
					if (fee.isDefault) {
						transFeeSpinner.setSelection(index);
						selectedFeeIndex = index;
						break;
					}
				}

			} else {
				AppContext.transFeeType = feeMap.get(0).transFeeType;
				findViewById(R.id.consum_textview2233).setVisibility(View.INVISIBLE);
				transFeeSpinner.setVisibility(View.INVISIBLE);
			}
		}

		/**
		 * end
		 */

	}

	/**
	 * Applies a spinner choice to AppContext.transFeeType. When AppContext.isOpen is false the
	 * choice is not kept: the spinner is reset to selectedFeeIndex and the type is set only if the
	 * picked entry is marked default.
	 */
	class TransFeeSelectListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
			// position is used directly as the feeMap key.
			FeeAgentMcc feeAgentMcc = AppContext.getTransFeeConfig(ConsumeScreen.this).feeMap.get(position);
			if (!AppContext.isOpen) {
				AppLogger.info("isopen=false--" + AppContext.transFeeType);
				HashMap<Integer, FeeAgentMcc> feeMap = AppContext.getTransFeeConfig(ConsumeScreen.this).feeMap;
				Iterator<Integer> it = feeMap.keySet().iterator();
				while (it.hasNext()) {
					Integer index = it.next();
					if (feeAgentMcc.isDefault) {
						AppContext.transFeeType = feeAgentMcc.transFeeType;
					}
				}
				// Resetting the selection may fire onItemSelected again for selectedFeeIndex.
				transFeeSpinner.setSelection(selectedFeeIndex);
			} else {
				AppContext.transFeeType = feeAgentMcc.transFeeType;
				AppLogger.info("isopen=true--" + AppContext.transFeeType);
			}
			AppLogger.info("AppContext.transFeeType---=" + AppContext.transFeeType);
			AppLogger.info("transFeeName:" + feeAgentMcc.transFeeName + ", transFeeType:" + feeAgentMcc.transFeeType);
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}

	}

	/** 判断券商蓝牙是否已经连接并判断是否绑定好机子 **/
	private void connectDevice() {
		// Checks run in order: amount, network, bound device. The first failure shows its tip and
		// stops, so no amount is stored.
		if (!isAmountValid())
			return;
		if (!AppUtils.isNetworkAvailable(this))
			AppUtils.showNetworkTip(this);
		else if (!AppContext.hasBoundDevice()) {
			AppUtils.showToast(this, getString(R.string.bind_one_device_tip));
		} else {
			// The raw amount and a formatted copy are stored in AppContext before any device
			// branch, so the swipe screen and onResume both see them.
			AppContext.amount = amountEdit.getText().toString();
			AppContext.tradeAmount = AppUtils.formatAmount(AppContext.amount);
			// ME11 and M1210 only check a connection flag and show a tip when not connected. The
			// other types open their Bluetooth search screen instead.
			if (AppContext.getDeviceType() == DeviceType.ME11) {
				if (!AppContext.deviceConnected) {
					AppUtils.showToast(this, getString(R.string.connect_device_tips));
				} else {
					AppContext.amount = amountEdit.getText().toString();
					AppContext.formattedAmount = AppUtils.formatAmount(AppContext.amount);
					HandlerUtil.sendMessage(handler, 100);
				}
			} else {
				AppContext.amount = amountEdit.getText().toString();
				AppContext.formattedAmount = AppUtils.formatAmount(AppContext.amount);
				if (AppContext.getDeviceType() == DeviceType.M35) {
					if (!AppUtils.isDeviceConnected(DeviceType.M35)) {
						Intent i = new Intent(ConsumeScreen.this, BtSearchLandi.class);
						i.putExtra("REQUEST_CODE", 200);
						startActivityForResult(i, 200);
					} else {
						HandlerUtil.sendMessage(handler, 100);
					}
				} else if (AppContext.getDeviceType() == DeviceType.C821) {
					if (!AppUtils.isDeviceConnected(DeviceType.C821)) {
						Intent i = new Intent(ConsumeScreen.this, BtSearchCenterm.class);
						i.putExtra("REQUEST_CODE", 200);
						startActivityForResult(i, 200);
					} else {
						HandlerUtil.sendMessage(handler, 100);
					}
				} else if (AppContext.getDeviceType() == DeviceType.ME30) {
					if (!AppUtils.isDeviceConnected(DeviceType.ME30)) {
						Intent i = new Intent(ConsumeScreen.this, BtSearchNewLand.class);
						i.putExtra("REQUEST_CODE", 200);
						startActivityForResult(i, 200);
					} else {
						HandlerUtil.sendMessage(handler, 100);
					}
				} else if (AppContext.getDeviceType() == DeviceType.M1210) {
					if (!AppContext.deviceConnected) {
						AppUtils.showToast(this, getString(R.string.connect_device_tips));
					} else {
						AppContext.amount = amountEdit.getText().toString();
						AppContext.formattedAmount = AppUtils.formatAmount(AppContext.amount);
						HandlerUtil.sendMessage(handler, 100);
					}
				} else if (AppContext.getDeviceType() == DeviceType.M188) {
					if (!AppContext.btBbposConnected) {
						Intent i = new Intent(ConsumeScreen.this, BtSearchBTbbpos.class);
						i.putExtra("REQUEST_CODE", 200);
						startActivityForResult(i, 200);
					} else {
						HandlerUtil.sendMessage(handler, 100);
					}
				} else if (AppContext.getDeviceType() == DeviceType.Qpos) {
					if (!AppUtils.isDeviceConnected(DeviceType.Qpos)) {
						Intent i = new Intent(ConsumeScreen.this, QPBtSearchQpos.class);
						i.putExtra("REQUEST_CODE", 200);
						startActivityForResult(i, 200);
					} else {
						HandlerUtil.sendMessage(handler, 100);
					}
				} else if (AppContext.getDeviceType() == DeviceType.TY) {
					if (!AppUtils.isDeviceConnected(DeviceType.TY)) {
						Intent i = new Intent(ConsumeScreen.this, BtSearchTy.class);
						i.putExtra("REQUEST_CODE", 200);
						startActivityForResult(i, 200);
					} else {
						HandlerUtil.sendMessage(handler, 100);
					}
				} else if (AppContext.getDeviceType() == DeviceType.MF) {
					if (!AppUtils.isDeviceConnected(DeviceType.MF)) {
						Intent i = new Intent(ConsumeScreen.this, BtSearchMF.class);
						i.putExtra("REQUEST_CODE", 200);
						startActivityForResult(i, 200);
					} else {
						HandlerUtil.sendMessage(handler, 100);
					}
				}
			}
		}
	}

	/**
	 * Shakes the field and returns false for empty text, a trailing dot, a value that parses to
	 * zero, or a leading zero not followed by a dot. For example "0.5" passes, while "05", "12."
	 * and "0.00" fail. Because of the watcher, parseDouble only ever sees digits with an optional
	 * fraction.
	 */
	private boolean isAmountValid() {
		if (TextUtils.isEmpty(amountEdit.getText().toString())) {
			Animation shake = AnimationUtils.loadAnimation(ConsumeScreen.this, R.anim.shake);
			amountEdit.startAnimation(shake);
		} else if (amountEdit.getText().toString().endsWith(".")) {
			Animation shake = AnimationUtils.loadAnimation(ConsumeScreen.this, R.anim.shake);
			amountEdit.startAnimation(shake);
		} else if (Double.valueOf(Double.parseDouble(amountEdit.getText().toString())) == 0.0) {
			Animation shake = AnimationUtils.loadAnimation(ConsumeScreen.this, R.anim.shake);
			amountEdit.startAnimation(shake);
		} else if (amountEdit.getText().toString().startsWith("0")
				&& !amountEdit.getText().toString().startsWith("0.")) {
			Animation shake = AnimationUtils.loadAnimation(ConsumeScreen.this, R.anim.shake);
			amountEdit.startAnimation(shake);
		} else {
			return true;
		}
		return false;
	}

	private void locateIfDue() {
		if (isLocationDue()) {
			requestLocation();
		}
	}

	/**
	 * Unregisters any earlier listener before registering a new one, so this screen keeps only one
	 * listener on the shared client. The first fix is saved and the client is stopped.
	 */
	private void requestLocation() {
		try {
			if (AppContext.locationClient != null) {
				if (locationListener != null) {
					AppContext.locationClient.unRegisterLocationListener(locationListener);
				}
				locationListener = new BDLocationListener() {
					@Override
					public void onReceiveLocation(BDLocation location) {
						// A zero latitude or longitude counts as no fix. The saved time and
						// location are cleared, so the next isLocationDue call returns true.
						if (location.getLatitude() == 0.0 || location.getLongitude() == 0.0) {
							AppContext.clearLocateTime(ConsumeScreen.this);
							AppContext.saveLocation(ConsumeScreen.this, "");
						} else {
							// Stored as "T" plus lat|lon with five decimals. Locale.US forces a
							// dot separator, e.g. T31.23456|121.47389.
							String latAndLot = "T"
									+ String.format(Locale.US, "%.5f", location.getLatitude())
									+ "|"
									+ String.format(Locale.US, "%.5f", location.getLongitude());
							AppLogger.info("## latitude,lontitude: " + latAndLot);
							AppContext.saveLocation(ConsumeScreen.this, latAndLot);
							AppContext.saveLocateTime(ConsumeScreen.this);
						}
						if (AppContext.locationClient != null && AppContext.locationClient.isStarted()) {
							AppLogger.info("## locClient.stop..");
							AppContext.locationClient.stop();
						}
					}
				};
				AppContext.locationClient.registerLocationListener(locationListener);

				LocationClientOption option = new LocationClientOption();
				option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
				option.setCoorType("gcj02");
				option.setScanSpan(1);
				option.setIsNeedAddress(false);
				AppContext.locationClient.setLocOption(option);
				AppContext.locationClient.start(); // 开始定位
			}
		} catch (Exception e) {
			AppLogger.error("## locate SDK err", e);
		}
	}

	/**
	 * Due when no time is saved or at least 30 whole minutes have passed. The minutes are
	 * truncated by integer division: saved 10:00:00 and now 10:29:59 give 29, so not due. An
	 * unparsable time logs an error and returns false.
	 */
	private boolean isLocationDue() {
		boolean result = false;
		// check if reach 30 minute
		String lastTimeStr = AppContext.getLocateTime();
		AppLogger.info("## loc lastTime:" + lastTimeStr);

		if ("".equals(lastTimeStr)) {
			result = true;
			AppLogger.info("## no send time saved! locating..");
		} else {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
				Date lastTime = sdf.parse(lastTimeStr);
				Date currTime = new Date();
				long minutes = (currTime.getTime() - lastTime.getTime()) / (60 * 1000);
				if (minutes >= 30) {
					result = true;
					AppLogger.info("## minutes >= 30! locating..");
				} else {
					AppLogger.info("## minutes < 30! ignore..");
				}
			} catch (ParseException e) {
				AppLogger.error("calcute locate time err", e);
			}
		}

		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			HandlerUtil.sendMessage(handler, 100);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.main_head_right_text:
			Intent orderIntent = new Intent(ConsumeScreen.this, OrderScreen.class);
			startActivity(orderIntent);
			break;
		case R.id.ok:
			// AppUtils.canTrade gates the whole device flow; when it fails, only a tip is shown.
			if (AppUtils.canTrade(this)) {
				connectDevice();
			} else {
				AppUtils.showCannotTradeTip(this);
			}
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.consume_layout);
		initViews();
	}

	@Override
	protected void onDestroy() {
		// Unregisters the listener and resets the shared fee type and fee map, so the next screen
		// does not inherit this screen's fee choice.
		if (AppContext.locationClient != null && locationListener != null) {
			AppContext.locationClient.unRegisterLocationListener(locationListener);
			locationListener = null;
		}
		handler = null;
		AppContext.transFeeType = "";
		AppContext.getTransFeeConfig(ConsumeScreen.this).feeMap = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		AppUtils.dismissProgress();
		super.onPause();
		// The ME11 reader listens only while this screen is in the foreground. onResume turns
		// listening back on.
		if (AppContext.getDeviceType() == DeviceType.ME11)
			AppContext.setDeviceListening(false, this);
	}

	@Override
	protected void onResume() {
		
		super.onResume();
		if (AppContext.getDeviceType() == DeviceType.ME11)
			AppContext.setDeviceListening(true, this);
		// Restoring the amount goes through the watcher, and the cursor is moved to the end of the
		// restored text.
		amountEdit.setText(AppContext.amount);
		if (!TextUtils.isEmpty(AppContext.amount)) {
			amountEdit.setSelection(AppContext.amount.length());
		}
	}

	private class AmountInputWatcher implements TextWatcher {

		private EditText watchedEdit;

		/**
		 * Accepts digits with an optional dot and up to two decimals: "12", "12.", "12.3" and
		 * "12.34" match, while "12.345" and ".5" do not.
		 */
		private Pattern amountPattern = Pattern.compile("^[0-9]+([.]{1}|[.]{1}[0-9]{1,2})?$");

		public AmountInputWatcher(EditText watchedEdit) {
			this.watchedEdit = watchedEdit;
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Replacing the text inside onTextChanged fires this method again. The replacement is
			// a value that already matched (or is empty), so the second pass stops without further
			// changes. Clearing the field is never undone.
			if (!TextUtils.isEmpty(s)) {
				if (amountPattern.matcher(s.toString()).find()) {
					lastValidAmount = s.toString();
				} else {
					if ("0.00".equals(s.toString())) {
						watchedEdit.setText("0.0");
						watchedEdit.setSelection(3);
					} else {
						watchedEdit.setText(lastValidAmount);
						watchedEdit.setSelection(lastValidAmount.length());
					}
				}
			}
		}
	}
}
