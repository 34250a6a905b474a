/*
 * Runs the mobile top-up screen: the user types or picks a phone number from contacts, chooses an
 * amount, and taps next. connectDevice checks that the card reader is connected, or opens a
 * Bluetooth search screen with request code 200 and carries on in onActivityResult.
 * validateAndRecharge then checks login, readiness and the number, and startRecharge asks the
 * server for the order on a worker thread. Results come back through the handler, which shows an
 * error or opens the swipe-and-PIN screen for the device type. Phone, amounts and order id pass to
 * later screens through static AppContext fields.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.iso8583.common.MacException;
import com.jalsafen.utils.phone.client.GetRechargeAmountTask;
import com.jalsafen.utils.phone.error.CommException;
import com.jalsafen.utils.phone.model.request.RechargeAmountRequest;
import com.jalsafen.utils.phone.response.ResponseGetRecAmountBean;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.constant.DeviceType;
import com.jalsafen.zyt.util.constant.EntryMode;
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
import com.jalsafen.zyt.ui.UINavi;
import com.jalsafen.zyt.ui.landi.BtSearchLandi;
import com.jalsafen.zyt.ui.landi.LDSwipAndPIN;
import com.jalsafen.zyt.ui.me11.ME11SwipAndPIN;
import com.jalsafen.zyt.ui.newland.BtSearchNewLand;
import com.jalsafen.zyt.ui.newland.NLSwipAndPIN;

/**
 * 公共模块-手机充值界面
 */
public class MobileRechargeScreen extends Activity implements View.OnClickListener {
	/** 手机号输入框对象 */
	private EditText phoneInput;
	/** 充值金额Spinner */
	private Spinner amountSpinner;

	/**
	 * 初始化页面
	 */
	private void initViews() {
		// Must run after setContentView in onCreate, because every findViewById here resolves
		// against that layout.
		phoneInput = (EditText) findViewById(R.id.phoneno_input_et);
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.tool_sjcz_title);
		amountSpinner = (Spinner) findViewById(R.id.cz_amount);
		// Spinner entries come from the recharge_amount array; validateAndRecharge later cuts each
		// entry at "元", so every entry needs that character.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.recharge_amount,
				R.layout.spinner_cz_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		amountSpinner.setAdapter(adapter);
		amountSpinner.setSelection(0);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.contact_ib).setOnClickListener(this);
		findViewById(R.id.next_bt).setOnClickListener(this);
		findViewById(R.id.main_head_right_text).setVisibility(View.VISIBLE);
		TextView hisView = ((TextView) findViewById(R.id.main_head_right_text));
		hisView.setVisibility(View.VISIBLE);
		hisView.setText(getString(R.string.recharge_history));
		hisView.setOnClickListener(this);
	}

	/**
	 * 发送一个状态消息
	 */
	private void sendStatus(int what) {
		// Called from the worker thread in startRecharge; the handler is created during
		// construction on the main thread, so handleMessage runs on the UI thread.
		handler.sendEmptyMessage(what);
	}

	/**
	 * 发送一个状态消息
	 */
	private void sendStatusMessage(int what, String o) {
		// The obj text is what the -98 case shows to the user.
		Message mg = new Message();
		mg.what = what;
		mg.obj = o;
		handler.sendMessage(mg);
	}

	/** 消息机制 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Dismissed first because every message posted here ends the request whose progress
			// startRecharge opened.
			AppUtils.dismissProgress();
			// -200 is a communication failure, -600 and -700 are MAC failures split by macType,
			// -98 carries display text, and 98 is success; any other code only closes the
			// progress.
			switch (msg.what) {
			case -200:
				AppUtils.showMessage(MobileRechargeScreen.this,
						getString(R.string.error_operator_timeout, getString(R.string.error_net)));
				break;
			case -700:
				AppUtils.showMessage(MobileRechargeScreen.this,
						getString(R.string.error_trade, getString(R.string.error_msg_8583_mac)));
				break;
			case -600:
				AppUtils.showMessage(MobileRechargeScreen.this,
						getString(R.string.error_trade, getString(R.string.error_phone_mac)));
				break;
			case -98:
				// A null obj shows an empty message rather than failing the cast.
				AppUtils.showMessage(MobileRechargeScreen.this, null == msg.obj ? "" : (String) msg.obj);
				break;
			// On success, opens the swipe-and-PIN screen matching the configured device with
			// businessType 61; if the device type is none of the eight listed, nothing opens.
			case 98:
				if (AppContext.getDeviceType() == DeviceType.ME11) {
					Intent aIntent = new Intent(MobileRechargeScreen.this, ME11SwipAndPIN.class);
					aIntent.putExtra("businessType", 61);
					startActivity(aIntent);
				} else if (AppContext.getDeviceType() == DeviceType.M35) {
					Intent aIntent = new Intent(MobileRechargeScreen.this, LDSwipAndPIN.class);
					aIntent.putExtra("businessType", 61);
					startActivity(aIntent);
				} else if (AppContext.getDeviceType() == DeviceType.C821) {
					Intent rIntent = new Intent(MobileRechargeScreen.this, STSwipAndPIN.class);
					rIntent.putExtra("businessType", 61);
					startActivity(rIntent);
				} else if (AppContext.getDeviceType() == DeviceType.ME30) {
					Intent rIntent = new Intent(MobileRechargeScreen.this, NLSwipAndPIN.class);
					rIntent.putExtra("businessType", 61);
					startActivity(rIntent);
				} else if (AppContext.getDeviceType() == DeviceType.Qpos) {
					Intent rIntent = new Intent(MobileRechargeScreen.this, QPSwipAndPIN.class);
					rIntent.putExtra("businessType", 61);
					startActivity(rIntent);
				} else if (AppContext.getDeviceType() == DeviceType.M188) {
					Intent rIntent = new Intent(MobileRechargeScreen.this, BTbbposSwipAndPIN.class);
					rIntent.putExtra("businessType", 61);
					startActivity(rIntent);
				}else if (AppContext.getDeviceType() == DeviceType.TY) {
					Intent rIntent = new Intent(MobileRechargeScreen.this, TYSwipAndPIN.class);
					rIntent.putExtra("businessType", 61);
					startActivity(rIntent);
				}else if (AppContext.getDeviceType() == DeviceType.MF) {
					Intent rIntent = new Intent(MobileRechargeScreen.this, MFSwipAndPIN.class);
					rIntent.putExtra("businessType", 61);
					startActivity(rIntent);
				}
				break;
			}
		}
	};

	/**
	 * 处理选择联系人后流程
	 */
	private void handleContactPick(Intent data) {
		Uri contactUri = data.getData();
		if (contactUri != null) {
			// managedQuery leaves the cursor's lifecycle to the activity, so it is not closed
			// here, unlike the one in loadContactPhones; an empty cursor does nothing.
			Cursor cursor = managedQuery(contactUri, null, null, null, null);
			if (cursor.moveToFirst()) {
				String has_phone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
				// HAS_PHONE_NUMBER is "1" when the contact has at least one number; only then are
				// the phone rows looked up by the contact _ID.
				if ("1".equals(has_phone)) {
					String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					String ph_id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
					loadContactPhones(name, ph_id);
				} else {
					AppUtils.showMessage(MobileRechargeScreen.this, getString(R.string.get_phonenum_failed));
				}
			}
		}
	}

	/**
	 * 调用接口获取充值金额
	 */
	private void startRecharge(final String _amount) {
		// This progress stays up until the handler receives whichever status the thread posts.
		AppUtils.showProgress(MobileRechargeScreen.this);
		// The network call runs off the UI thread, and every outcome, including exceptions, is
		// reported back through sendStatus or sendStatusMessage.
		new Thread() {
			@Override
			public void run() {
				try {
					GetRechargeAmountTask aGetRechargeAmountTask = new GetRechargeAmountTask();
					RechargeAmountRequest reqBean = new RechargeAmountRequest();
					reqBean.userId = AppContext.getCustomerNo();
					reqBean.terminalId = AppContext.getTerminalId();
					reqBean.deviceSn = AppContext.getDeviceSn();
					reqBean.token = AppContext.getToken();
					reqBean.key = AppContext.getLoginKey();
					// rechargePhone was set by validateAndRecharge just before this call, with any
					// +86 prefix already removed.
					reqBean.setPhoneAndAmount(AppContext.rechargePhone, _amount);
					ResponseGetRecAmountBean bean = aGetRechargeAmountTask.execute(reqBean);
					// The reply has two levels: tag "00" means the exchange itself worked, and
					// returnCode "00" means the top-up was accepted.
					if ("00".equals(bean.tag)) {
						if ("00".equals(bean.returnCode)) {
							AppContext.additionalData = bean.orderID;
							// The server amount is reformatted to two decimals, e.g. "50" becomes
							// "50.00"; a null or non-numeric amount throws and lands in the
							// generic catch as a server error.
							AppContext.amount = String.format("%.2f", Float.parseFloat(bean.amount));
							AppContext.tradeAmount = AppUtils.formatAmount(AppContext.amount);
							sendStatus(98);
						} else if ("F4".equals(bean.returnCode)) {
							sendStatusMessage(-98, getString(R.string.rcg_err_F4));
						} else if ("CS".equals(bean.returnCode)) {
							sendStatusMessage(-98, getString(R.string.rcg_err_CS));
						} else {
							sendStatusMessage(-98, getString(R.string.error_final_server) + ":"
									+ bean.returnCode);
						}
					} else {
						// Tags "01" and "02" are reported as a phone MAC error; any other tag
						// shows the return code after "Err2:".
						if ("01".equals(bean.tag) || "02".equals(bean.tag)) {
							sendStatusMessage(-98, getString(R.string.error_phone_mac));
						} else {
							sendStatusMessage(-98, getString(R.string.error_final_server) + "Err2:"
									+ bean.returnCode);
						}
					}
				} catch (CommException ce) {
					AppLogger.error("Trading-2", ce);
					sendStatus(-200);
				} catch (MacException me) {
					AppLogger.error("Trading-3", me);
					// macType 1 maps to -600, the phone MAC message; any other type maps to -700,
					// the 8583 MAC message.
					if (1 == me.macType) {
						sendStatus(-600);
					} else {
						sendStatus(-700);
					}
				} catch (Exception e) {
					AppLogger.error("Trading-4", e);
					sendStatusMessage(-98, getString(R.string.error_final_server));
				}
			}
		}.start();
	}

	/**
	 * 根据选择的联系人加载号码
	 */
	private void loadContactPhones(String name, String id) {
		// Selects every phone row of the picked contact by CONTACT_ID.
		Cursor phoneC = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[] { id }, null);
		// With exactly one number it is filled in directly if valid; zero or several numbers go to
		// the choice dialog, so zero shows an empty list.
		if (phoneC.getCount() == 1) {
			phoneC.moveToNext();
			String number = phoneC.getString(phoneC.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			if (AppUtils.isPhoneNumber(number)) {
				phoneInput.setText(number);
			} else {
				AppUtils.showMessage(MobileRechargeScreen.this, getString(R.string.wrong_number));
			}
		} else {
			// moveToNext starts before the first row, so getPosition gives 0 to count-1 as
			// indexes, e.g. three numbers fill slots 0, 1 and 2.
			String[] phoneStrings = new String[phoneC.getCount()];
			while (phoneC.moveToNext()) {
				String phone = phoneC.getString(phoneC.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				phoneStrings[phoneC.getPosition()] = phone;
				AppLogger.info("phone number list:" + phoneStrings[phoneC.getPosition()]);
			} // end while
			showPhoneChoices(name, phoneStrings);
		}
		// Closed here because a content resolver query, unlike managedQuery, is not tracked by the
		// activity.
		phoneC.close();
	}

	/**
	 * 显示电话列表对话框
	 */
	private void showPhoneChoices(String name, final String[] phones) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(name);
		// -1 preselects no item; each tap validates the chosen number and dismisses the dialog
		// either way.
		builder.setSingleChoiceItems(phones, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (AppUtils.isPhoneNumber(phones[which])) {
					phoneInput.setText(phones[which]);
					dialog.dismiss();
				} else {
					AppUtils.showMessage(MobileRechargeScreen.this, getString(R.string.wrong_number));
					dialog.dismiss();
				}
			}
		});
		builder.setCancelable(true);
		// The result of create() is discarded; show() builds and shows its own dialog.
		builder.create();
		builder.show();
	}

	/**
	 * 连接设备
	 */
	private void connectDevice() {
		// ME11 cannot be connected from here and only shows a tip; each other type opens its
		// search screen with request code 200 and resumes in onActivityResult on RESULT_OK.
		if (AppContext.getDeviceType() == DeviceType.ME11) {
			if (AppContext.deviceConnected) {
				validateAndRecharge();
			} else {
				AppUtils.showMessage(MobileRechargeScreen.this, getString(R.string.connect_device_tips));
			}
		} else if (AppContext.getDeviceType() == DeviceType.M35) {
			if (!AppUtils.isConnected(DeviceType.M35)) {
				Intent intent = new Intent(MobileRechargeScreen.this, BtSearchLandi.class);
				intent.putExtra("REQUEST_CODE", 200);
				startActivityForResult(intent, 200);
			} else {
				validateAndRecharge();
			}
		} else if (AppContext.getDeviceType() == DeviceType.C821) {
			if (!AppUtils.isConnected(DeviceType.C821)) {
				Intent intent = new Intent(MobileRechargeScreen.this, BtSearchCenterm.class);
				intent.putExtra("REQUEST_CODE", 200);
				startActivityForResult(intent, 200);
			} else {
				validateAndRecharge();
			}
		} else if (AppContext.getDeviceType() == DeviceType.ME30) {
			if (!AppUtils.isConnected(DeviceType.ME30)) {
				Intent intent = new Intent(MobileRechargeScreen.this, BtSearchNewLand.class);
				intent.putExtra("REQUEST_CODE", 200);
				startActivityForResult(intent, 200);
			} else {
				validateAndRecharge();
			}
		} else if (AppContext.getDeviceType() == DeviceType.Qpos) {
			if (!AppUtils.isConnected(DeviceType.Qpos)) {
				Intent intent = new Intent(MobileRechargeScreen.this, QPBtSearchQpos.class);
				intent.putExtra("REQUEST_CODE", 200);
				startActivityForResult(intent, 200);
			} else {
				validateAndRecharge();
			}
		} else if (AppContext.getDeviceType() == DeviceType.M188) {
			// M188 uses the btBbposConnected flag instead of AppUtils.isConnected.
			if (!AppContext.btBbposConnected) {
				Intent intent = new Intent(MobileRechargeScreen.this, BtSearchBTbbpos.class);
				intent.putExtra("REQUEST_CODE", 200);
				startActivityForResult(intent, 200);
			} else {
				validateAndRecharge();
			}
		}else if (AppContext.getDeviceType() == DeviceType.TY) {
			if (!AppUtils.isConnected(DeviceType.TY)) {
				Intent intent = new Intent(MobileRechargeScreen.this, BtSearchTy.class);
				intent.putExtra("REQUEST_CODE", 200);
				startActivityForResult(intent, 200);
			} else {
				validateAndRecharge();
			}
		}else if (AppContext.getDeviceType() == DeviceType.MF) {
			if (!AppUtils.isConnected(DeviceType.MF)) {
				Intent intent = new Intent(MobileRechargeScreen.this, BtSearchMF.class);
				intent.putExtra("REQUEST_CODE", 200);
				startActivityForResult(intent, 200);
			} else {
				validateAndRecharge();
			}
		}
		
	}

	/**
	 * 校验状态及手机号格式后发起充值
	 */
	private void validateAndRecharge() {
		// Login is checked before readiness, and both before the number, so only the first failing
		// check is reported.
		if (!AppContext.isLoggedIn()) {
			AppUtils.promptLogin(MobileRechargeScreen.this);
		} else if (!AppUtils.checkReady(this)) {
			AppUtils.promptNotReady(MobileRechargeScreen.this);
		} else {
			String phoneNo = phoneInput.getText().toString();
			if (TextUtils.isEmpty(phoneNo)) {
				AppUtils.showMessage(MobileRechargeScreen.this, getString(R.string.please_input_number));
			} else if (!AppUtils.isPhoneNumber(phoneNo)) {
				AppUtils.showMessage(MobileRechargeScreen.this, getString(R.string.wrong_number));
			} else {
				// A leading +86 is removed, e.g. "+8613812345678" becomes "13812345678"; other
				// forms are stored as typed.
				if (phoneNo.startsWith("+86")) {
					AppContext.rechargePhone = phoneNo.substring(3);
				} else {
					AppContext.rechargePhone = phoneNo;
				}
				String amountStr = amountSpinner.getSelectedItem().toString();
				// Takes the text before "元", e.g. "50元" gives "50"; the raw "50" goes to the
				// server while rechargeAmount keeps "50.00". An entry without "元" makes indexOf
				// return -1 and substring throw.
				String aAmount = amountStr.substring(0, amountStr.indexOf("元"));
				AppContext.rechargeAmount = String.format("%.2f", Float.parseFloat(aAmount));
				startRecharge(aAmount);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 980 is the contact pick; the input is cleared first so a cancelled or failed pick leaves
		// it empty.
		if (requestCode == 980) {
			phoneInput.setText("");
			if (resultCode == RESULT_OK) {
				if (data == null) {
					return;
				}
				handleContactPick(data);
			} else {
				AppUtils.showMessage(MobileRechargeScreen.this, getString(R.string.get_phonenum_failed));
			}
		}
		// 200 returns from a device search screen; RESULT_OK means the reader is connected, so the
		// top-up continues without another tap.
		if (requestCode == 200 && resultCode == RESULT_OK) {
			validateAndRecharge();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		// The contact button, history link, next button and header back are the only views
		// registered with this listener in initViews.
		switch (v.getId()) {
		case R.id.contact_ib: {
			Intent pickIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(pickIntent, 980);
			break;
		}
		case R.id.main_head_right_text:
			startActivity(new Intent(this, MRHistory.class));
			break;
		case R.id.next_bt:
			connectDevice();
			break;
		case R.id.main_head_back: {
			Intent intent = new Intent(MobileRechargeScreen.this, UINavi.class);
			// entryMode is set to TOOL before the navigation screen is started.
			AppContext.entryMode = EntryMode.TOOL;
			startActivity(intent);
			finish();
			break;
		}
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sjcz_main_layout);
		initViews();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key leaves the same way as the header back button: back to UINavi in TOOL mode,
		// closing this screen.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			Intent intent = new Intent(MobileRechargeScreen.this, UINavi.class);
			AppContext.entryMode = EntryMode.TOOL;
			startActivity(intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		// An ME11 reader is marked active only while this screen is in the foreground, paired with
		// onResume.
		if (AppContext.getDeviceType() == DeviceType.ME11) {
			AppContext.setDeviceActive(false, this);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Reactivates the ME11 reader each time the screen returns to the foreground, undoing what
		// onPause did.
		if (AppContext.getDeviceType() == DeviceType.ME11) {
			AppContext.setDeviceActive(true, this);
		}
		super.onResume();
	}

}
