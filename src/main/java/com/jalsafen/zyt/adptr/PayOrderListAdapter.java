/*
 * Lists pay orders, turning each order's state code into a label and deciding whether an arrival
 * time or a reason goes with it. Card numbers go through AppUtils.formatCardNo before display.
 * Rows are recycled through a holder kept in the view's tag.
 */
package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.model.PayOrderItem;
import com.jalsafen.zyt.util.AppUtils;

import java.util.List;

public class PayOrderListAdapter extends BaseAdapter {
	private Context context; // 适配器的上下文
	private int layoutRes; // 布局文件ID
	private List<PayOrderItem> items; // 数据集合

	public PayOrderListAdapter(Context context, List<PayOrderItem> dataList, int layoutResId) {
		this.layoutRes = layoutResId;
		this.items = dataList;
		this.context = context;

	}

	public int getCount() {
		return items == null ? 0 : this.items.size();
	}

	public Object getItem(int position) {
		return items == null ? null : this.items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		PayOrderHolder holder = null;
		if (convertView == null) {
			holder = new PayOrderHolder();
			convertView = View.inflate(context, layoutRes, null);

			holder.amountText = (TextView) convertView.findViewById(R.id.payorder_amount);
			holder.stateText = (TextView) convertView.findViewById(R.id.payorder_state);
			holder.timeText = (TextView) convertView.findViewById(R.id.payorder_time);
			holder.reasonText = (TextView) convertView.findViewById(R.id.payorder_reason);
			holder.cardNumText = (TextView) convertView.findViewById(R.id.payorder_cardnum);

			convertView.setTag(holder);
		} else {
			holder = (PayOrderHolder) convertView.getTag();
		}

		PayOrderItem payOrderItem = items.get(position);
		// The amount is shown as given, with no currency sign added.
		holder.amountText.setText(payOrderItem.amount);

		// SUCCESS and SEND both count as arrived and show the arrival time under a time label.
		// WAIT and HANGUP show pending, and DOING shows processing, both with the label and time
		// cleared. Each branch writes all three views so a recycled row keeps nothing from its
		// last order.
		if ("SUCCESS".equals(payOrderItem.state) || "SEND".equals(payOrderItem.state)) {
			holder.stateText.setText("到账");
			holder.reasonText.setText("到账时间:");
			holder.timeText.setText(payOrderItem.time);
		} else if ("WAIT".equals(payOrderItem.state) || "HANGUP".equals(payOrderItem.state)) {
			holder.stateText.setText("待处理");
			holder.reasonText.setText("");
			holder.timeText.setText("");
		} else if ("DOING".equals(payOrderItem.state)) {
			holder.stateText.setText("处理中");
			holder.reasonText.setText("");
			holder.timeText.setText("");
		} else {
			// Any other state, null included, counts as abnormal: the order's reason goes into the
			// label view and the time is cleared.
			holder.stateText.setText("异常");
			holder.reasonText.setText(payOrderItem.reason);
			holder.timeText.setText("");
		}
		// Null or empty card numbers skip formatting and clear the view's text.
		if (!TextUtils.isEmpty(payOrderItem.cardNum)) {
			holder.cardNumText.setText(AppUtils.formatCardNo(payOrderItem.cardNum));
		} else {
			holder.cardNumText.setText("");
		}
		return convertView;
	}

	class PayOrderHolder {
		TextView amountText, timeText, stateText, reasonText, cardNumText;
	}
}
