/*
 * Collects the cardholder verification input for a trade and returns it as the activity result.
 * onCreate reads the TransData, and initViews shows only the input group that its verifyType
 * needs. submit checks the fields of that group and returns them as extras. Each of the three
 * exits (confirm, verification-result query, back) sets a result before finishing.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.zyt.util.AppUtils;
import com.jalsafen.zyt.util.model.TransData;

/**
 * 受卡方验证信息输入. Started by the *Trading screens with request code 144 and "dataContainer".
 * verifyType 2 asks for the check code sent to the cardholder's phone, any other type for CVN2,
 * valid date, ID card number and phone. Results: 256 with the entered values, 1024 to check the
 * verification result, 1280 when the cardholder gives up.
 */
public class TransCardHolderVerify extends Activity implements View.OnClickListener {

	/**
	 * initViews and submit both read its verifyType, so it must be set before initViews runs.
	 */
	private TransData dataContainer;

	private EditText checkCodeEdit;
	private EditText cvv2Edit;
	private EditText validDateEdit;
	private EditText idCardEdit;
	private EditText phoneNoEdit;

	private void initViews() {
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.holder_verify_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.holder_verify_ok).setOnClickListener(this);
		findViewById(R.id.holder_verify_result).setOnClickListener(this);

		checkCodeEdit = (EditText) findViewById(R.id.holder_check_code);
		cvv2Edit = (EditText) findViewById(R.id.holder_cvv2);
		validDateEdit = (EditText) findViewById(R.id.holder_valid_date);
		idCardEdit = (EditText) findViewById(R.id.holder_id_card);
		phoneNoEdit = (EditText) findViewById(R.id.holder_phone_no);

		// 验证码或持卡人信息，两者只显示一组
		if (dataContainer.verifyType == 2) {
			findViewById(R.id.holder_info_layout).setVisibility(View.GONE);
		} else {
			findViewById(R.id.holder_code_layout).setVisibility(View.GONE);
			// The verification-result query button exists only for the check-code flow, so it is
			// hidden together with the code group.
			findViewById(R.id.holder_verify_result).setVisibility(View.GONE);
		}
	}

	private void submit() {
		Intent data = new Intent();
		if (dataContainer.verifyType == 2) {
			// The text is trimmed, so input that is only spaces counts as empty.
			String checkCode = checkCodeEdit.getText().toString().trim();
			if (TextUtils.isEmpty(checkCode)) {
				AppUtils.showToast(this, getString(R.string.fu_veri_code_hint));
				return;
			}
			data.putExtra("checkCode", checkCode);
		} else {
			String idCardNo = idCardEdit.getText().toString().trim();
			String phoneNo = phoneNoEdit.getText().toString().trim();
			// Only the ID card number and phone are required. CVN2 and the valid date may be
			// returned as empty strings.
			if (TextUtils.isEmpty(idCardNo) || TextUtils.isEmpty(phoneNo)) {
				AppUtils.showToast(this, getString(R.string.holder_verify_info_empty));
				return;
			}
			data.putExtra("cvv2", cvv2Edit.getText().toString().trim());
			data.putExtra("validDate", validDateEdit.getText().toString().trim());
			data.putExtra("IDCardNo", idCardNo);
			data.putExtra("phoneNo", phoneNo);
		}
		// Reached only after the checks pass; a failed check returns early with a toast, and the
		// screen stays open with nothing set.
		setResult(256, data);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			// No data intent goes with 1280, so the caller gets no entered values.
			setResult(1280);
			finish();
			break;
		case R.id.holder_verify_ok:
			submit();
			break;
		case R.id.holder_verify_result:
			// 查询受卡方验证结果
			setResult(1024);
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trans_cardholder_verify);
		// Read before initViews, which hides one input group based on verifyType.
		dataContainer = (TransData) getIntent().getSerializableExtra("dataContainer");
		initViews();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 返回键与标题栏返回一样，放弃验证
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			setResult(1280);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
