/*
 * Body of the login call. Gson writes the two final fields under the keys email and password.
 */
package com.dordavo.dordavo78.network.model;

import com.google.gson.annotations.SerializedName;

public class LoginRequest {

    @SerializedName("email")
    private final String email;

    @SerializedName("password")
    private final String password;

    public LoginRequest(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
