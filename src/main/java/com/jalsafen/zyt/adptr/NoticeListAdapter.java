/*
 * Lists notices as a sequence number and a title, each row filled from a BankCard record and
 * recycled through a holder kept in the view's tag.
 */
package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.model.BankCard;

import java.util.List;

public class NoticeListAdapter extends BaseAdapter {
	private LayoutInflater inflater; // 布局加载器
	private int layoutRes; // 布局文件ID
	private List<BankCard> items; // 数据集合

	public NoticeListAdapter(Context context, List<BankCard> dataList,
			int layoutResId) {
		this.inflater = LayoutInflater.from(context);
		this.layoutRes = layoutResId;
		this.items = dataList;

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
		NoticeHolder holder = null;
		// Child views are looked up once per new row; recycled rows reuse the stored holder.
		if (convertView == null) {
			convertView = inflater.inflate(layoutRes, null);
			holder = new NoticeHolder();
			holder.seqText = (TextView) convertView
					.findViewById(R.id.notice_seq_001); // 序号
			holder.titleText = (TextView) convertView
					.findViewById(R.id.notice_title_001); // 标题
			convertView.setTag(holder);
		} else {
			holder = (NoticeHolder) convertView.getTag();
		}
		BankCard bCard = items.get(position);
		// The title view shows bankName and the sequence view shows holderName; no other card
		// fields are read.
		holder.titleText.setText(bCard.bankName);
		holder.seqText.setText(bCard.holderName);
		return convertView;
	}

	static class NoticeHolder {
		public TextView seqText, titleText;
	}
}
