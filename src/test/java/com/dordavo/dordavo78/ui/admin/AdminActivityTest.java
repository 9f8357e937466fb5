/*
 * Drives the admin screen against the test server. Users are made and exchange private messages
 * over HTTP; then the admin signs in, blocks one user, deletes another through the row's action
 * list and its confirmation, and opens the messages tab. Rows are found by their displayed text.
 * Each action is checked by polling the server's user list, since the answers arrive on other
 * threads.
 */
package com.dordavo.dordavo78.ui.admin;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dordavo.dordavo78.R;
import com.dordavo.dordavo78.testing.AppTest;
import com.dordavo.dordavo78.testing.Backend;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class AdminActivityTest extends AppTest {

    /**
     * The recycler that both tabs fill; rowOf and rowWith read whatever it lists at the moment.
     */
    private RecyclerView list;

    private int rowOf(String title) {
        return rowWith(R.id.admin_item_title, title);
    }

    /**
     * Lays the list out through row() for each position and returns the first position whose view
     * with this id shows exactly this text, or -1.
     */
    private int rowWith(int field, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (((TextView) row(list, i).findViewById(field)).getText().toString().equals(text)) return i;
        }
        return -1;
    }

    /**
     * Asks the server as the admin, logging in again on every poll.
     */
    private static boolean exists(long id) {
        for (JsonElement u : Backend.admin().call("GET", "admin/users", null).getAsJsonArray()) {
            if (u.getAsJsonObject().get("id").getAsLong() == id) return true;
        }
        return false;
    }

    /**
     * Clicks the entry at this index in the newest AlertDialog's list; here 0 leads to the block
     * and 1 to the deletion with its confirmation.
     */
    private static void choose(int item) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, item, item);
    }

    @Test
    public void theAdminBlocksAndDeletesUsersAndReadsPrivateMessages() {
        Backend.Session bad = Backend.newUser("Нарушитель");
        Backend.Session gone = Backend.newUser("Уходящий");
        Backend.Session buyer = Backend.newUser("Покупатель");
        bad.call("POST", "chat/private", Map.of("toUserId", buyer.id, "text", "Продам гараж"));
        gone.call("POST", "chat/private", Map.of("toUserId", buyer.id, "text", "Ухожу из сервиса"));
        signIn(Backend.admin());
        AdminActivity screen = Robolectric.buildActivity(AdminActivity.class).setup().get();
        list = screen.findViewById(R.id.admin_recycler);
        await("users", () -> rowOf("#" + bad.id + " Нарушитель") >= 0);

        row(list, rowOf("#" + bad.id + " Нарушитель")).performClick();
        choose(0);
        await("blocked", () -> Backend.admin().call("GET", "admin/users", null).getAsJsonArray().asList().stream()
                .anyMatch(u -> u.getAsJsonObject().get("id").getAsLong() == bad.id && u.getAsJsonObject().get("blocked").getAsBoolean()));

        // The list reloads after the block, so the test waits for the other user's row again
        // instead of reusing an old position.
        await("reloaded", () -> rowOf("#" + gone.id + " Уходящий") >= 0);
        row(list, rowOf("#" + gone.id + " Уходящий")).performClick();
        choose(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("deleted", () -> !exists(gone.id));

        TabLayout tabs = screen.findViewById(R.id.admin_tabs);
        // The second tab lists private messages with "sender → recipient" titles and the text as
        // subtitle.
        tabs.getTabAt(1).select();
        await("messages", () -> rowOf("Нарушитель → Покупатель") >= 0);
        assertEquals("Продам гараж", ((TextView) row(list, rowOf("Нарушитель → Покупатель")).findViewById(R.id.admin_item_subtitle)).getText().toString());
        // The deleted user's messages went with them.
        assertEquals(-1, rowWith(R.id.admin_item_subtitle, "Ухожу из сервиса"));
    }
}
