/*
 * Shows a read-only list of Order records in the same order_list_item layout the other order list
 * uses, filling only amount, card number and time. The delete and sign-again buttons are hidden on
 * every bind and no click handling is attached. The list is fixed at construction, with no setter,
 * and a null list gives zero rows.
 */
package com.jalsafen.zyt.adptr.lists;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.model.Order;

import java.util.List;

/**
 * 订单流水页面订单列表.
 */
public class OrderSimpleAdapter extends BaseAdapter {

    private List<Order> orders;

    private LayoutInflater inflater;

    private String amountFormat;

    /**
     * Reads the rmb2 format once; it is passed to String.format with the order amount for each
     * row.
     */
    public OrderSimpleAdapter(Activity activity, List<Order> orders) {
        super();
        this.orders = orders;

        amountFormat = activity.getString(R.string.rmb2);

        inflater = LayoutInflater.from(activity);
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return orders != null ? orders.size() : 0;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int arg0) {
        return orders.get(arg0);
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // Only a fresh row inflates the layout and caches the child views in a ViewHolder tag;
        // recycled rows reuse that holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.order_list_item, null);

            holder = new ViewHolder();

            holder.amountView = (TextView) convertView.findViewById(R.id.amount);
            holder.cardNoView = (TextView) convertView.findViewById(R.id.card_no);
            holder.orderTimeView = (TextView) convertView.findViewById(R.id.order_time);
            holder.orderStatusView = (TextView) convertView.findViewById(R.id.order_status);
            holder.deleteButton = (Button) convertView.findViewById(R.id.delete);
            holder.signAgainButton = (Button) convertView.findViewById(R.id.signAgain);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Order order = orders.get(position);
        holder.amountView.setText(String.format(amountFormat, order.amount));
        holder.cardNoView.setText(order.cardNo);
        // orderStatusView is cached but never written here, so it keeps whatever the layout
        // defines.
        holder.orderTimeView.setText(order.orderTime);

        // Both buttons are hidden on each bind, so a recycled row never shows them.
        holder.deleteButton.setVisibility(View.GONE);
        holder.signAgainButton.setVisibility(View.GONE);

        return convertView;
    }

    class ViewHolder {

        TextView amountView;// 金额
        TextView cardNoView;// 卡号
        TextView orderTimeView;// 交易时间
        TextView orderStatusView;// 交易状态
        Button deleteButton;// 删除按钮
        Button signAgainButton;// 再次签名
    }

}
