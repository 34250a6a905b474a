/*
 * Shows a read-only product introduction. The back header button finishes the activity, and the
 * WebView is filled from the bundled asset product_introduce.html.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.AppLogger;
import com.jalsafen.zyt.util.AppUtils;

import java.io.IOException;
import java.io.InputStream;

public class UIHqbProduct extends Activity implements View.OnClickListener {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hqb_product_introduction);
		initViews();
		loadIntroduction();
	}

	private void initViews() {
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		((TextView) findViewById(R.id.main_head_title)).setText(getString(R.string.hqb_product_introduction));
		webView = (WebView) findViewById(R.id.hqb_pro_itt);
	}

	private void loadIntroduction() {
		String content = "";
		InputStream in;
		try {
			in = getAssets().open("product_introduce.html");
			// Decoded as UTF-8, which matches the encoding passed to the WebView.
			content = AppUtils.readStream(in, "UTF-8");
		} catch (IOException e) {
			AppLogger.error("", e);
		}
		// The asset base URL lets relative links in the page resolve to other assets; if reading
		// failed, content is still empty and a blank page loads.
		webView.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "utf-8", null);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		default:
			break;
		}
	}
}
