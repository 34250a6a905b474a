/*
 * Lists roll-out transfers with amount, status and time, recycled through a holder kept in the
 * view's tag. The status label is picked from the record's transTime field, and the time text
 * comes from cardNo.
 */
package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.model.TransDetail;

import java.util.List;

public class RolloutListAdapter extends BaseAdapter {
	private Context context;
	private int layoutRes; // 布局文件ID
	private List<TransDetail> items; // 数据集合

	public RolloutListAdapter(Context context, List<TransDetail> dataList,
			int layoutResId) {
		this.layoutRes = layoutResId;
		this.items = dataList;
		this.context = context;

	}

	public int getCount() {
		// A null list counts as empty, so no rows are drawn.
		return items == null ? 0 : this.items.size();
	}

	public Object getItem(int position) {
		return items == null ? null : this.items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		RolloutHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(context, layoutRes, null);
			holder = new RolloutHolder();
			holder.amountText = (TextView) convertView
					.findViewById(R.id.hqb_rollout_money_003);
			holder.statusText = (TextView) convertView
					.findViewById(R.id.hqb_rollout_status_001);
			holder.timeText = (TextView) convertView
					.findViewById(R.id.hqb_rollout_time_001);
			convertView.setTag(holder);
		} else {
			holder = (RolloutHolder) convertView.getTag();
		}
		TransDetail transDetail = items.get(position);
		// The amount is shown after a currency sign.
		holder.amountText.setText("\uffe5" + transDetail.amount);

		String settle = transDetail.transTime; // 状态
		// SUCCESS maps to the success label and SETTLED to the settlement label, and any other
		// value, null included, shows failure. Comparing from the literal side keeps a null from
		// throwing, and every branch sets the label so a recycled row is always overwritten.
		if ("SUCCESS".equals(settle)) {
			// 转出成功
			holder.statusText.setText(R.string.settle_type_map_success);
		} else if ("SETTLED".equals(settle)) {
			holder.statusText.setText(R.string.hqb_rolloutlist_settlement);
		} else {
			holder.statusText.setText(R.string.settle_type_map_fail);
		}
		holder.timeText.setText(transDetail.cardNo);

		return convertView;
	}

	class RolloutHolder {
		// 转出金额、时间、状态
		TextView amountText, timeText, statusText;
	}
}
