/*
 * Opens the More tab as a plain user and as Backend.admin(). It checks that each card starts the
 * expected screen, that only the admin sees the admin section, and that logout clears the stored
 * token and starts the login screen with FLAG_ACTIVITY_CLEAR_TASK.
 */
package com.dordavo.dordavo78.ui.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.dordavo.dordavo78.HomeActivity;
import com.dordavo.dordavo78.R;
import com.dordavo.dordavo78.data.TokenStore;
import com.dordavo.dordavo78.testing.AppTest;
import com.dordavo.dordavo78.testing.Backend;
import com.dordavo.dordavo78.ui.admin.AdminActivity;
import com.dordavo.dordavo78.ui.auth.LoginActivity;
import com.dordavo.dordavo78.ui.profile.ProfileFragment;
import com.dordavo.dordavo78.ui.profile.WalletActivity;

import org.junit.Test;

public class MoreMenuFragmentTest extends AppTest {

    private HomeActivity openMore(Backend.Session me) {
        return openTab(me, R.id.nav_more, R.id.card_profile);
    }

    /**
     * Returns the class name of the next intent started from home. Robolectric's
     * getNextStartedActivity removes that intent from its queue, so each call checks the following
     * launch.
     */
    private static String next(HomeActivity home) {
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theMenuOpensItsScreensAndShowsTheAdminSectionToTheAdminOnly() {
        HomeActivity home = openMore(Backend.newUser("Мастер"));
        assertEquals(View.GONE, home.findViewById(R.id.admin_section).getVisibility());
        home.findViewById(R.id.card_wallet).performClick();
        assertEquals(WalletActivity.class.getName(), next(home));
        home.findViewById(R.id.card_profile).performClick();
        // The profile replaces the menu inside fragment_container instead of starting an activity,
        // so this waits on the fragment rather than calling next.
        await("profile", () -> home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ProfileFragment);

        HomeActivity admin = openMore(Backend.admin());
        assertEquals(View.VISIBLE, admin.findViewById(R.id.admin_section).getVisibility());
        admin.findViewById(R.id.card_admin_panel).performClick();
        assertEquals(AdminActivity.class.getName(), next(admin));
    }

    @Test
    public void logoutForgetsTheSessionAndLeavesNoWayBack() {
        HomeActivity home = openMore(Backend.newUser("Мастер"));
        home.findViewById(R.id.card_logout).performClick();
        Intent login = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Tests the flag bitwise because the intent may carry other flags as well.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Logout must also drop the access token kept by TokenStore.
        assertNull(TokenStore.getAccessToken(app));
    }
}
