/*
 * Confirms the settlement of one batch. onCreate reads the settle list, and initViews shows its
 * waiting count and sum and lists its orders. The confirm button builds the field-48 string, hands
 * it to Paying and closes this screen.
 */
package com.jalsafen.zyt.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.model.OrderSettleList;
import com.jalsafen.zyt.adptr.lists.OrderSimpleAdapter;
import com.jalsafen.zyt.util.AppUtils;

/**
 * 结算确认. Shows the orders of the current batch that OrderScreen fetched ("orders") and starts
 * Paying with field 48 of the settlement request ("domain48").
 */
public class Payment extends Activity implements View.OnClickListener {

	private OrderSettleList settleList;

	/**
	 * 48域: 借记总金额(12) 借记总笔数(3) 贷记总金额(12) 贷记总笔数(3) 对账应答码(1)
	 */
	private String buildDomain48() {
		// For a count of "7" the count part is "007"; the credit amount and count are zero-filled
		// and the reply code is "0". A count that is not a plain integer makes parseInt throw.
		return AppUtils.convertAmount(settleList.waitSettleSum)
				+ String.format("%03d", Integer.parseInt(settleList.waitSettleCount))
				+ "000000000000" + "000" + "0";
	}

	private void initViews() {
		((TextView) findViewById(R.id.main_head_title)).setText(R.string.payment_title);
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		findViewById(R.id.payment_ok).setOnClickListener(this);

		((TextView) findViewById(R.id.payment_summary)).setText(getString(R.string.payment_summary,
				settleList.waitSettleCount, settleList.waitSettleSum));
		ListView listView = (ListView) findViewById(R.id.payment_list);
		listView.setAdapter(new OrderSimpleAdapter(this, settleList.orderList));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		case R.id.payment_ok:
			Intent intent = new Intent(this, Paying.class);
			intent.putExtra("domain48", buildDomain48());
			startActivity(intent);
			// Finishing here means Back from Paying does not return to this confirmation.
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payment_layout);
		// Must come before initViews, which reads settleList for the summary and the list.
		settleList = (OrderSettleList) getIntent().getSerializableExtra("orders");
		initViews();
	}
}
