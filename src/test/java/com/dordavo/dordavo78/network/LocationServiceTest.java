/*
 * Runs LocationService under Robolectric against the Backend test server and checks what reaches
 * the server and which notifications the service posts. startServiceAs signs in a new user, grants
 * fine location, creates and starts the service, and waits for its socket. It keeps the controller
 * in the service field so a test can destroy it. posted removes the service's own status
 * notification from what the shadow NotificationManager holds, and texts and titleOf read what is
 * left. The tests cover a location fix, chat and private messages with the chat switch off, a
 * destroyed service, a refused payment, a user change after logout, and a new order.
 */
package com.dordavo.dordavo78.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dordavo.dordavo78.R;
import com.dordavo.dordavo78.data.TokenStore;
import com.dordavo.dordavo78.testing.AppTest;
import com.dordavo.dordavo78.testing.Backend;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

public class LocationServiceTest extends AppTest {

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Set by startServiceAs. JUnit makes a new instance for each test, so the value never carries
     * over from one test to the next.
     */
    private ServiceController<LocationService> service;

    private Backend.Session startServiceAs(String name) {
        Backend.Session me = Backend.newUser(name);
        signIn(me);
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // awaitSocket is waited on before returning, so the messages a test posts come after the
        // service's socket is up.
        service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        awaitSocket();
        return me;
    }

    @Test
    public void aLocationFixReachesTheServer() {
        Backend.Session me = startServiceAs("Мастер");
        // After this simulated fix, the server's users/map must list this user at the same
        // latitude.
        simulateFix(59.93, 30.31);

        await("location stored", () -> {
            for (JsonElement u : me.call("GET", "users/map", null).getAsJsonArray()) {
                // The latitude is compared exactly, so it must come back from the server
                // unrounded.
                if (u.getAsJsonObject().get("id").getAsLong() == me.id) return u.getAsJsonObject().get("latitude").getAsDouble() == 59.93;
            }
            return false;
        });
    }

    /** The notifications posted so far (the service's own status one aside). */
    private List<Notification> posted() {
        List<Notification> posted = new ArrayList<>();
        for (Notification n : notifications().getAllNotifications()) {
            // A notification counts as the status one only when its title equals
            // notification_title_active. Every other notification is kept.
            if (!app.getString(R.string.notification_title_active).equals(n.extras.getString(Notification.EXTRA_TITLE))) posted.add(n);
        }
        return posted;
    }

    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (Notification n : posted()) texts.add(n.extras.getString(Notification.EXTRA_TEXT));
        return texts;
    }

    private String titleOf(String text) {
        // Returns the title of the first posted notification with this text, or null when none has
        // it.
        for (Notification n : posted()) if (text.equals(n.extras.getString(Notification.EXTRA_TEXT))) return n.extras.getString(Notification.EXTRA_TITLE);
        return null;
    }

    @Test
    public void chatMessagesOfOthersBecomeNotificationsUnlessSwitchedOff() {
        Backend.Session me = startServiceAs("Мастер");
        Backend.Session other = Backend.newUser("Клиент");

        // The user's own message is posted first. The exact list checked below expects it to
        // produce no notification.
        me.call("POST", "chat/messages", Map.of("text", "моё сообщение"));
        other.call("POST", "chat/messages", Map.of("text", "Кто рядом с Невским?"));
        await("chat notification", () -> texts().contains("Кто рядом с Невским?"));
        assertEquals(List.of("Кто рядом с Невским?"), texts());

        // commit writes the preference synchronously, so chat notifications are switched off
        // before the next message is sent.
        app.getSharedPreferences("notif_prefs", Context.MODE_PRIVATE).edit().putBoolean("notif_chat_enabled", false).commit();
        other.call("POST", "chat/messages", Map.of("text", "ещё одно"));
        other.call("POST", "chat/private", Map.of("toUserId", me.id, "text", "лично"));
        await("private notification", () -> texts().contains("лично"));
        // Checked as a set and then by size: the second chat message must not appear, while the
        // private message still does despite the chat switch, titled with the sender's name.
        assertEquals(new HashSet<>(List.of("Кто рядом с Невским?", "лично")), new HashSet<>(texts()));
        assertEquals(2, texts().size());
        assertEquals("Клиент", titleOf("лично"));
    }

    @Test
    public void aDestroyedServiceNoLongerNotifies() {
        startServiceAs("Мастер");
        // The test's own listener on the shared WebSocketManager shows the message did arrive. So
        // the empty list means the destroyed service ignored it, not that it never came.
        service.destroy();
        AtomicBoolean delivered = new AtomicBoolean();
        WebSocketManager.getInstance(app).on("chat-message", args -> delivered.set(true));
        Backend.newUser("Клиент").call("POST", "chat/messages", Map.of("text", "Есть кто рядом?"));
        await("message delivered", delivered::get);
        assertEquals(List.of(), texts());
    }

    @Test
    public void aRefusedSubscriptionPaymentPostsTheAlert() throws Exception {
        startServiceAs("Мастер");
        // The payment must be refused with HTTP 402 before the subscription alert is expected.
        assertEquals(402, ApiClient.user().paySubscription().execute().code());
        await("subscription alert", () -> "Подписка".equals(titleOf("Недостаточно средств для оплаты подписки")));
    }

    @Test
    public void aUserSignedInAfterALogoutIsNotifiedByTheRestartedService() {
        Backend.Session first = startServiceAs("Мастер");
        // After the stored token is cleared and a second user logs in, the service is expected to
        // have been stopped.
        TokenStore.clear(app);
        Backend.Session second = Backend.newUser("Сменщик");
        logIn(second);
        await("signed in", () -> TokenStore.getUserId(app) == second.id);

        // The system destroys the stopped service; HomeActivity's start creates it again.
        Intent stopped = shadowOf((Application) app).getNextStoppedService();
        assertEquals(LocationService.class.getName(), stopped.getComponent().getClassName());
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        // A second socket authentication means the new service connected again for the second
        // user.
        await("socket of the second user", () -> socketAuthentications() == 2);

        first.call("POST", "chat/private", Map.of("toUserId", second.id, "text", "смена твоя"));
        first.call("POST", "chat/messages", Map.of("text", "Кто на Лиговском?"));
        await("notifications of the second user", () -> texts().containsAll(List.of("смена твоя", "Кто на Лиговском?")));
    }

    @Test
    public void aNewOrderNotificationOpensThatOrder() {
        startServiceAs("Мастер");
        Backend.Session author = Backend.newUser("Автор");
        long orderId = author.call("POST", "orders", Map.of("title", "Kia", "address", "Невский 1", "description", "Не заводится", "cost", 1200))
                .getAsJsonObject().get("id").getAsLong();

        // The test expects new-order notifications to be posted under id 200.
        await("order notification", () -> notifications().getNotification(200) != null);
        Notification n = notifications().getNotification(200);
        assertEquals(app.getString(R.string.notif_new_order_title), n.extras.getString(Notification.EXTRA_TITLE));
        // The text is a money emoji, the cost, " | " and then the description.
        assertEquals("💰 1200 | Не заводится", n.extras.getString(Notification.EXTRA_TEXT));
        // The content intent carries the order id as a string extra under open_order_id, which
        // HomeActivityTest shows opens the orders tab.
        assertEquals(String.valueOf(orderId), shadowOf(n.contentIntent).getSavedIntent().getStringExtra("open_order_id"));
    }
}
