/*
 * Lists profit history entries as an amount and a date, recycled through a holder kept in the
 * view's tag. The context for inflating rows comes from the owning UIHqbProfitList through
 * getActivity, not from a stored Context.
 */
package com.jalsafen.zyt.adptr;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.model.ProfitItem;
import com.jalsafen.zyt.ui.UIHqbProfitList;

import java.util.List;

public class ProfitHistoryAdapter extends BaseAdapter {
	private UIHqbProfitList activity;
	private int layoutRes; // 布局文件ID
	private List<ProfitItem> items; // 数据集合

	public ProfitHistoryAdapter(UIHqbProfitList activity,
			List<ProfitItem> dataList, int layoutResId) {
		this.layoutRes = layoutResId;
		this.items = dataList;
		this.activity = activity;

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
		HistoryHolder holder = null;
		if (convertView == null) {
			// The context is fetched from the owner at inflation time, so the owner must be
			// attached when a new row is built.
			convertView = View.inflate(activity.getActivity(), layoutRes, null);
			holder = new HistoryHolder();
			holder.createTimeText = (TextView) convertView
					.findViewById(R.id.hqb_hitory_createtime);
			holder.amountText = (TextView) convertView
					.findViewById(R.id.hqb_hitory_amount);
			convertView.setTag(holder);
		} else {
			holder = (HistoryHolder) convertView.getTag();
		}
		ProfitItem pItem = items.get(position);
		// The amount is prefixed with a currency sign; the date goes in unchanged.
		holder.amountText.setText("\uffe5" + pItem.amount);
		holder.createTimeText.setText(pItem.date);
		return convertView;
	}

	class HistoryHolder {
		TextView createTimeText, amountText;
	}
}
