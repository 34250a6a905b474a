/*
 * Fills the about page: the header with a back button, the version from AppContext.getAppVersion
 * and the service phone. Both values are formatted into string resources, and a null phone becomes
 * an empty string.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.zyt.AppContext;

/**
 * 关于我们: the app's name, version and service line.
 */
public class UIAboutUs extends Activity implements View.OnClickListener {

	/**
	 * Only the header back button is registered, so this id is the sole click that arrives.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.main_head_back) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_us);
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.tab_wo_aboutus);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		((TextView) findViewById(R.id.about_us_version)).setText(getString(R.string.about_us_version, AppContext.getAppVersion()));
		((TextView) findViewById(R.id.about_us_phone)).setText(getString(R.string.about_us_phone,
				AppContext.servicePhone == null ? "" : AppContext.servicePhone));
	}
}
