/*
 * Renders card payment records as list rows, one per RecordDetail, recycling each row through a
 * holder kept in the view's tag. The constructor looks up the success and failure colors and
 * labels once, and getView reuses them for every row. The record's remark picks the status icon,
 * label and color. Three other record fields fill the card number, time and amount views.
 */
package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.model.RecordDetail;

import java.util.List;

public class CardPayListAdapter extends BaseAdapter {
	private LayoutInflater inflater; // 布局加载器
	private int layoutRes; // 布局文件ID
	private List<RecordDetail> items; // 数据集合
	/**
	 * Looked up once in the constructor, so binding a row needs no resource lookup.
	 */
	private String successText, failText;
	private int successColor, failColor;

	public CardPayListAdapter(Context context, List<RecordDetail> dataList,
			int layoutResId) {
		this.inflater = LayoutInflater.from(context);
		this.layoutRes = layoutResId;
		this.items = dataList;

		Resources resource = context.getResources();
		failColor = resource.getColor(R.color.orange);
		failText = context.getString(R.string.cp_fail_text);

		successColor = resource.getColor(R.color.btn_green);
		successText = context.getString(R.string.cp_succ_text);
	}

	public int getCount() {
		// A null list counts as empty, so the list asks for no rows and getView, which indexes
		// items directly, is never reached.
		return items == null ? 0 : this.items.size();
	}

	public Object getItem(int position) {
		return items == null ? null : this.items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		CardPayHolder holder = null;
		// A new row is inflated and its child views looked up once; a recycled row gets the same
		// holder back from its tag.
		if (convertView == null) {
			convertView = inflater.inflate(layoutRes, null);
			holder = new CardPayHolder();
			holder.statusIcon = (ImageView) convertView
					.findViewById(R.id.ccpb_status_001); // 标识是成功还是失败的状态
			holder.cardNoText = (TextView) convertView
					.findViewById(R.id.ccpb_cardno_001); // 卡号
			holder.timeText = (TextView) convertView
					.findViewById(R.id.ccpb_time_001); // 时间
			holder.amountText = (TextView) convertView
					.findViewById(R.id.ccpb_amount_001); // 金额
			holder.statusText = (TextView) convertView
					.findViewById(R.id.ccpb_status_007); // 状态描述
			convertView.setTag(holder);
		} else {
			holder = (CardPayHolder) convertView.getTag();
		}
		RecordDetail recordDetail = items.get(position);
		String remark = recordDetail.remark;

		// Comparing from the literal side keeps a null remark from throwing. INIT and FAILED both
		// show the failure icon, color and label, and any other value, null included, shows
		// success. Every branch sets all three, so a recycled row keeps none of the previous
		// record's state.
		if ("INIT".equals(remark)) {
			// 初始化
			holder.statusIcon.setImageResource(R.drawable.icon_error);
			holder.statusText.setTextColor(failColor);
			holder.statusText.setText(failText);
		} else if ("FAILED".equals(remark)) {
			// 失败
			holder.statusIcon.setImageResource(R.drawable.icon_error);
			holder.statusText.setTextColor(failColor);
			holder.statusText.setText(failText);

		} else {
			// 成功
			holder.statusIcon.setImageResource(R.drawable.icon_success);
			holder.statusText.setTextColor(successColor);
			holder.statusText.setText(successText);
		}
		// The date field supplies the card number text, and status and content below fill the time
		// and amount views.
		String payCardNo = recordDetail.date; // 交易发起的银行卡号
		holder.cardNoText.setText(payCardNo);
		String timeStr = recordDetail.status; // 交易发起的时间
		holder.timeText.setText(timeStr);
		String amountStr = recordDetail.content; // 交易的金额
		// The amount is shown after a currency sign, so content "12.50" displays as that sign
		// followed by 12.50.
		holder.amountText.setText("\u00a5" + amountStr);
		return convertView;
	}

	/**
	 * Caches one row's child views so getView does not look them up again on recycled rows.
	 */
	static class CardPayHolder {
		public ImageView statusIcon;
		public TextView cardNoText, timeText, amountText, statusText;
	}
}
