/*
 * Retrofit declarations for listing and creating services and for voting. createService and
 * voteForService take untyped maps as JSON bodies, so the caller chooses the field names.
 */
package com.dordavo.dordavo78.network;

import com.dordavo.dordavo78.network.model.ServiceItem;
import com.dordavo.dordavo78.network.model.VoteResponse;
import com.dordavo.dordavo78.network.model.VoteUserInfo;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface ServiceApi {
    @GET("services")
    Call<List<ServiceItem>> getServices();

    @POST("services")
    Call<ServiceItem> createService(@Body Map<String, Object> requestBody);

    @POST("services/{id}/vote")
    Call<VoteResponse> voteForService(@Path("id") long id, @Body Map<String, String> body);

    @GET("services/user/info")
    Call<VoteUserInfo> getUserVoteInfo();

    /**
     * Sends no body and returns the updated vote info.
     */
    @POST("services/convert-rating")
    Call<VoteUserInfo> convertRatingToVote();
}
