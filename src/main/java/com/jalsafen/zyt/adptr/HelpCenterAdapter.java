/*
 * Lists help center titles, one text view per SignInfo, recycled through a holder kept in the
 * view's tag.
 */
package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.model.SignInfo;

import java.util.List;

public class HelpCenterAdapter extends BaseAdapter {
	private Context context;
	private int layoutRes; // 布局文件ID
	private List<SignInfo> items; // 数据集合

	public HelpCenterAdapter(Context context, List<SignInfo> dataList,
			int layoutResId) {
		this.layoutRes = layoutResId;
		this.items = dataList;
		this.context = context;

	}

	public int getCount() {
		// A null list gives zero rows, so getView is never asked to index it.
		return items == null ? 0 : this.items.size();
	}

	public Object getItem(int position) {
		return items == null ? null : this.items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		TitleHolder holder = null;
		// Only new rows are inflated from layoutRes with the stored context; recycled ones reuse
		// their holder.
		if (convertView == null) {
			convertView = View.inflate(context, layoutRes, null);
			holder = new TitleHolder();
			holder.titleText = (TextView) convertView
					.findViewById(R.id.help_center_titile);

			convertView.setTag(holder);
		} else {
			holder = (TitleHolder) convertView.getTag();
		}
		SignInfo signItem = items.get(position);
		// The title text comes from the signStatus field.
		holder.titleText.setText(signItem.signStatus);

		return convertView;
	}

	class TitleHolder {
		TextView titleText;
	}
}
