/*
 * Filled by Gson reflection. The date is kept as the server's string, read from createdAt or
 * created_at.
 */
package com.dordavo.dordavo78.network.model;

import com.google.gson.annotations.SerializedName;

/**
 * One movement of the balance; a negative amount is a debit.
 */
public class TransactionDto {

    @SerializedName("id")
    private long id;

    /**
     * A primitive, so a missing amount reads as 0.
     */
    @SerializedName("amount")
    private double amount;

    @SerializedName("description")
    private String description;

    @SerializedName(value = "createdAt", alternate = {"created_at"})
    private String createdAt;

    public double getAmount() { return amount; }
    public String getDescription() { return description; }
    public String getCreatedAt() { return createdAt; }
}
