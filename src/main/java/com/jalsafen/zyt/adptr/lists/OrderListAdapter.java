/*
 * Shows a list of Order records as rows of order_list_item, each with a formatted amount, card
 * number, time and a status label chosen from orderStatus. Rows for orders in TRADED or TRADE
 * state get a visible delete button, and rows whose realCardNo is not the empty string get a
 * sign-again button. Both buttons send clicks to the OrderScreen and carry an OrderAction tag
 * naming the order and the action type. Labels, the amount format and the colour are read from the
 * screen's resources once in the constructor. setOrders replaces the list, and a null list gives
 * zero rows.
 */
package com.jalsafen.zyt.adptr.lists;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.model.Order;
import com.jalsafen.zyt.ui.common.OrderScreen;

import java.util.List;

public class OrderListAdapter extends BaseAdapter {

    private List<Order> orders;

    private OrderScreen screen;

    private LayoutInflater inflater;

    private String accountLabel;
    private String repealedLabel;
    private String initLabel;
    private String unknownLabel;
    private String settledLabel;
    private int blackColor;

    private String amountFormat;

    /**
     * Resolves every label and the colour once here, so getView, which runs for each visible row,
     * only reads fields.
     */
    public OrderListAdapter(OrderScreen screen, List<Order> orders) {
        super();
        this.orders = orders;
        this.screen = screen;

        amountFormat = screen.getString(R.string.rmb2);

        inflater = LayoutInflater.from(screen);

        accountLabel = screen.getString(R.string.account);
        repealedLabel = screen.getString(R.string.repealed);
        initLabel = screen.getString(R.string.order_type_map_init);
        unknownLabel = screen.getString(R.string.order_type_map_unknown);
        settledLabel = screen.getString(R.string.order_type_map_settled);

        blackColor = screen.getResources().getColor(R.color.black_text);
    }

    /**
     * @param orders the orders to set
     */
    public void setOrders(List<Order> orders) {
        // Stores the list by reference; a null list makes getCount return zero.
        this.orders = orders;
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
        // The row id is just the position, so ids change when the list is reordered.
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
        // A fresh row inflates the layout and caches its six child views in a ViewHolder tag; a
        // recycled row reuses that holder, so every field below is set again on each bind.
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
        // amountFormat is the rmb2 string resource, used as a String.format pattern with the
        // amount as its only argument.
        holder.amountView.setText(String.format(amountFormat, order.amount));
        holder.cardNoView.setText(order.cardNo);
        holder.orderTimeView.setText(order.orderTime);

        // Only TRADED and TRADE show the delete (void) button; all show the status. ACCOUNT, SETTLED
        // and SUCCESS share the settled label. TRADED and TRADE show the init label, and any other
        // status the unknown label. Only those last two set the black colour.
        if (!"SUCCESS".equals(order.orderStatus)) {

            holder.deleteButton.setVisibility(View.GONE);

            holder.orderStatusView.setVisibility(View.VISIBLE);

            if ("ACCOUNT".equals(order.orderStatus) || "SETTLED".equals(order.orderStatus)) {
                holder.orderStatusView.setText(settledLabel);
            } else if ("REPEAL".equals(order.orderStatus)) {
                holder.orderStatusView.setText(repealedLabel);
            } else if ("TRADED".equals(order.orderStatus) || "TRADE".equals(order.orderStatus)) {
                holder.orderStatusView.setText(initLabel);
                holder.orderStatusView.setTextColor(blackColor);
                holder.deleteButton.setVisibility(View.VISIBLE);
                // A new OrderAction per bind keeps the button's tag pointing at the order now in
                // this row, not at the one it showed before recycling.
                OrderAction repeal = new OrderAction();
                repeal.type = 1;
                repeal.order = order;
                holder.deleteButton.setOnClickListener(screen);
                holder.deleteButton.setTag(repeal);
            } else {
                holder.orderStatusView.setText(unknownLabel);
                holder.orderStatusView.setTextColor(blackColor);
            }
        } else if ("SUCCESS".equals(order.orderStatus)) {

            holder.deleteButton.setVisibility(View.GONE);

            holder.orderStatusView.setVisibility(View.VISIBLE);
            holder.orderStatusView.setText(settledLabel);
        }

        // Only the exact empty string hides the button; a null realCardNo also shows it, since
        // "".equals(null) is false.
        if (!"".equals(order.realCardNo)) {

            holder.signAgainButton.setVisibility(View.VISIBLE);

            OrderAction action = new OrderAction();
            // Type 2 marks the sign-again action, as type 1 above marks voiding; the screen, as
            // the click listener, receives the clicked button, whose tag holds this action.
            action.type = 2;
            action.order = order;
            holder.signAgainButton.setOnClickListener(screen);
            holder.signAgainButton.setTag(action);

        } else {
            holder.signAgainButton.setVisibility(View.GONE);
        }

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
