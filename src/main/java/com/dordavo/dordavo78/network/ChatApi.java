/*
 * Retrofit declarations for the general chat, private dialogs, file upload and admin chat cleanup.
 * List endpoints page with limit and offset query parameters. Each method returns a Call that the
 * caller must still enqueue or execute. General-chat messages map to ChatMessageDto, and private
 * ones map to PrivateChatMessageDto.
 */
package com.dordavo.dordavo78.network;

import com.dordavo.dordavo78.network.model.ChatMessageDto;
import com.dordavo.dordavo78.network.model.ChatUploadResponse;
import com.dordavo.dordavo78.network.model.DialogListResponse;
import com.dordavo.dordavo78.network.model.DialogueHistoryResponse;
import com.dordavo.dordavo78.network.model.PostChatMessageRequest;
import com.dordavo.dordavo78.network.model.PostPrivateMessageRequest;
import com.dordavo.dordavo78.network.model.PrivateChatMessageDto;
import com.dordavo.dordavo78.network.model.PrivateMessagesResponse;
import com.google.gson.JsonElement;

import java.util.List;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ChatApi {
    /**
     * Returns a bare list, while the search endpoint below wraps its results in
     * DialogueHistoryResponse.
     */
    @GET("chat/messages")
    Call<List<ChatMessageDto>> getDialogueHistory(
        @Query("limit") int limit,
        @Query("offset") int offset
    );

    @GET("chat/messages/search")
    Call<DialogueHistoryResponse> searchMessages(
        @Query("search") String query,
        @Query("limit") int limit,
        @Query("offset") int offset
    );

    @POST("chat/messages")
    Call<ChatMessageDto> postMessage(@Body PostChatMessageRequest request);

    /**
     * The body is typed as Object, so whatever the caller passes is serialized as given and no
     * field set is enforced here.
     */
    @PUT("chat/messages/{id}")
    Call<ChatMessageDto> updateChatMessage(@Path("id") long id, @Body Object body);

    @DELETE("chat/messages/{id}")
    Call<Void> deleteChatMessage(@Path("id") long id);

    @GET("chat/messages/pinned")
    Call<ChatMessageDto> getPinnedMessage();

    @POST("chat/messages/{id}/pin")
    Call<Void> pinMessage(@Path("id") long id);

    @DELETE("chat/messages/{id}/pin")
    Call<Void> unpinMessage(@Path("id") long id);

    /**
     * Returns a raw JsonElement rather than a model, which leaves parsing of the response shape to
     * the caller.
     */
    @GET("chat/private/{userId}")
    Call<JsonElement> getPrivateHistory(
        @Path("userId") long recipientId, 
        @Query("limit") int limit, 
        @Query("offset") int offset
    );

    @POST("chat/private")
    Call<PrivateChatMessageDto> postPrivateMessage(@Body PostPrivateMessageRequest request);

    @GET("chat/dialogs")
    Call<DialogListResponse> getDialogList(
        @Query("limit") int limit, 
        @Query("offset") int offset
    );

    @POST("chat/upload")
    @Multipart
    Call<ChatUploadResponse> uploadFile(@Part MultipartBody.Part file);

    /**
     * This admin route and deletePrivateDialog below both take the other user's ID and differ only
     * in the URL prefix.
     */
    @DELETE("admin/chat/private/{userId}")
    Call<Void> adminDeletePrivateDialog(@Path("userId") long userId);

    @DELETE("admin/chat/messages/clear")
    Call<Void> adminClearGeneralChat();

    @DELETE("chat/private/{userId}")
    Call<Void> deletePrivateDialog(@Path("userId") long userId);

    @GET("admin/private-messages")
    Call<PrivateMessagesResponse> getAllPrivateMessages(
        @Query("limit") int limit,
        @Query("offset") int offset
    );
}
