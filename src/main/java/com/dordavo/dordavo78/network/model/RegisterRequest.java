package com.dordavo.dordavo78.network.model;

import com.google.gson.annotations.SerializedName;

/**
 * inviteCode may be null, and Gson then leaves the key out.
 */
public class RegisterRequest {

    @SerializedName("email")
    private final String email;

    @SerializedName("password")
    private final String password;

    @SerializedName("inviteCode")
    private final String inviteCode;

    public RegisterRequest(String email, String password, String inviteCode) {
        this.email = email;
        this.password = password;
        this.inviteCode = inviteCode;
    }
}
