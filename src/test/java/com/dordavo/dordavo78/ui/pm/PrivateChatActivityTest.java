/*
 * Robolectric tests of the one-to-one chat screen. Each test seeds messages through Backend
 * sessions, opens PrivateChatActivity as one user, and checks both the rendered rows and each
 * side's history as the server returns it. The open helper signs in, starts the activity with the
 * partner's id and name, and stores the chat and list fields that count, send and confirm read. It
 * must therefore run first in each test, and it can run again to switch user. Asynchronous results
 * are waited for with await, while search filtering is asserted at once.
 */
package com.dordavo.dordavo78.ui.pm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dordavo.dordavo78.R;
import com.dordavo.dordavo78.testing.AppTest;
import com.dordavo.dordavo78.testing.Backend;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class PrivateChatActivityTest extends AppTest {

    private PrivateChatActivity chat;
    private RecyclerView list;

    /**
     * Reopening replaces chat and list, so the helpers act on the latest screen; the admin part of
     * the deletion test relies on this.
     */
    private void open(Backend.Session me, Backend.Session partner) {
        signIn(me);
        Intent intent = new Intent(app, PrivateChatActivity.class).putExtra("user_id", partner.id).putExtra("user_name", partner.name);
        chat = Robolectric.buildActivity(PrivateChatActivity.class, intent).setup().get();
        list = chat.findViewById(R.id.pchat_recycler);
    }

    /**
     * Counts what the adapter holds now, which during a search is the filtered subset rather than
     * the whole history.
     */
    private int count() {
        return list.getAdapter().getItemCount();
    }

    private void send(String text) {
        chat.<EditText>findViewById(R.id.pchat_input_text).setText(text);
        chat.findViewById(R.id.pchat_send).performClick();
    }

    /**
     * Presses the positive button of the most recent dialog, so a dialog must already be on
     * screen; the tests call it right after a menu choice.
     */
    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void historyBothWaysReplySearchAndLiveMessages() {
        Backend.Session me = Backend.newUser("Мастер");
        Backend.Session olga = Backend.newUser("Ольга");
        olga.call("POST", "chat/private", Map.of("toUserId", me.id, "text", "Вы где?"));
        me.call("POST", "chat/private", Map.of("toUserId", olga.id, "text", "Еду"));
        open(me, olga);
        await("history", () -> count() == 2);
        // Olga's message was posted first, so it is row 0 and drawn on the other side, while my
        // answer is row 1 on my side.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.chat_layout_other).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.chat_layout_mine).getVisibility());
        awaitSocket();

        // Tapping her bubble and taking the entry picked by clickMenu(2) starts a reply, which the
        // parentId check below confirms.
        row(list, 0).findViewById(R.id.chat_bubble_other).performClick();
        clickMenu(2);
        send("Буду через 5 минут");
        await("reply sent", () -> count() == 3);
        JsonObject reply = olga.privateHistory(me).get(2).getAsJsonObject();
        // The reply, third in Olga's view of the history, must point at her first message "Вы
        // где?".
        assertEquals(olga.privateHistory(me).get(0).getAsJsonObject().get("id").getAsLong(), reply.get("parentId").getAsLong());
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.chat_reply_container_mine).getVisibility());

        olga.call("POST", "chat/private", Map.of("toUserId", me.id, "text", "Жду"));
        // This message is posted only on the server, with no reload, so the list must grow to four
        // on its own.
        await("live message", () -> count() == 4);

        chat.findViewById(R.id.pchat_search_btn).performClick();
        chat.<EditText>findViewById(R.id.pchat_search_input).setText("жду");
        // Of the four texts only "Жду" contains "жду" when case is ignored, so the filter keeps
        // one row, and it applies without waiting.
        assertEquals(1, count());
        chat.findViewById(R.id.pchat_search_btn).performClick();
        // A second press of the search button ends the search and restores all four rows.
        assertEquals(4, count());
    }

    @Test
    public void deletingForMeKeepsThePartnersCopyAndTheAdminDeletesForBoth() {
        Backend.Session me = Backend.newUser("Мастер");
        Backend.Session olga = Backend.newUser("Ольга");
        olga.call("POST", "chat/private", Map.of("toUserId", me.id, "text", "Привет"));
        open(me, olga);
        await("history", () -> count() == 1);
        chat.findViewById(R.id.pchat_more).performClick();
        // Deleting for me leaves my history empty but leaves Olga's with her one message, and the
        // screen finishes afterwards.
        clickMenu(1);
        confirm();
        await("closed", () -> chat.isFinishing());
        assertEquals(0, me.privateHistory(olga).size());
        assertEquals(1, olga.privateHistory(me).size());

        Backend.Session admin = Backend.admin();
        olga.call("POST", "chat/private", Map.of("toUserId", admin.id, "text", "Жалоба"));
        open(admin, olga);
        await("admin history", () -> count() == 1);
        chat.findViewById(R.id.pchat_more).performClick();
        // For the admin, the entry picked by clickMenu(2) empties both histories.
        clickMenu(2);
        confirm();
        await("closed", () -> chat.isFinishing());
        assertEquals(0, olga.privateHistory(admin).size());
        assertEquals(0, admin.privateHistory(olga).size());
    }

    @Test
    public void aPhotoAndALocationAreSent() throws Exception {
        Backend.Session me = Backend.newUser("Мастер");
        Backend.Session olga = Backend.newUser("Ольга");
        open(me, olga);

        File photo = File.createTempFile("car", ".jpg");
        // Four bytes in a .jpg temp file suffice, because the test only checks that an image row
        // appears, not the picture.
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2});
        chat.findViewById(R.id.pchat_attach).performClick();
        clickMenu(1);
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        // Answers the picker that the screen started for a result with the file's URI, as if the
        // user had chosen it.
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        await("photo", () -> count() == 1);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.chat_image_mine).getVisibility());

        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The permissions and the simulated fix must be in place before the location entry is
        // chosen.
        simulateFix(59.95, 30.32);
        chat.findViewById(R.id.pchat_attach).performClick();
        clickMenu(2);
        await("location", () -> count() == 2);
        // The sent text carries the fix as mlat=59.95&mlon=30.32, and the location row is drawn as
        // an image too.
        assertTrue(olga.privateHistory(me).get(1).getAsJsonObject().get("text").getAsString().contains("mlat=59.95&mlon=30.32"));
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.chat_image_mine).getVisibility());
    }
}
