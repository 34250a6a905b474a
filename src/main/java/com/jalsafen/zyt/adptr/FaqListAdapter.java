/*
 * Shows question and answer rows, each from a Bank record whose bankName and bankAbbr hold HTML.
 * Only the last row also shows a call area, and tapping it starts a phone call to the number from
 * the os_droid_tel string resource. The constructor builds one CallClickListener, and it serves
 * that area on whichever recycled view holds the last row.
 */
package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.model.Bank;

import java.util.List;

public class FaqListAdapter extends BaseAdapter {
	private LayoutInflater inflater; // 布局加载器
	private int layoutRes; // 布局文件ID
	private List<Bank> items; // 数据集合
	/**
	 * Created once and attached only to the last row's call area.
	 */
	private CallClickListener callListener;

	public FaqListAdapter(Context context, List<Bank> dataList, int layoutResId) {
		this.inflater = LayoutInflater.from(context);
		this.layoutRes = layoutResId;
		this.items = dataList;
		callListener = new CallClickListener(context,
				context.getString(R.string.os_droid_tel));
	}

	/**
	 * 获得数据数目
	 */
	public int getCount() {
		return items == null ? 0 : this.items.size();
	}

	/**
	 * 获得数据源中的索引为position的数据项
	 */
	public Object getItem(int position) {
		return items == null ? null : this.items.get(position);
	}

	/**
	 * 获得当前item的id
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 获得当前索引为position数据项的视图
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		FaqHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(layoutRes, null);
			holder = new FaqHolder();
			holder.questionText = (TextView) convertView
					.findViewById(R.id.d_question_001); // 标题
			holder.answerText = (TextView) convertView
					.findViewById(R.id.d_answer_001); // 答案
			holder.callLayout = (LinearLayout) convertView
					.findViewById(R.id.serv_to_tel);

			convertView.setTag(holder);
		} else {
			holder = (FaqHolder) convertView.getTag();
		}
		Bank dInfo = items.get(position);

		// Html.fromHtml turns the markup into styled text, so tags in the strings are not shown as
		// raw text.
		holder.questionText.setText(Html.fromHtml(dInfo.bankName));
		holder.answerText.setText(Html.fromHtml(dInfo.bankAbbr));

		// With 5 items, only position 4 shows the call area. Other rows hide it and drop the
		// listener, since a recycled view may still carry both from an earlier last row.
		if (position == (items.size() - 1)) {
			holder.callLayout.setVisibility(View.VISIBLE);
			holder.callLayout.setOnClickListener(callListener);
		} else {
			holder.callLayout.setVisibility(View.GONE);
			holder.callLayout.setOnClickListener(null);
		}

		return convertView;
	}

	static class FaqHolder {
		public TextView questionText, answerText;
		public LinearLayout callLayout;
	}

	class CallClickListener implements View.OnClickListener {
		private String phone;
		private Context context;

		CallClickListener(Context context, String phone) {
			this.phone = phone;
			this.context = context;
		}

		@Override
		public void onClick(View v) {
			// The CALL action places the call at once instead of opening the dialer, and needs the
			// phone call permission; the tel: URI is built from the stored number.
			Intent phoneIntent = new Intent("android.intent.action.CALL",
					Uri.parse("tel:" + phone));
			context.startActivity(phoneIntent);
		}
	}
}
