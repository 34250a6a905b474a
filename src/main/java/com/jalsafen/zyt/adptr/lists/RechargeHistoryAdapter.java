/*
 * Shows recharge records held as UserInfo objects in rows of mr_history_list_item, reading
 * UserInfo fields as they stand: userName fills the phone-number view, phone the amount, email the
 * status code and address the time. The status code picks both a colour and a label. setRecharges
 * replaces the list; a null list gives zero rows and getItem returns null.
 */
package com.jalsafen.zyt.adptr.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.model.UserInfo;

import java.util.List;

/**
 * 手机账户--充值记录列表adapter.
 * 
 */
public class RechargeHistoryAdapter extends BaseAdapter {

    private List<UserInfo> recharges;

    private LayoutInflater inflater;

    /**
     * Kept to format the amount and to look up status colours and strings on each bind.
     */
    private Context context;

    public RechargeHistoryAdapter(Context context, List<UserInfo> recharges) {
        this.recharges = recharges;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * @param recharges the recharges to set
     */
    public void setRecharges(List<UserInfo> recharges) {
        // Stored by reference; this method does not itself notify the list of the change.
        this.recharges = recharges;
    }

    @Override
    public int getCount() {
        return recharges != null ? recharges.size() : 0;
    }

    @Override
    public Object getItem(int arg0) {
        return recharges != null ? recharges.get(arg0) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Fresh rows inflate the layout and cache the four child views in a ViewHolder tag;
        // recycled rows reuse it, so each text is rewritten on every bind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.mr_history_list_item, null);
            holder = new ViewHolder();
            holder.phoneNumView = (TextView) convertView.findViewById(R.id.mr_phone_num);
            holder.amountView = (TextView) convertView.findViewById(R.id.mr_amount);
            holder.timeView = (TextView) convertView.findViewById(R.id.mr_time);
            holder.statusView = (TextView) convertView.findViewById(R.id.mr_status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        UserInfo recharge = recharges.get(position);

        holder.phoneNumView.setText(recharge.userName);
        // money_format is a format string resource filled with the phone field as its one
        // argument.
        holder.amountView.setText(context.getString(R.string.money_format, recharge.phone));

        String status = recharge.email;
        // Status codes: 30 is green with recharge_status_02, 31 is red with recharge_status_03,
        // and 32 to 34 are orange with recharge_status_01. Any other code clears the text.
        if ("30".equals(status)) {
            holder.statusView.setTextColor(context.getResources().getColor(R.color.green));
            holder.statusView.setText(context.getString(R.string.recharge_status_02));
        } else if ("31".equals(status)) {
            holder.statusView.setTextColor(context.getResources().getColor(R.color.red));
            holder.statusView.setText(context.getString(R.string.recharge_status_03));
        } else if ("32".equals(status) || "33".equals(status) || "34".equals(status)) {
            holder.statusView.setTextColor(context.getResources().getColor(R.color.orange));
            holder.statusView.setText(context.getString(R.string.recharge_status_01));
        } else {
            // An empty or null status also falls here, since each equals call is made on the
            // constant and so never throws.
            holder.statusView.setText("");
        }

        holder.timeView.setText(recharge.address);

        return convertView;
    }

    class ViewHolder {
        TextView phoneNumView;
        TextView amountView;
        TextView timeView;
        TextView statusView;
    }
}
