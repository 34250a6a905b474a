/*
 * Account-opening agreement screen that shows the bundled product_introduce.html. When the confirm
 * button is pressed with the agreement box checked, it posts the customer number to the fund-open
 * endpoint on a worker thread. The parsed CodeInfo is kept in result, and a 1044 or 32 message
 * goes to handler. That handler clears submitting, dismisses the progress dialog, and either opens
 * UIHQBProfit or shows an error.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.utils.model.CodeInfo;
import com.jalsafen.utils.parse.ResponseParser;
import com.jalsafen.utils.net.http.ApiException;
import com.jalsafen.utils.net.http.HttpClient;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.HandlerUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 开户协议
 */
public class UIHqbProtocol extends Activity implements View.OnClickListener {
	private CheckBox agreeBox;
	private WebView webView;
	/**
	 * Written by the worker thread before it posts 1044; the handler reads it from here rather
	 * than from msg.obj.
	 */
	private CodeInfo result = null;
	/**
	 * Blocks a second submission until the handler has processed the reply.
	 */
	private boolean submitting = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hqb_protocol);
		initViews();
		loadIntroduction();
	}

	private void initViews() {
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.hqb_open);
		((ImageView) findViewById(R.id.main_head_back)).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.main_head_back)).setOnClickListener(this);
		findViewById(R.id.hqb_open_ok).setVisibility(View.VISIBLE);
		findViewById(R.id.hqb_open_ok).setOnClickListener(this);
		agreeBox = (CheckBox) findViewById(R.id.hqb_open_checkbox);
		webView = (WebView) findViewById(R.id.product_introduce_00);
	}

	private void loadIntroduction() {
		String content = "";
		InputStream in;

		try {
			in = getAssets().open("product_introduce.html");
			content = AppUtils.readStream(in, "UTF-8");
		} catch (IOException e) {
			AppLogger.error("", e);
		}
		// If the asset cannot be read, content stays empty and a blank page loads.
		webView.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "utf-8", null);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.hqb_open_ok:
			try {
				submitIfChecked();
			} catch (ApiException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity, and the key event is still passed on to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void submitIfChecked() throws ApiException {
		if (agreeBox.isChecked()) {
			openAccount();
		} else {
			AppUtils.showToast(this, getString(R.string.hqb_open_checks));
		}
	}

	private void openAccount() {
		// With no network nothing is sent and no progress dialog is shown.
		if (!AppUtils.isNetworkAvailable(this)) {
			AppUtils.showNetworkUnavailable(this);
		} else {
			if (!submitting) {
				submitting = true;
				AppUtils.showProgress(this);
				new Thread() {
					@Override
					public void run() {
						Map<String, String> params = new HashMap<String, String>();
						params.put("customerNo", AppContext.getCustomerNo());
						String response;
						try {
							response = HttpClient.post(params, AppContext.getSignKey(), "https://app.payservice.example/customerapp/fund/open");
							result = ResponseParser.parseResultStatus(response);
							HandlerUtil.sendMessage(handler, 1044, result);
						} catch (ApiException e) {
							HandlerUtil.sendMessage(handler, 32, e);
						} catch (Exception e) {
							AppLogger.error("final err,", e);
							// Unexpected failures are logged and reported as ApiException(35), so
							// case 32 can cast msg.obj.
							HandlerUtil.sendMessage(handler, 32, new ApiException(35));
						}
					}
				}.start();
			}
		}
	}

	/**
	 * Field initializers run at construction, so this Handler exists before any thread from
	 * openAccount posts to it.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			AppUtils.dismissProgress();
			submitting = false;
			switch (msg.what) {
			case 1044:
				// SUCCESS sets AppContext.hqbOpened, opens UIHQBProfit with extra calssname set to
				// "UIHqbProtocol", and closes this screen. ERROR toasts desc, or a fallback string
				// when desc is empty. Any other code shows nothing.
				if ("SUCCESS".equals(result.code)) {
					Intent change = new Intent(UIHqbProtocol.this, UIHQBProfit.class);
					change.putExtra("calssname", "UIHqbProtocol");
					AppContext.hqbOpened = true;
					startActivity(change);
					finish();
				} else if ("ERROR".equals(result.code)) {

					if (result.desc != null && !"".equals(result.desc)) {
						AppUtils.showToast(UIHqbProtocol.this, result.desc);
					} else
						AppUtils.showToast(UIHqbProtocol.this, getString(R.string.hqb_open_failure));
				}

				break;
			case 32:
				ApiException e = (ApiException) msg.obj;
				// Code 1043 goes to login; other errors go to AppUtils.handleError, and the
				// message is toasted only when that returns false.
				if (e.getCode() == 1043) {
					HandlerUtil.redirectToLogin(UIHqbProtocol.this, e);
				} else {
					if (!AppUtils.handleError(UIHqbProtocol.this, e)) {
						AppUtils.showToast(UIHqbProtocol.this, e.getMessage());
					}
				}
				break;
			default:
				break;
			}
		}
	};

}
