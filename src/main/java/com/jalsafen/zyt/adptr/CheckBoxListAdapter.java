/*
 * Shows FeeAgentMcc entries as check boxes in single or multiple choice mode. Checked state lives
 * in checkedMap, keyed by list position and seeded from each entry's custSupportFee flag, not in
 * the recycled views. getView draws each box from the map, and its listener writes changes back.
 * Callers read the selection through getCheckedMap.
 */
package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lefu8.jtf.R;
import com.jalsafen.utils.model.FeeAgentMcc;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CheckBoxListAdapter extends BaseAdapter {
	private List<FeeAgentMcc> items; // 数据集合
	private Context context;
	private int layoutRes; // 布局文件
	/**
	 * True keeps at most one entry checked by this adapter's logic; false lets each box toggle on
	 * its own.
	 */
	private boolean singleChoice = true;

	public CheckBoxListAdapter(Context context, List<FeeAgentMcc> dataList,
			int layoutResId, boolean singleChoice) {
		this.layoutRes = layoutResId;
		this.items = dataList;
		this.context = context;
		this.singleChoice = singleChoice;
		initCheckedMap();
	}

	/** Each adapter's own; each construction or initCheckedMap call replaces it. */
	private HashMap<Integer, Boolean> checkedMap; // 放置选中CheckBox

	/**
	 * Builds a new map with one entry per position, e.g. flags true, false give {0=true, 1=false},
	 * discarding earlier picks. items must not be null. It must run again after the list changes.
	 */
	public void initCheckedMap() {
		checkedMap = new HashMap<Integer, Boolean>();
		// 按数据的选中标记初始化所有CheckBox的状态
		for (int i = 0; i < items.size(); i++) {
			FeeAgentMcc f = items.get(i);
			if (f.custSupportFee) {
				// 设置默认的显示
				checkedMap.put(i, true);
			} else {
				checkedMap.put(i, false);
			}
		}
	}

	public HashMap<Integer, Boolean> getCheckedMap() {
		return checkedMap;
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

	public View getView(final int position, View convertView, ViewGroup parent) {
		final CheckBoxHolder holder;
		if (convertView == null) {
			holder = new CheckBoxHolder();

			convertView = View.inflate(context, layoutRes, null);
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.change_transfree_list_item_checbox);
			convertView.setTag(holder);
		} else {
			holder = (CheckBoxHolder) convertView.getTag();
		}
		final CheckBox checkBox = holder.checkBox;

		// The listener is replaced before setChecked below, so the state setChecked reports is
		// written to this row's position and not the position the recycled view last showed.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (singleChoice) {

					// Checking clears every entry, marks only this position, then notifies so
					// other visible boxes redraw unchecked; unchecking leaves the map as it is.
					if (checkBox.isChecked()) {
						Set<Integer> set = checkedMap.keySet();
						Iterator<Integer> iterator = set.iterator();

						while (iterator.hasNext()) {
							Integer key = iterator.next();
							checkedMap.put(key, false);
						}

						checkedMap.put(position, true);
						notifyDataSetChanged();
					}
				} else {
					if (checkBox.isChecked()) {
						checkedMap.put(position, true);
					} else {
						checkedMap.put(position, false);
					}
				}
			}
		});

		FeeAgentMcc agentMcc = items.get(position);
		holder.checkBox.setText(agentMcc.title);
		// The map value is unboxed, so a position with no entry would throw.
		holder.checkBox.setChecked(checkedMap.get(position));

		return convertView;
	}

	static class CheckBoxHolder {

		private CheckBox checkBox;

	}
}
