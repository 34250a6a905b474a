/*
 * Shows a help answer passed in the "msg" extra as HTML in a WebView, under a header whose back
 * button is the only clickable view and closes the screen.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.lefu8.jtf.R;

/**
 * 帮助中心-问题解答: shows the answer ("msg", text or HTML) of the question chosen in UIHelpOrder.
 */
public class UIHelpCenterMessangeShow extends Activity implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.main_head_back) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_center_message);
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.tab_wo_helpcenter);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		WebView webView = (WebView) findViewById(R.id.help_center_message);
		// With a null base URL the page has no origin to resolve relative links against, and the
		// extra is rendered as UTF-8 HTML, so plain text shows with its whitespace collapsed.
		webView.loadDataWithBaseURL(null, getIntent().getStringExtra("msg"), "text/html", "utf-8", null);
	}
}
