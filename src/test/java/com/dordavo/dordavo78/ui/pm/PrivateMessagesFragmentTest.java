/*
 * Tests the dialogs tab. Two users each message me, and the tab lists one dialog per partner. The
 * search box narrows that list, and tapping a row starts PrivateChatActivity with that partner's
 * id and name. A fresh user sees the empty text instead.
 */
package com.dordavo.dordavo78.ui.pm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavo.dordavo78.HomeActivity;
import com.dordavo.dordavo78.R;
import com.dordavo.dordavo78.testing.AppTest;
import com.dordavo.dordavo78.testing.Backend;

import java.util.Map;

import org.junit.Test;

public class PrivateMessagesFragmentTest extends AppTest {

    @Test
    public void dialogsAreListedFilteredAndOpened() {
        Backend.Session me = Backend.newUser("Я");
        Backend.Session anna = Backend.newUser("Анна");
        Backend.Session boris = Backend.newUser("Борис");
        anna.call("POST", "chat/private", Map.of("toUserId", me.id, "text", "Привет, нужен эвакуатор"));
        boris.call("POST", "chat/private", Map.of("toUserId", me.id, "text", "Заказ закрыт"));
        HomeActivity home = openTab(me, R.id.nav_pm, R.id.pm_recycler);
        RecyclerView list = home.findViewById(R.id.pm_recycler);
        await("two dialogs", () -> list.getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, home.findViewById(R.id.pm_empty).getVisibility());

        home.<EditText>findViewById(R.id.pm_search).setText("эвакуатор");
        // Only Anna's message contains "эвакуатор", so one row is left, with no wait needed.
        assertEquals(1, list.getAdapter().getItemCount());

        // RecyclerView creates view holders only after measure and layout, so without these two
        // calls the holder lookup below finds nothing.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(PrivateChatActivity.class.getName(), chat.getComponent().getClassName());
        // The -1 default makes a missing extra fail the check.
        assertEquals(anna.id, chat.getLongExtra("user_id", -1));
        assertEquals("Анна", chat.getStringExtra("user_name"));
    }

    @Test
    public void withoutDialogsTheEmptyTextShows() {
        HomeActivity home = openTab(Backend.newUser("Новичок"), R.id.nav_pm, R.id.pm_empty);
        await("empty text", () -> home.findViewById(R.id.pm_empty).getVisibility() == View.VISIBLE);
    }
}
