/*
 * Lists ConfigEntry records as settlement card rows showing sequence, bank, card number, settle
 * amount and priority. The three label format strings are loaded from resources once in the
 * constructor, and getView fills each per row with a field of the entry. Each row is inflated once
 * from the given layout id and its five text views cached in a ViewHolder stored as the tag.
 */
package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.model.ConfigEntry;

import java.util.List;

public class SettleCardAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<ConfigEntry> items;
	private int layoutId;

	/**
	 * Filled in getView with entryName, entryRemark and entryType respectively.
	 */
	private String seqLabelFormat;
	private String settleLabelFormat;
	private String priorityLabelFormat;
	
	public SettleCardAdapter(Context context, List<ConfigEntry> items,
			int reouceId) {
		this.inflater = LayoutInflater.from(context);
		this.layoutId = reouceId;
		this.items = items;

		this.seqLabelFormat = context.getString(R.string.sd_card_seq);
		this.settleLabelFormat = context
				.getString(R.string.sd_settle_money);
		this.priorityLabelFormat = context.getString(R.string.sd_card_priroity);
	}

	@Override
	public int getCount() {
		return (null == this.items) ? 0 : this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return (null == this.items) ? null : this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static class ViewHolder {
		public TextView seqView;
		public TextView priorityView;
		public TextView cardNoView;
		public TextView amountView;
		public TextView bankView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (null == convertView) {
			convertView = inflater.inflate(layoutId, null);
			holder = new ViewHolder();
			holder.seqView = (TextView) convertView
					.findViewById(R.id.stc_seq_001);
			holder.priorityView = (TextView) convertView
					.findViewById(R.id.stc_priroity_001);
			holder.cardNoView = (TextView) convertView
					.findViewById(R.id.stc_card_no_001);
			holder.amountView = (TextView) convertView
					.findViewById(R.id.stc_amount_001);
			holder.bankView = (TextView) convertView
					.findViewById(R.id.stc_bank_001);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ConfigEntry item = items.get(position);
		// entryName is the sequence number, entryValue the bank name and entryCode the card
		// number.
		holder.seqView.setText(String.format(seqLabelFormat, item.entryName));
		holder.bankView.setText(item.entryValue);
		holder.cardNoView.setText(item.entryCode);
		// An empty or null entryRemark hides the amount with INVISIBLE, which keeps its space so
		// the row layout does not shift; otherwise the remark is shown as the settle amount.
		// Visibility is set in both branches because a recycled row may carry the other state.
		if(TextUtils.isEmpty(item.entryRemark)){
			holder.amountView.setVisibility(View.INVISIBLE);
		}else{
			holder.amountView.setVisibility(View.VISIBLE);
			holder.amountView.setText(String.format(settleLabelFormat, item.entryRemark));
		}
		holder.priorityView.setText(String.format(
					priorityLabelFormat, item.entryType));
		return convertView;
	}
}
