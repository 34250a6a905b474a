/*
 * Shows a header with a back button above a fixed list of fifteen bank names rendered by
 * BankNameAdapter.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.zyt.adptr.BankNameAdapter;

public class UIRzBanks extends Activity implements View.OnClickListener {
	private ListView bankList;
	private BankNameAdapter bankAdapter;

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rz_banks);
		bankList = (ListView) findViewById(R.id.rz_banks_listview);

		((TextView) findViewById(R.id.main_head_title))
				.setText("可用银行");
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(UIRzBanks.this);
		// Hard-coded names, shown in this order.
		String[] title = new String[] { "工商银行", "农业银行", "中国银行", "建设银行",
                    "交通银行", "邮储银行", "招商银行", "光大银行", "中信银行",
                    "华夏银行", "民生银行", "广发银行", "兴业银行", "北京银行",
                    "平安银行"};

		bankAdapter = new BankNameAdapter(UIRzBanks.this, title,

		R.layout.rz_banks_item);

		bankList.setAdapter(bankAdapter);

	}

}
