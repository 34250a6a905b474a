/*
 * Shows a list of SettleBill records as rows, each with a status icon, a fee or error line, the
 * pay amount, pay time and settle amount. The constructor reads two colors and three format
 * strings from resources once, so getView only fills them with each bill's values. Row views are
 * inflated once and their child views cached in a ViewHolder kept as the view's tag.
 */
package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.model.SettleBill;

import java.util.List;

public class PayRecordAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<SettleBill> items;
	private int layoutId;

	/**
	 * Format strings from resources, each filled by String.format with one bill field in getView.
	 */
	private String feeLabelFormat;
	private String amountLabelFormat;
	private String settleLabelFormat;

	/**
	 * Resolved text colors for the fee line: gray when the bill succeeded, red otherwise.
	 */
	private int redColor;
	private int grayColor;
	
	public PayRecordAdapter(Context context, List<SettleBill> items, int reouceId) {
		this.inflater = LayoutInflater.from(context);
		this.layoutId = reouceId;
		this.items = items;

		Resources resources = context.getResources();
		this.redColor = resources.getColor(R.color.red_text);
		this.grayColor = resources.getColor(R.color.gray_text);

		this.feeLabelFormat = context.getString(R.string.py_fee_text);
		this.amountLabelFormat = context
				.getString(R.string.sm_trans_today_amount_number);
		this.settleLabelFormat = context.getString(R.string.py_settle_text);
	}

	@Override
	public int getCount() {
		return (null == this.items) ? 0 : this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return (null == this.items) ? null : this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static class ViewHolder {
		public ImageView statusIcon;
		public TextView settleFeeView;
		public TextView payAmountView;
		public TextView payTimeView;
		public TextView settleAmountView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (null == convertView) {
			convertView = inflater.inflate(layoutId, null);
			holder = new ViewHolder();
			holder.statusIcon = (ImageView) convertView
					.findViewById(R.id.pay_status_001);
			holder.payAmountView = (TextView) convertView
					.findViewById(R.id.pay_amount_001);
			holder.payTimeView = (TextView) convertView
					.findViewById(R.id.pay_time_001);
			holder.settleAmountView = (TextView) convertView
					.findViewById(R.id.settle_amount_001);
			holder.settleFeeView = (TextView) convertView
					.findViewById(R.id.settle_fee_001);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		SettleBill item = items.get(position);
		// Only a status of exactly "SUCCESS" counts as paid; any other value, null included, takes
		// the error branch, which shows errorMessage in red instead of the formatted fee. Both
		// branches set icon, color and text, so a recycled row keeps nothing from its previous
		// bill.
		if ("SUCCESS".equals(item.status)) {
			holder.statusIcon.setImageResource(R.drawable.icon_success);
			holder.settleFeeView.setTextColor(grayColor);
			holder.settleFeeView.setText(String.format(feeLabelFormat, item.fee));
		} else {
			holder.statusIcon.setImageResource(R.drawable.icon_error);
			holder.settleFeeView.setTextColor(redColor);
			holder.settleFeeView.setText(item.errorMessage);
		}
		// These three fields are set the same way whatever the status.
		holder.payAmountView.setText(String.format(amountLabelFormat, item.payAmount));
		holder.payTimeView.setText(item.payTime);
		holder.settleAmountView
				.setText(String.format(settleLabelFormat, item.settleAmount));
		return convertView;
	}
}
