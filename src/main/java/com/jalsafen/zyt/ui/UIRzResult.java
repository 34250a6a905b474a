/*
 * Shows the outcome of a credit card verification from the starting intent's extras: either a
 * failure state with its reason, or the formatted card number and card type with a success or
 * under-review state. Both the header back button and the OK button close the screen.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.zyt.util.AppUtils;

/**
 * 信用卡认证结果. Shows the verified card ("cardNum", "cardType") with its state ("creditStatus",
 * "creditCheckInfo" AUTHING while under review), or the reason of a failed verification
 * ("failReason").
 */
public class UIRzResult extends Activity implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		// Registered for both the back button and rz_result_ok, so any click closes the screen.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rz_result);
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.real_name_auth_for_credit_card_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.rz_result_ok).setOnClickListener(this);

		TextView stateView = (TextView) findViewById(R.id.rz_result_state);
		TextView detailView = (TextView) findViewById(R.id.rz_result_detail);
		// The mere presence of "failReason" picks the failure branch, even when its value is null
		// or empty.
		if (getIntent().hasExtra("failReason")) {
			stateView.setText(R.string.rz_result_fail);
			detailView.setText(getIntent().getStringExtra("failReason"));
		} else {
			// Any creditCheckInfo other than exactly "AUTHING", including a missing one, is shown
			// as a successful verification.
			if ("AUTHING".equals(getIntent().getStringExtra("creditCheckInfo"))) {
				stateView.setText(R.string.rz_result_authing);
			} else {
				stateView.setText(R.string.credit_card_verify_success);
			}
			detailView.setText(getString(R.string.rz_result_card, AppUtils.formatCardNumber(getIntent().getStringExtra("cardNum")),
					getIntent().getStringExtra("cardType")));
		}
	}
}
