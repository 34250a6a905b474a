/*
 * Lists deposit notices, one row per NoticeItem, showing amount, status and time, with a detail
 * button on rows whose status is Y. A click on that button posts a message carrying the row's item
 * to the Handler given at construction, and the Handler's owner acts on it. Rows are recycled
 * through a holder kept in the view's tag.
 */
package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.model.NoticeItem;

import java.util.List;

public class DepositListAdapter extends BaseAdapter {
	private Context context;
	private int layoutRes; // 布局文件ID
	private List<NoticeItem> items; // 数据集合
	/**
	 * Receives the detail-button messages, so it must not be null while a button can be clicked.
	 */
	private Handler handler;

	public DepositListAdapter(Context context, List<NoticeItem> dataList,
			int layoutResId, Handler handler) {
		this.layoutRes = layoutResId;
		this.items = dataList;
		this.context = context;
		this.handler = handler;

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
		DepositHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(context, layoutRes, null);
			holder = new DepositHolder();
			holder.amountText = (TextView) convertView
					.findViewById(R.id.hqb_deposit_money_001);
			holder.statusText = (TextView) convertView
					.findViewById(R.id.hqb_deposit_status_001);
			holder.timeText = (TextView) convertView
					.findViewById(R.id.hqb_deposit_time_001);
			holder.detailButton = (Button) convertView
					.findViewById(R.id.hqb_deposit_pic_img);
			convertView.setTag(holder);
		} else {
			holder = (DepositHolder) convertView.getTag();
		}
		final NoticeItem noticeItem = items.get(position);
		// The date field supplies the amount, shown after a currency sign.
		holder.amountText.setText("\uffe5" + noticeItem.date);

		// SUCCESS and REVOKED get their own labels, and every other remark, null included, shows
		// the failure label.
		if ("SUCCESS".equals(noticeItem.remark)) {
			// 成功
			holder.statusText.setText(R.string.settle_type_map_success);
		} else if ("REVOKED".equals(noticeItem.remark)) {
			// 撤回
			holder.statusText.setText(R.string.hqb_rollin_revoked);
		} else {
			// 失败
			holder.statusText.setText(R.string.settle_type_map_fail);
		}
		holder.timeText.setText(noticeItem.content);

		// Only status Y shows the button; other values hide it with GONE, so it takes no space in
		// the row.
		if ("Y".equals(noticeItem.status)) {
			holder.detailButton.setVisibility(View.VISIBLE);
			holder.detailButton.setFocusable(true);
			holder.detailButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The message has what = 1 and carries the item under the key lidata, which is
					// why NoticeItem must be Serializable.
					Message msg = new Message();
					msg.what = 1;
					Bundle bundle = new Bundle();
					bundle.putSerializable("lidata", noticeItem);
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
			});
		} else {
			holder.detailButton.setVisibility(View.GONE);
		}

		// The button's tag is set to this row's item on every bind, whether the button is shown or
		// hidden.
		holder.detailButton.setTag(noticeItem);
		return convertView;
	}

	class DepositHolder {
		// 充值金额
		TextView amountText, timeText, statusText;
		Button detailButton;

	}
}
