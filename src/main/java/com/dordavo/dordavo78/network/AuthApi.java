/*
 * Retrofit declarations for the two authorization POST endpoints, register and login. Each sends
 * its request model as the JSON body and returns a call that yields an AuthResponse.
 */
package com.dordavo.dordavo78.network;

import com.dordavo.dordavo78.network.model.AuthResponse;
import com.dordavo.dordavo78.network.model.LoginRequest;
import com.dordavo.dordavo78.network.model.RegisterRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Interface of API service for working with general authorization.
 */
public interface AuthApi {
    @POST("auth/register")
    Call<AuthResponse> register(@Body RegisterRequest request);

    @POST("auth/login")
    Call<AuthResponse> login(@Body LoginRequest request);
}
