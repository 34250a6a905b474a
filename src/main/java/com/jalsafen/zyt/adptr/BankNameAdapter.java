/*
 * Feeds an array of bank name strings to a list view, one row per element, each row inflated from
 * the layout id given to the constructor and holding a single text view. Rows are recycled: the
 * first inflation caches the text view in a ViewHolder stored as the view's tag, and later calls
 * with a passed-back view reuse it instead of searching the layout again.
 */
package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lefu8.jtf.R;

public class BankNameAdapter extends BaseAdapter {

	private String[] bankNames;
	private int layoutId;
	private Context context;

	public BankNameAdapter(Context context, String[] bankNames, int reouceId) {
		this.context = context;
		this.bankNames = bankNames;
		this.layoutId = reouceId;
	}

	@Override
	public int getCount() {
		// A null array reports zero rows, so the list asks for no positions to draw.
		return (null == this.bankNames) ? 0 : this.bankNames.length;
	}

	@Override
	public Object getItem(int position) {
		return (null == bankNames) ? null : bankNames[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static class ViewHolder {
		public TextView bankNameView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(context, layoutId, null);
			holder = new ViewHolder();
			holder.bankNameView = (TextView) convertView
					.findViewById(R.id.rz_banks_item_bankname);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String bankName = this.bankNames[position];
		holder.bankNameView.setText(bankName);

		return convertView;
	}
}
