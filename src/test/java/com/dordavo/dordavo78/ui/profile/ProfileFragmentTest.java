/*
 * Drives the profile screen reached from the More tab. openProfile opens the tab, taps the profile
 * card and waits until the id header has text, setting the home field that edit and next use. edit
 * puts a field into edit mode and saves it with the same button, then waits for a new toast and
 * checks that it is the saved message, so edits run one after another. The tests compare the
 * server's users/me, user_prefs, notif_prefs and TokenStore with what the screen did, and check
 * where each card leads.
 */
package com.dordavo.dordavo78.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dordavo.dordavo78.HomeActivity;
import com.dordavo.dordavo78.R;
import com.dordavo.dordavo78.data.TokenStore;
import com.dordavo.dordavo78.testing.AppTest;
import com.dordavo.dordavo78.testing.Backend;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ProfileFragmentTest extends AppTest {

    private HomeActivity home;

    private void openProfile(Backend.Session me) {
        home = openTab(me, R.id.nav_more, R.id.card_profile);
        home.findViewById(R.id.card_profile).performClick();
        // The id view is null until the profile screen is shown, hence the null check before
        // reading its text.
        await("profile loaded", () -> home.findViewById(R.id.profile_id) != null
                && home.<TextView>findViewById(R.id.profile_id).getText().length() > 0);
    }

    /** Edits a field and waits for the saved answer, as a person would before the next one. */
    private void edit(int field, String value) {
        View item = home.findViewById(field);
        item.findViewById(R.id.btn_field_edit).performClick();
        ((EditText) item.findViewById(R.id.et_field_value)).setText(value);
        // The count is taken before saving so that only a toast shown by this save ends the wait.
        int toasts = ShadowToast.shownToastCount();
        item.findViewById(R.id.btn_field_edit).performClick();
        await("saved " + value, () -> ShadowToast.shownToastCount() > toasts);
        assertEquals(app.getString(R.string.toast_saved), ShadowToast.getTextOfLatestToast());
    }

    private String next() {
        // Takes the next started activity off the queue, so each card click needs exactly one
        // call.
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void editedFieldsReachTheServerTokenStoreAndUserPrefs() {
        Backend.Session me = Backend.newUser("Мастер");
        openProfile(me);
        assertEquals(app.getString(R.string.profile_header_id, me.id), home.<TextView>findViewById(R.id.profile_id).getText().toString());
        View email = home.findViewById(R.id.field_email);
        assertEquals(me.email, ((EditText) email.findViewById(R.id.et_field_value)).getText().toString());
        // The email is shown but has no edit button.
        assertEquals(View.GONE, email.findViewById(R.id.btn_field_edit).getVisibility());

        edit(R.id.field_name, "Пётр");
        edit(R.id.field_phone, "+79215550000");
        edit(R.id.field_requisites, "Т-Банк 5536");
        JsonObject server = me.call("GET", "users/me", null).getAsJsonObject();
        assertEquals("Пётр", server.get("name").getAsString());
        assertEquals("+79215550000", server.get("phone").getAsString());
        assertEquals("Т-Банк 5536", server.get("requisites").getAsString());
        // Requisites are also kept in user_prefs, and the phone in TokenStore, beside the server
        // copy.
        assertEquals("Т-Банк 5536", app.getSharedPreferences("user_prefs", Context.MODE_PRIVATE).getString("user_requisites", null));
        assertEquals("+79215550000", TokenStore.getUserPhone(app));
    }

    @Test
    public void goingOnLinePutsMeOnTheMapAndSwitchesAndCardsWork() {
        Backend.Session me = Backend.newUser("Мастер");
        // Only fine location is granted here, and the fix at 59.94, 30.36 is given before the
        // screen opens.
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        simulateFix(59.94, 30.36);
        openProfile(me);

        home.findViewById(R.id.status_switch).performClick();
        await("active on the map", () -> {
            for (JsonElement u : me.call("GET", "users/map", null).getAsJsonArray()) {
                JsonObject o = u.getAsJsonObject();
                // Stops at my own entry and needs it active with latitude exactly 59.94, the
                // simulated value; other entries are skipped.
                if (o.get("id").getAsLong() == me.id) return o.get("is_active").getAsBoolean() && o.get("latitude").getAsDouble() == 59.94;
            }
            return false;
        });
        // contentEquals compares the string with the CharSequence the TextView returns.
        await("status shown", () -> app.getString(R.string.profile_active).contentEquals(home.<TextView>findViewById(R.id.status_desc).getText()));

        home.findViewById(R.id.switch_notif_chat).performClick();
        // Reading with a default of true means a missing key fails too, so the click must have
        // stored false.
        assertFalse(app.getSharedPreferences("notif_prefs", Context.MODE_PRIVATE).getBoolean("notif_chat_enabled", true));
        home.findViewById(R.id.switch_notif_orders).performClick();
        assertFalse(app.getSharedPreferences("notif_prefs", Context.MODE_PRIVATE).getBoolean("notif_orders_enabled", true));

        home.findViewById(R.id.card_invite_code).performClick();
        awaitToast(app.getString(R.string.toast_invite_code_copied));
        home.findViewById(R.id.card_referrals).performClick();
        assertEquals(ReferralsActivity.class.getName(), next());
        home.findViewById(R.id.card_create_tg_bot).performClick();
        assertEquals(CreateBotActivity.class.getName(), next());
        home.findViewById(R.id.card_create_assistant_bot).performClick();
        assertEquals(CreateAssistantBotActivity.class.getName(), next());
    }
}
