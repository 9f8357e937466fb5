/*
 * Declares the user, rating, map, avatar, admin, push-token, location, webhook, subscription and
 * transaction endpoints as a Retrofit interface. Each annotated method returns a Call that the
 * caller must execute or enqueue, and nothing is sent when the method itself is invoked. Paths
 * have no leading slash, so Retrofit resolves them relative to the path of the base URL the
 * Retrofit instance is built with.
 */
package com.dordavo.dordavo78.network;

import com.dordavo.dordavo78.network.model.TransactionDto;
import com.dordavo.dordavo78.network.model.UpdateProfileRequest;
import com.dordavo.dordavo78.network.model.UserProfileResponse;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Methods typed Call<Void> discard any response body, so their outcome is read from the status
 * code alone.
 */
public interface UserApi {

    /**
     * Offset-based paging: limit 20 with offset 40 sends GET users?limit=20&offset=40, which asks
     * for entries 41 to 60.
     */
    @GET("users")
    Call<List<UserProfileResponse>> getUsers(
            @Query("limit") int limit,
            @Query("offset") int offset
    );

    /**
     * Takes only a limit, so the caller cannot page past the first limit entries.
     */
    @GET("rating/top")
    Call<List<UserProfileResponse>> getTopRating(@Query("limit") int limit);

    @GET("users/me")
    Call<UserProfileResponse> getMyProfile();

    /**
     * Shares the PATCH users/me path with updateFcmToken; this variant sends a typed body and gets
     * the updated profile back.
     */
    @PATCH("users/me")
    Call<UserProfileResponse> updateMyProfile(@Body UpdateProfileRequest request);

    @GET("users/referrals")
    Call<List<UserProfileResponse>> getReferrals();

    /**
     * Загрузка карты пользователей
     * GET /users/map
     */
    @GET("users/map")
    Call<List<UserProfileResponse>> getMapUsers();

    /**
     * Загрузка аватара (multipart)
     * POST /users/me/avatar
     */
    @Multipart
    @POST("users/me/avatar")
    Call<UserProfileResponse> uploadAvatar(
            @Part MultipartBody.Part image
    );

    /**
     * Админ: Удалить пользователя
     * DELETE /admin/users/{id}
     */
    @DELETE("admin/users/{id}")
    Call<Void> deleteUser(@Path("id") long id);

    /**
     * Админ: Список всех пользователей
     * GET /admin/users
     */
    @GET("admin/users")
    Call<List<UserProfileResponse>> getAllUsers();

    /**
     * Админ: Заблокировать пользователя
     * POST /admin/users/{id}/block
     */
    @POST("admin/users/{id}/block")
    Call<Void> blockUser(@Path("id") long id);

    /**
     * Обновить FCM токен
     * PATCH /users/me
     */
    @PATCH("users/me")
    Call<Void> updateFcmToken(@Body Map<String, String> data);

    /**
     * Обновить координаты
     * PATCH /users/location
     */
    @PATCH("users/location")
    Call<Void> updateLocation(@Body Map<String, Double> data);

    /**
     * Обновить URL вебхука
     * POST /users/me/webhook
     */
    @POST("users/me/webhook")
    Call<Void> updateWebhookUrl(@Body Map<String, String> data);

    /**
     * Активация подписки
     * POST /subscriptions/pay
     */
    @POST("subscriptions/pay")
    Call<Map<String, Object>> paySubscription();

    /**
     * История транзакций
     * GET /users/transactions
     */
    @GET("users/transactions")
    Call<List<TransactionDto>> getTransactions();
}
