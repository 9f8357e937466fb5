/*
 * Immutable body for creating an order: every field is final and set once by the constructor, and
 * Gson then writes the fields under the keys shown.
 */
package com.dordavo.dordavo78.network.model;

import com.google.gson.annotations.SerializedName;

public class CreateOrderRequest {

    @SerializedName("title")
    private final String title;

    @SerializedName("address")
    private final String address;

    @SerializedName("description")
    private final String description;

    /**
     * cost and bid are primitives and are always written, while the boxed fields can be null and,
     * under Gson's default settings, are then left out of the JSON.
     */
    @SerializedName("cost")
    private final double cost;

    @SerializedName("costMax")
    private final Double costMax;

    @SerializedName("priceType")
    private final Integer priceType;

    @SerializedName("isFrom")
    private final Integer isFrom;

    @SerializedName("bid")
    private final double bid;

    @SerializedName("bidType")
    private final Integer bidType;

    @SerializedName("phone")
    private final String phone;

    @SerializedName("assignment_strategy")
    private final String assignmentStrategy;

    @SerializedName("lat")
    private final Double lat;

    @SerializedName("lon")
    private final Double lon;

    @SerializedName("requisites")
    private final String requisites;

    /**
     * Arguments are positional and several share a type (two doubles, three Integers, three
     * Doubles), so swapping, for example, priceType and bidType compiles without complaint.
     */
    public CreateOrderRequest(
            String title,
            String address,
            String description,
            double cost,
            Double costMax,
            Integer priceType,
            Integer isFrom,
            double bid,
            Integer bidType,
            String phone,
            String assignmentStrategy,
            Double lat,
            Double lon,
            String requisites) {
        this.title = title;
        this.address = address;
        this.description = description;
        this.cost = cost;
        this.costMax = costMax;
        this.priceType = priceType;
        this.isFrom = isFrom;
        this.bid = bid;
        this.bidType = bidType;
        this.phone = phone;
        this.assignmentStrategy = assignmentStrategy;
        this.lat = lat;
        this.lon = lon;
        this.requisites = requisites;
    }
}
