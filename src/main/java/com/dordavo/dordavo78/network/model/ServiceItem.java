/*
 * Service entry parsed from snake_case keys, carrying a base price, a current fair price, a vote
 * count and a price step; it is read-only after parsing.
 */
package com.dordavo.dordavo78.network.model;

import com.google.gson.annotations.SerializedName;

/**
 * DTO для услуги с курсом
 */
public class ServiceItem {

    @SerializedName("id")
    private long id;

    @SerializedName("name")
    private String name;

    @SerializedName("description")
    private String description;

    /**
     * Missing numeric keys leave these primitives at 0, so an absent price cannot be told apart
     * from a zero one.
     */
    @SerializedName("base_price")
    private double basePrice;

    @SerializedName("current_fair_price")
    private double currentFairPrice;

    @SerializedName("total_votes")
    private int totalVotes;

    @SerializedName("step_price")
    private int stepPrice;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public double getBasePrice() {
        return basePrice;
    }

    public double getCurrentFairPrice() {
        return currentFairPrice;
    }

    public int getTotalVotes() {
        return totalVotes;
    }

    public int getStepPrice() {
        return stepPrice;
    }
}
