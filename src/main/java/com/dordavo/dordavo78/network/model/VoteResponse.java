package com.dordavo.dordavo78.network.model;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of a vote: the service's new fair price and vote count, and the voter's tokens left.
 */
public class VoteResponse {

    @SerializedName("current_fair_price")
    private double currentFairPrice;

    @SerializedName("total_votes")
    private int totalVotes;

    @SerializedName("vote_tokens")
    private int voteTokens;

    public double getCurrentFairPrice() { return currentFairPrice; }
    public int getTotalVotes() { return totalVotes; }
    public int getVoteTokens() { return voteTokens; }
}
