/*
 * Retrofit declarations for orders. They cover paged listing filtered by status, creation, the
 * accept and complete actions that return the updated OrderDto, and deletion through both an admin
 * path and a user path.
 */
package com.dordavo.dordavo78.network;

import com.dordavo.dordavo78.network.model.CreateOrderRequest;
import com.dordavo.dordavo78.network.model.OrderDto;
import com.dordavo.dordavo78.network.model.OrdersListResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface OrdersApi {
    @GET("orders")
    Call<OrdersListResponse> getOrders(
        @Query("status") String status,
        @Query("limit") int limit,
        @Query("offset") int offset
    );

    @POST("orders")
    Call<OrderDto> createOrder(@Body CreateOrderRequest request);

    @POST("orders/{id}/complete")
    Call<OrderDto> completeOrder(@Path("id") long id);

    @POST("orders/{id}/accept")
    Call<OrderDto> acceptOrder(@Path("id") long id);

    @DELETE("admin/orders/{id}")
    Call<Void> deleteOrder(@Path("id") long id);

    /**
     * The status travels as a query parameter, so this PATCH sends no body.
     */
    @PATCH("admin/orders/{id}/status")
    Call<OrderDto> forceUpdateStatus(@Path("id") long id, @Query("status") String status);

    /**
     * This is the user route, while deleteOrder above uses the admin prefix for the same ID.
     */
    @DELETE("orders/{id}")
    Call<Void> deleteUserOrder(@Path("id") long id);
}
