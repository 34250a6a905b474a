package com.jalsafen.zyt.adptr.lists;

import com.jalsafen.utils.model.Order;

public class OrderAction {

    /**
     * OrderListAdapter sets only 2, which marks a request to sign the order again.
     */
    public int type;// 2:sign again order
    public Order order;
}
