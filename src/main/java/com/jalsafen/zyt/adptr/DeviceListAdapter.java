/*
 * Lists Batch records as two-text rows, recycled through a holder kept in the view's tag. The type
 * view shows batchCount and the serial view shows batchAmount; no other field of the record is
 * read.
 */
package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.model.Batch;

import java.util.List;

public class DeviceListAdapter extends BaseAdapter {
	private LayoutInflater inflater; // 布局加载器
	private int layoutRes; // 布局文件ID
	private List<Batch> items; // 数据集合

	public DeviceListAdapter(Context context, List<Batch> dataList,
			int layoutResId) {
		this.inflater = LayoutInflater.from(context);
		this.layoutRes = layoutResId;
		this.items = dataList;

	}

	public int getCount() {
		// A null list counts as empty, so no row is requested and getView never indexes a missing
		// list.
		return items == null ? 0 : this.items.size();
	}

	public Object getItem(int position) {
		return items == null ? null : this.items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		DeviceHolder holder = null;
		// The layout is inflated and both text views looked up only for a new row; a recycled row
		// reuses its holder.
		if (convertView == null) {
			convertView = inflater.inflate(layoutRes, null);
			holder = new DeviceHolder();
			holder.typeText = (TextView) convertView.findViewById(R.id.dev_type_001);
			holder.snText = (TextView) convertView.findViewById(R.id.dev_sn_001);
			convertView.setTag(holder);
		} else {
			holder = (DeviceHolder) convertView.getTag();
		}
		Batch sItem = items.get(position);
		holder.typeText.setText(sItem.batchCount);
		holder.snText.setText(sItem.batchAmount);
		return convertView;
	}

	static class DeviceHolder {
		public TextView typeText, snText;
	}
}
