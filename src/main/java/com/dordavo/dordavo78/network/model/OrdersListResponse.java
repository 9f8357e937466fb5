/*
 * A page of orders read from a list under data, orders or items, plus a count; the list is null if
 * none of those keys appears.
 */
package com.dordavo.dordavo78.network.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OrdersListResponse {

    @SerializedName(value = "data", alternate = {"orders", "items"})
    private List<OrderDto> orders;

    @SerializedName("count")
    private int count;

    public List<OrderDto> getOrders() {
        return orders;
    }

    public int getCount() {
        return count;
    }
}
