/*
 * Runs the general chat tab of HomeActivity against the test server, while other users act over
 * HTTP and Socket.IO. Before each test the chat is emptied through the admin endpoint, so counts
 * start from what the test posts. Tests wait on the adapter count and compare it with the server's
 * list, and pick message and attach menu items by id on the latest popup. Where a check depends on
 * every answer being handled, the test first waits for the request queue to stay empty. The last
 * test leaves the tab with answers in flight and checks that no work is lost and no socket
 * listener is added twice.
 */
package com.dordavo.dordavo78.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavo.dordavo78.HomeActivity;
import com.dordavo.dordavo78.R;
import com.dordavo.dordavo78.network.WebSocketManager;
import com.dordavo.dordavo78.testing.AppTest;
import com.dordavo.dordavo78.testing.Backend;
import com.dordavo.dordavo78.ui.pm.PrivateChatActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import io.socket.client.Socket;

public class ChatFragmentTest extends AppTest {

    private HomeActivity home;
    private RecyclerView list;

    @Before
    public void emptyChat() {
        // JUnit runs AppTest's @Before first, so the server is already up when this clears the
        // chat.
        Backend.admin().call("DELETE", "admin/chat/messages/clear", null);
    }

    private void open(Backend.Session me) {
        home = openTab(me, R.id.nav_chat, R.id.chat_recycler);
        list = home.findViewById(R.id.chat_recycler);
    }

    /**
     * The first 50 messages; the tests index them oldest first.
     */
    private static JsonArray serverChat(Backend.Session s) {
        return s.call("GET", "chat/messages?limit=50&offset=0", null).getAsJsonArray();
    }

    private void send(String text) {
        home.<EditText>findViewById(R.id.chat_input).setText(text);
        home.findViewById(R.id.chat_send_btn).performClick();
    }

    private int count() {
        return list.getAdapter().getItemCount();
    }

    /**
     * Clicks whichever bubble of the row is visible, which opens the popup that clickMenu then
     * reads.
     */
    private void tapBubble(int position) {
        View row = row(list, position);
        View mine = row.findViewById(R.id.chat_layout_mine);
        row.findViewById(mine.getVisibility() == View.VISIBLE ? R.id.chat_bubble_mine : R.id.chat_bubble_other).performClick();
    }

    @Test
    public void historySendReplyLiveMessagesTypingAndSearch() throws Exception {
        Backend.Session anna = Backend.newUser("Анна");
        anna.call("POST", "chat/messages", Map.of("text", "Кто рядом с Невским?"));
        open(Backend.newUser("Мастер"));
        await("history", () -> count() == 1);
        // Waits for the socket only after the history has loaded, so later live messages and
        // typing events reach the screen.
        awaitSocket();

        send("Я рядом");
        await("sent and reloaded", () -> count() == 2);
        assertEquals("Я рядом", serverChat(anna).get(1).getAsJsonObject().get("text").getAsString());

        tapBubble(0);
        // Item 2 of the message menu starts a reply, so the preview names the quoted author.
        clickMenu(2);
        assertEquals("Анна", home.<TextView>findViewById(R.id.chat_reply_preview_name).getText().toString());
        send("Буду через 10 минут");
        await("reply reloaded", () -> count() == 3);
        // Lets the remaining answers land, so the server holds the final reply and reloads no
        // longer rebind rows while row 2 is read.
        awaitNetworkIdle();
        JsonObject reply = serverChat(anna).get(2).getAsJsonObject();
        long annaMessageId = serverChat(anna).get(0).getAsJsonObject().get("id").getAsLong();
        // The reply keeps its link to the quoted message both as parentId and as the quoted text
        // in metadata.
        assertEquals(annaMessageId, reply.get("parentId").getAsLong());
        assertEquals("Кто рядом с Невским?", reply.getAsJsonObject("metadata").get("reply_to_text").getAsString());
        View replyRow = row(list, 2);
        assertEquals(View.VISIBLE, replyRow.findViewById(R.id.chat_reply_container_mine).getVisibility());
        assertEquals("Анна", ((TextView) replyRow.findViewById(R.id.chat_reply_name_mine)).getText().toString());

        // Tapping the reply strip scrolls to the quoted message and highlights it.
        replyRow.findViewById(R.id.chat_reply_container_mine).performClick();
        // Moves the main looper 250 ms ahead, so the delayed scroll and highlight run before the
        // background color is read.
        ShadowLooper.idleMainLooper(250, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(0x4DFFD700, ((ColorDrawable) row(list, 0).getBackground()).getColor());

        anna.call("POST", "chat/messages", Map.of("text", "Спасибо!"));
        // Posted over HTTP by the other user, it can only reach the list through the socket.
        await("live message", () -> count() == 4);

        Socket annaSocket = anna.socket();
        // A typing event from the other user's own socket makes the indicator show her name in the
        // chat_typing format.
        annaSocket.emit("typing", new JSONObject());
        TextView typing = home.findViewById(R.id.chat_typing_indicator);
        await("typing shown", () -> typing.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.chat_typing, "Анна"), typing.getText().toString());
        annaSocket.disconnect();

        // The search filters the adapter at once: "минут" matches only the reply, and clearing the
        // field brings back all four messages.
        home.<EditText>findViewById(R.id.chat_search_input).setText("минут");
        assertEquals(1, count());
        home.<EditText>findViewById(R.id.chat_search_input).setText("");
        assertEquals(4, count());
    }

    @Test
    public void theMessageMenuCopiesLikesDeletesAndTheAdminPins() throws Exception {
        Backend.Session anna = Backend.newUser("Анна");
        anna.call("POST", "chat/messages", Map.of("text", "Нужен эвакуатор"));
        Backend.Session admin = Backend.admin();
        admin.call("POST", "chat/messages", Map.of("text", "Правила чата"));
        open(admin);
        await("history", () -> count() == 2);
        awaitSocket();

        tapBubble(0);
        // Item 1 copies the message text to the clipboard.
        clickMenu(1);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Нужен эвакуатор", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        tapBubble(0);
        // Item 4 likes the message, which on the server appends " 👍" to its text.
        clickMenu(4);
        await("liked", () -> serverChat(admin).get(0).getAsJsonObject().get("text").getAsString().equals("Нужен эвакуатор 👍"));

        tapBubble(1);
        // Item 7 pins the message, which is open to the admin here.
        clickMenu(7);
        View pinned = home.findViewById(R.id.chat_pinned_container);
        await("pinned panel", () -> pinned.getVisibility() == View.VISIBLE);
        assertEquals("Правила чата", home.<TextView>findViewById(R.id.chat_pinned_text).getText().toString());
        // The pin event over the socket loads the pinned message once more; let that answer land first.
        awaitNetworkIdle();
        home.findViewById(R.id.chat_pinned_close).performClick();
        await("unpinned", () -> pinned.getVisibility() == View.GONE);

        tapBubble(1);
        // Item 6 deletes the message on the server and in the list.
        clickMenu(6);
        await("deleted", () -> serverChat(admin).size() == 1 && count() == 1);
    }

    @Test
    public void aPhotoAndALocationAreSentAsMessages() throws Exception {
        open(Backend.newUser("Мастер"));
        await("empty history", () -> count() == 0);

        // A few bytes led by the PNG signature are enough to be sent as the picked file.
        File photo = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        }
        home.findViewById(R.id.chat_attach_btn).performClick();
        clickMenu(2);
        // Item 2 of the attach menu starts a picker; its result is fed back with the file's URI,
        // as if the user had chosen it.
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        await("photo message", () -> count() == 1);
        View photoRow = row(list, 0);
        assertEquals(View.VISIBLE, photoRow.findViewById(R.id.chat_image_mine).getVisibility());
        assertEquals(View.GONE, photoRow.findViewById(R.id.chat_text_mine).getVisibility());
        String url = serverChat(Backend.admin()).get(0).getAsJsonObject().get("text").getAsString();
        assertTrue(url, url.startsWith(System.getProperty("dordavo.api.url") + "uploads/"));

        // The permissions are granted and a fix is simulated before the location item, so the app
        // can read a position without asking.
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        simulateFix(59.9386, 30.3141);
        home.findViewById(R.id.chat_attach_btn).performClick();
        clickMenu(3);
        await("location message", () -> count() == 2);
        String text = serverChat(Backend.admin()).get(1).getAsJsonObject().get("text").getAsString();
        // The sent text carries the fix's coordinates as mlat and mlon, and the row shows it as a
        // picture.
        assertTrue(text, text.contains("mlat=59.9386&mlon=30.3141"));
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.chat_image_mine).getVisibility());
    }

    @Test
    public void theAdminClearsTheChatAndTheDrawerListsUsers() {
        Backend.Session anna = Backend.newUser("Анна");
        anna.call("POST", "chat/messages", Map.of("text", "Привет"));
        open(Backend.admin());
        await("history", () -> count() == 1);

        home.findViewById(R.id.chat_online_btn).performClick();
        RecyclerView online = home.findViewById(R.id.online_recycler);
        // The adapter is set only once the user list has loaded; with the admin and at least one
        // other user there are two rows or more, and the title shows the count.
        await("users listed", () -> online.getAdapter() != null);
        int users = online.getAdapter().getItemCount();
        assertTrue(users >= 2);
        assertEquals(app.getString(R.string.chat_online_count, users), home.<TextView>findViewById(R.id.online_title).getText().toString());
        row(online, users - 1).performClick();
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(PrivateChatActivity.class.getName(), chat.getComponent().getClassName());

        home.findViewById(R.id.chat_attach_btn).performClick();
        // Item 4 of the attach menu clears the chat for the admin after the confirmation dialog.
        clickMenu(4);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("cleared", () -> count() == 0 && serverChat(anna).size() == 0);
    }

    /** The author places an order and announces it in the chat, as the add-order screen does. */
    private long announceOrder(Backend.Session author) {
        // Creates the order first, so the announcement carries the id the server assigned.
        long orderId = author.call("POST", "orders", Map.of("title", "Kia Rio", "address", "Невский 1", "description", "Сел аккумулятор", "bid", 200))
                .getAsJsonObject().get("id").getAsLong();
        announce(author, orderId, "Невский 1");
        return orderId;
    }

    @Test
    public void takingAnOrderFromItsCardAcceptsMarksAndMessagesTheAuthor() {
        Backend.Session author = Backend.newUser("Ольга");
        long orderId = announceOrder(author);
        Backend.Session master = Backend.newUser("Мастер");
        open(master);
        await("announcement", () -> count() == 1);

        View card = row(list, 0);
        assertEquals(View.VISIBLE, card.findViewById(R.id.chat_order_card_other).getVisibility());
        assertEquals(app.getString(R.string.order_title_format, orderId), ((TextView) card.findViewById(R.id.chat_order_id_other)).getText().toString());
        card.findViewById(R.id.chat_take_button_other).performClick();

        // Taking the order opens the private chat with its author, passing the author's id as
        // "user_id".
        await("private chat with the author", () -> {
            Intent next = shadowOf(home).peekNextStartedActivity();
            return next != null && next.getLongExtra("user_id", -1) == author.id;
        });
        // Read as the master; the check relies on this order coming first in "data".
        JsonObject order = master.call("GET", "orders", null).getAsJsonObject().getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals("ASSIGNED", order.get("status").getAsString());
        assertEquals(master.id, order.get("assignedTo").getAsLong());
        await("announcement marked", () -> announcementTaken(author, orderId));
        JsonArray dialog = author.call("GET", "chat/private/" + master.id, null).getAsJsonObject().getAsJsonArray("messages");
        assertTrue(dialog.get(0).getAsJsonObject().get("text").getAsString().contains("#" + orderId));
        // The card loses its take button once the list shows the marked announcement.
        await("card shows taken", () -> row(list, 0).findViewById(R.id.chat_take_button_other).getVisibility() == View.GONE);
    }

    @Test
    public void leavingTheChatWithAnswersPendingAndComingBack() throws Exception {
        Backend.Session author = Backend.newUser("Ольга");
        announceOrder(author);
        long second = announceOrder(author);
        Backend.Session master = Backend.newUser("Мастер");
        master.call("POST", "chat/messages", Map.of("text", "Еду"));
        open(master);
        // Three messages: two announcements and the master's own message.
        await("history", () -> count() == 3);
        awaitNetworkIdle();
        Runnable leave = () -> switchTab(home, R.id.nav_pm);

        // Leaves before the accept and a deletion are answered.
        row(list, 0).findViewById(R.id.chat_take_button_other).performClick();
        // The master's own message is at position 2; item 6 deletes it while the accept for row 0
        // is still pending.
        tapBubble(2);
        clickMenu(6);
        leave.run();
        awaitNetworkIdle();
        // Even with the tab gone, the deletion went through on the server.
        assertEquals(2, serverChat(master).size());

        // Coming back makes a new list, which the test has to look up again before counting.
        switchTab(home, R.id.nav_chat);
        list = home.findViewById(R.id.chat_recycler);
        await("announcements again", () -> count() == 2);
        awaitNetworkIdle();
        // Reads the manager's socket through reflection; exactly one listener per event shows that
        // leaving and coming back did not add a second set.
        Field field = WebSocketManager.class.getDeclaredField("socket");
        field.setAccessible(true);
        Socket socket = (Socket) field.get(WebSocketManager.getInstance(app));
        for (String event : new String[]{"chat-message", "typing", "user_status_changed", "chat_cleared", "message_pinned", "message_unpinned"}) {
            assertEquals(event, 1, socket.listeners(event).size());
        }

        // Leaves once the accept is answered, before the requests that follow it are.
        row(list, 1).findViewById(R.id.chat_take_button_other).performClick();
        onceAnswered(leave);
        awaitNetworkIdle();
        assertTrue(announcementTaken(author, second));
        assertTrue(author.lastPrivateText(master).contains("#" + second));
    }
}
