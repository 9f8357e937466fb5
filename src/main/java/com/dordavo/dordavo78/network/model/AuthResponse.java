package com.dordavo.dordavo78.network.model;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of both auth/register and auth/login: the access token and the signed-in user.
 */
public class AuthResponse {

    @SerializedName(value = "token", alternate = {"access_token", "accessToken"})
    private String token;

    @SerializedName("user")
    private UserProfileResponse user;

    public String getToken() { return token; }
    public UserProfileResponse getUser() { return user; }
}
