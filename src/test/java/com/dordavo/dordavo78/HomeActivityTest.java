/*
 * Robolectric tests of the signed-in entry path, using a session made by the Backend test helper.
 * With that session, LoginActivity forwards straight to HomeActivity, which starts LocationService
 * and shows ChatFragment first. Each bottom-navigation tab then puts its own fragment into
 * fragment_container, and an intent carrying an order id opens the orders tab. The shown helper
 * reads whichever fragment sits in that container at the moment.
 */
package com.dordavo.dordavo78;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.dordavo.dordavo78.network.LocationService;
import com.dordavo.dordavo78.testing.AppTest;
import com.dordavo.dordavo78.testing.Backend;
import com.dordavo.dordavo78.ui.auth.LoginActivity;
import com.dordavo.dordavo78.ui.chat.ChatFragment;
import com.dordavo.dordavo78.ui.map.MapFragment;
import com.dordavo.dordavo78.ui.more.MoreMenuFragment;
import com.dordavo.dordavo78.ui.orders.OrdersFragment;
import com.dordavo.dordavo78.ui.pm.PrivateMessagesFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeActivityTest extends AppTest {

    @Test
    public void signedInTheLauncherOpensHomeWhoseTabsShowTheirScreensAndStartsLocation() {
        signIn(Backend.newUser("Мастер"));
        // The fine-location grant is in place before HomeActivity is created, which is when the
        // test expects LocationService to be started.
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // getNextStartedActivity removes the intent that LoginActivity started during setup.
        // Building HomeActivity from that same intent keeps any extras it carries.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        assertEquals(LocationService.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());
        assertTrue(shown(home) instanceof ChatFragment);

        BottomNavigationView nav = home.findViewById(R.id.bottom_navigation);
        // Tabs and screens are matched by index. Chat comes last because it is already shown, so
        // every selection changes the fragment, and the final step checks that the container
        // switches back to chat.
        int[] tabs = {R.id.nav_map, R.id.nav_orders, R.id.nav_pm, R.id.nav_more, R.id.nav_chat};
        Class<?>[] screens = {MapFragment.class, OrdersFragment.class, PrivateMessagesFragment.class, MoreMenuFragment.class, ChatFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            nav.setSelectedItemId(tabs[i]);
            Class<?> screen = screens[i];
            // The fragment change may be committed later, so the loop waits for it instead of
            // checking at once. The class is copied into a local because the lambda needs an
            // effectively final value.
            await(screen.getSimpleName(), () -> screen.isInstance(shown(home)));
        }
    }

    @Test
    public void anOrderNotificationOpensTheOrdersTab() {
        signIn(Backend.newUser("Мастер"));
        // open_order_id is the extra that order notifications put into their content intent, as
        // LocationServiceTest checks.
        Intent intent = new Intent(app, HomeActivity.class).putExtra("open_order_id", "7");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        await("orders tab", () -> shown(home) instanceof OrdersFragment);
    }

    private static Fragment shown(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
