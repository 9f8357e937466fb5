/*
 * Calls several endpoints directly through ApiClient's Retrofit interfaces, using blocking execute
 * calls against the Backend test server, and checks that each answer fills the expected DTO
 * fields. A new user signs in and posts a chat message, then searches for it and reads the top
 * rating. The user then creates and votes on a service, uploads an avatar, sets an FCM token and
 * tries to pay for a subscription, which the server must refuse with a readable error message.
 */
package com.dordavo.dordavo78.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dordavo.dordavo78.network.model.ServiceItem;
import com.dordavo.dordavo78.network.model.UserProfileResponse;
import com.dordavo.dordavo78.network.model.VoteResponse;
import com.dordavo.dordavo78.network.model.VoteUserInfo;
import com.dordavo.dordavo78.testing.AppTest;
import com.dordavo.dordavo78.testing.Backend;

import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Response;

import org.junit.Test;

/** The endpoints no screen calls yet answer the app's own interfaces and DTOs. */
public class ApiEndpointsTest extends AppTest {

    @Test
    public void searchRatingVotesAvatarFcmAndTheUnpaidSubscription() throws Exception {
        Backend.Session me = Backend.newUser("Мастер");
        signIn(me);
        // Putting the user id in the text makes the search match unique to this run, so get(0) is
        // this message.
        me.call("POST", "chat/messages", Map.of("text", "Ищу шиномонтаж " + me.id));

        assertEquals("Ищу шиномонтаж " + me.id,
                ApiClient.chat().searchMessages("шиномонтаж " + me.id, 10, 0).execute().body().getMessages().get(0).getText());
        List<UserProfileResponse> top = ApiClient.user().getTopRating(1000).execute().body();
        // A limit of 1000 leaves room for the new user to appear in the rating.
        assertTrue(top.stream().anyMatch(u -> u.getId() == me.id));

        ServiceItem service = ApiClient.services().createService(Map.of("name", "Подкачка колёс", "base_price", 500)).execute().body();
        assertEquals(500, service.getCurrentFairPrice(), 0);
        VoteResponse vote = ApiClient.services().voteForService(service.getId(), Map.of("vote", "up")).execute().body();
        // One up vote must raise the fair price by exactly one step; for example, a base of 500
        // with a step of 50 would give 550.
        assertEquals(500 + service.getStepPrice(), vote.getCurrentFairPrice(), 0);
        VoteUserInfo info = ApiClient.services().getUserVoteInfo().execute().body();
        // After that single vote, the test expects no vote tokens left, and expects both a second
        // vote and converting rating into a vote to be refused.
        assertEquals(0, info.getVoteTokens());
        assertFalse(ApiClient.services().voteForService(service.getId(), Map.of("vote", "up")).execute().isSuccessful());
        assertFalse(ApiClient.services().convertRatingToVote().execute().isSuccessful());

        MultipartBody.Part avatar = MultipartBody.Part.createFormData("file", "me.png",
                RequestBody.create(MediaType.parse("image/png"), new byte[]{(byte) 0x89, 'P', 'N', 'G'}));
        String url = ApiClient.user().uploadAvatar(avatar).execute().body().getAvatarUrl();
        // The returned URL must sit under uploads/ of the API base URL taken from the
        // dordavo.api.url property. If the check fails, the URL itself is the message.
        assertTrue(url, url.startsWith(System.getProperty("dordavo.api.url") + "uploads/"));
        assertTrue(ApiClient.user().updateFcmToken(Map.of("fcmToken", "device-1")).execute().isSuccessful());

        Response<Map<String, Object>> pay = ApiClient.user().paySubscription().execute();
        // A new user cannot pay. ErrorUtils.parseError must read the server's message from the
        // error body.
        assertFalse(pay.isSuccessful());
        assertEquals("Недостаточно средств для оплаты подписки", ErrorUtils.parseError(pay).getFirstMessage());
    }
}
