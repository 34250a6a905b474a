/*
 * Lists ResultItem entries as trade summary rows with company, time, total amount and total count.
 * Two format strings are read from resources in the constructor and filled per row in getView.
 * Rows are inflated once from the given layout id, with their four text views kept in a ViewHolder
 * set as the view's tag and reused when the list passes back a recycled view.
 */
package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.model.ResultItem;

import java.util.List;

public class TradeSummaryAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<ResultItem> items;
	private int layoutId;
	private String sumAmountLabelFormat;
	private String sumNumLabelFormat;

	public TradeSummaryAdapter(Context context, List<ResultItem> items,
			int reouceId) {
		this.inflater = LayoutInflater.from(context);
		this.layoutId = reouceId;
		this.items = items;
		
		this.sumAmountLabelFormat = context.getString(R.string.tsm_sum_amount);
		this.sumNumLabelFormat = context.getString(R.string.tsm_sum_num);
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
		public TextView companyView;
		public TextView timeView;
		public TextView moneyView;
		public TextView sumView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (null == convertView) {
			convertView = inflater.inflate(layoutId, null);
			holder = new ViewHolder();
			holder.companyView = (TextView) convertView
					.findViewById(R.id.tsm_company_001);
			holder.timeView = (TextView) convertView
					.findViewById(R.id.tsm_time_001);
			holder.moneyView = (TextView) convertView
					.findViewById(R.id.tsm_money_001);
			holder.sumView = (TextView) convertView
					.findViewById(R.id.tsm_sum_001);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// ResultItem's generic fields carry summary data: remark holds the company, status the
		// time, content the total amount and date the total count, so any change to how the model
		// is filled must keep this mapping in step.
		ResultItem item = items.get(position);
		holder.companyView.setText(item.remark);
		holder.timeView.setText(item.status); // 时间
		holder.moneyView.setText(String.format(sumAmountLabelFormat, item.content));// 总金额
		holder.sumView.setText(String.format(sumNumLabelFormat, item.date)); // 总笔数
		return convertView;
	}
}
