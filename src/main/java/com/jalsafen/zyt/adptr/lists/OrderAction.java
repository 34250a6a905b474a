package com.jalsafen.zyt.adptr.lists;

import com.jalsafen.utils.model.Order;

public class OrderAction {

    /**
     * OrderListAdapter sets 1 to void the order and 2 to sign it again.
     */
    public int type;// 2:sign again order
    public Order order;
}
