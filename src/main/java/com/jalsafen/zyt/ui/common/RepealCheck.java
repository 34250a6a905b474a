package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.util.AppUtils;

/**
 * 撤销信息确认. OrderScreen puts the order to void into AppContext (card, amount, original batch
 * and trace) and the amount shown in the "amount" extra; on confirm the reader's swipe screen is
 * opened with businessType 31.
 */
public class RepealCheck extends Activity implements View.OnClickListener {

	private String amount;

	/**
	 * Device types with no void screen say the reader lacks the function.
	 */
	private void openSwipeScreen() {
		Class<?> swipeScreen = IshuaFunc.swipeScreen();
		if (swipeScreen != null) {
			Intent intent = new Intent(this, swipeScreen);
			intent.putExtra("businessType", 31);
			startActivity(intent);
			finish();
		} else {
			AppUtils.showToast(this, getString(R.string.ishua_not_support));
		}
	}

	private void initViews() {
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.repeal_check);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.repeal_ok).setOnClickListener(this);

		((TextView) findViewById(R.id.repeal_amount_value)).setText(getString(R.string.rmb2, amount));
		((TextView) findViewById(R.id.repeal_card_value)).setText(AppContext.cardNo);
		((TextView) findViewById(R.id.repeal_order_value)).setText(AppContext.repealOrderNo);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.repeal_ok:
			openSwipeScreen();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.repeal_check_layout);
		amount = getIntent().getStringExtra("amount");
		initViews();
	}
}
