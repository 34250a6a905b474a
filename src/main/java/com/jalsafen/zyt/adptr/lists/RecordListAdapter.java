/*
 * Shows transaction records held as Account objects in rows of ccp_record_item. Every row shows
 * the same card number, taken from the constructor and passed through AppUtils.formatCardNo.
 * Account fields as they stand fill the rest: accountName the amount, accountNo the time and
 * bankName the status. The list is fixed at construction; a null list gives zero rows.
 */
package com.jalsafen.zyt.adptr.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.model.Account;
import com.jalsafen.zyt.util.AppUtils;

import java.util.List;

/*
 * 交易明细
 */
public class RecordListAdapter extends BaseAdapter {

    private List<Account> records;
    private LayoutInflater inflater;
    private String cardNo;

    /**
     * Both colours are resolved once in the constructor and used for the status text.
     */
    private int orangeColor;
    private int blackColor;

    /**
     * cardNo is one value for the whole list, not one per record.
     */
    public RecordListAdapter(Context context, List<Account> records, String cardNo) {
        this.records = records;
        this.cardNo = cardNo;
        inflater = LayoutInflater.from(context);
        orangeColor = context.getResources().getColor(R.color.orange);
        blackColor = context.getResources().getColor(R.color.black);
    }

    @Override
    public int getCount() {
        return records != null ? records.size() : 0;
    }

    @Override
    public Object getItem(int arg0) {
        return records.get(arg0);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row inflates the layout and stores this holder as its tag; a recycled row swaps
        // in its stored holder in place of the new one.
        ViewHolder holder = new ViewHolder();

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ccp_record_item, null);
            holder.cardNoView = (TextView) convertView.findViewById(R.id.record_cardno);
            holder.amountView = (TextView) convertView.findViewById(R.id.record_amount);
            holder.timeView = (TextView) convertView.findViewById(R.id.record_time);
            holder.statusView = (TextView) convertView.findViewById(R.id.repaystatus);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // getCount already returns zero for a null list, so rows are only requested while records
        // is set.
        if (records != null) {
            Account account = records.get(position);
            String cardNo_str = AppUtils.formatCardNo(cardNo);
            holder.cardNoView.setText(cardNo_str);
            String noyuan_str = account.accountName;
            // The amount is parsed as a double and printed with two decimals. For example, "1234.5"
            // gives "1234.50" and "3" gives "3.00". A null or non-numeric value throws.
            String yuan_str = String.format("%.2f", Double.parseDouble(noyuan_str));
            holder.amountView.setText(yuan_str);
            holder.timeView.setText(account.accountNo);
            // Only SUCCESS, in black, and UNKNOWN, in orange, set the status; other values clear
            // the status text.
            if (account.bankName.equals("SUCCESS")) {
                holder.statusView.setTextColor(blackColor);
                // setText with a resource id looks the string up from the view's own resources.
                holder.statusView.setText(R.string.ccpb_pay_result_ok);
            } else if (account.bankName.equals("UNKNOWN")) {
                holder.statusView.setTextColor(orangeColor);
                holder.statusView.setText(R.string.ccpb_pay_result_unknown);
            } else {
                holder.statusView.setText("");
            }
        }

        return convertView;
    }

    class ViewHolder {
        private TextView cardNoView;
        private TextView amountView;
        private TextView timeView;
        private TextView statusView;
    }

}
