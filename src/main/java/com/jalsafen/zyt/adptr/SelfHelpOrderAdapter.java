/*
 * Lists ConfigItem entries as self-help order rows of money, time and state, inflating the layout
 * id passed in and caching the three text views in a ViewHolder tag for reuse. The item's generic
 * fields carry order data: itemCode is shown as the amount, itemValue as the time and itemRemark
 * as the state code.
 */
package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.model.ConfigItem;

import java.util.List;

public class SelfHelpOrderAdapter extends BaseAdapter {

	private List<ConfigItem> items;
	private Context context;

	public SelfHelpOrderAdapter(Context context, List<ConfigItem> items,
			int reouceId) {
		this.layoutId = reouceId;
		this.items = items;
		this.context = context;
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

	class ViewHolder {
		TextView moneyView;
		TextView timeView;
		TextView stateView;
	}

	/**
	 * Assigned in the constructor even though it is declared below the holder class.
	 */
	private int layoutId;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (null == convertView) {
			holder = new ViewHolder();
			convertView = View.inflate(context, layoutId, null);
			holder.moneyView = (TextView) convertView
					.findViewById(R.id.self_help_order_item_money);
			holder.stateView = (TextView) convertView
					.findViewById(R.id.self_help_order_item_state);
			holder.timeView = (TextView) convertView
					.findViewById(R.id.self_help_order_item_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ConfigItem item = items.get(position);
		holder.moneyView.setText("¥ " + item.itemCode);
		holder.timeView.setText(item.itemValue);
		// itemRemark maps to a Chinese label: "INIT" gives not completed, both "SUCCESS" and
		// "FAILED" give completed, and any other value, null included, gives order status
		// abnormal.
		if("INIT".equals(item.itemRemark)){
			holder.stateView.setText("未完成");
		}else if("SUCCESS".equals(item.itemRemark)){
			holder.stateView.setText("已完成");
		}else if("FAILED".equals(item.itemRemark)){
			holder.stateView.setText("已完成");
		}else{
			holder.stateView.setText("订单状态异常");
		}

		return convertView;
	}
}
