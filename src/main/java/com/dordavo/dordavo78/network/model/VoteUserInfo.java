/*
 * A user's remaining vote tokens and rating. A missing key reads 0 in either field.
 */
package com.dordavo.dordavo78.network.model;

import com.google.gson.annotations.SerializedName;

public class VoteUserInfo {

    @SerializedName(value = "vote_tokens", alternate = {"voteTokens"})
    private int voteTokens;

    @SerializedName("rating")
    private double rating;

    public int getVoteTokens() { return voteTokens; }
    public double getRating() { return rating; }
}
