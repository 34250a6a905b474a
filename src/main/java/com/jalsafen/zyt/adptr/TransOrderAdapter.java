/*
 * Lists OrderInfo entries as transaction rows with amount, time, a receipt tag and a result tag.
 * Each tag gets a matching background drawable, color and text chosen from the order's fields, red
 * for the negative case and green for the positive. Rows are inflated once from the given layout
 * id through the stored context, which is also used for color lookups, and their four text views
 * are cached in a ViewHolder tag.
 */
package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.model.OrderInfo;

import java.util.List;

public class TransOrderAdapter extends BaseAdapter {

	private List<OrderInfo> items;
	private Context context;

	public TransOrderAdapter(Context context, List<OrderInfo> items,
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
		public TextView moneyView;
		public TextView timeView;
		public TextView stateView;
		public TextView signView;
	}

	private int layoutId;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means there is no row to recycle, so one is inflated and its holder
		// built.
		if (null == convertView) {
			holder = new ViewHolder();
			convertView = View.inflate(context, layoutId, null);
			holder.moneyView = (TextView) convertView
					.findViewById(R.id.trans_order_item_n_money);
			holder.signView = (TextView) convertView
					.findViewById(R.id.trans_order_item_n_sigin);
			holder.stateView = (TextView) convertView
					.findViewById(R.id.trans_order_item_n_state);
			holder.timeView = (TextView) convertView
					.findViewById(R.id.trans_order_item_n_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		OrderInfo item = items.get(position);
		// hasReceipt picks between an electronic receipt tag in green and a no receipt tag in red.
		if (item.hasReceipt) {
			holder.signView
					.setBackgroundResource(R.drawable.stoke_green_soild_gray);
			holder.signView.setTextColor(context.getResources().getColor(
					R.color.green));
			holder.signView.setText("电子小票");
		} else {
			holder.signView
					.setBackgroundResource(R.drawable.stoke_red_soild_gray);
			holder.signView.setTextColor(context.getResources().getColor(
					R.color.red));
			holder.signView.setText("无小票");
		}

		// The five listed status codes all show as failed in red; every other value, null
		// included, shows as success in green. Both branches set background, color and text so a
		// recycled row carries nothing over.
		if ("REPEAL".equals(item.status) || "TRADED".equals(item.status) || "TRADE".equals(item.status)
				|| "REVERSALED".equals(item.status) || "INIT".equals(item.status)) {
			holder.stateView
					.setBackgroundResource(R.drawable.stoke_red_soild_gray);
			holder.stateView.setTextColor(context.getResources().getColor(
					R.color.red));
			holder.stateView.setText("失败");
		} else {
			holder.stateView
					.setBackgroundResource(R.drawable.stoke_green_soild_gray);
			holder.stateView.setTextColor(context.getResources().getColor(
					R.color.green));
			holder.stateView.setText("成功");
		}
		holder.moneyView.setText(String.format("¥ " + item.amount));
		holder.timeView.setText(item.createTime);

		return convertView;
	}
}
