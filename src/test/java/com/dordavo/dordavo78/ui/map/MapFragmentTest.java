/*
 * Drives the map tab against the Backend test server and inspects the osmdroid MapView's overlays.
 * It checks which users get markers, how location updates arriving over the socket add or move
 * markers, how the my-location button depends on a location fix, and that leaving the tab early
 * raises nothing. openMap must run before marker, because marker searches the overlays of the map
 * field that openMap sets.
 */
package com.dordavo.dordavo78.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.dordavo.dordavo78.HomeActivity;
import com.dordavo.dordavo78.R;
import com.dordavo.dordavo78.data.TokenStore;
import com.dordavo.dordavo78.testing.AppTest;
import com.dordavo.dordavo78.testing.Backend;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

public class MapFragmentTest extends AppTest {

    private MapView map;

    /**
     * Opens the map tab for the given session through openTab and keeps the MapView found under
     * R.id.mapview, which every later marker lookup reads.
     */
    private void openMap(Backend.Session me) {
        map = openTab(me, R.id.nav_map, R.id.mapview).findViewById(R.id.mapview);
    }

    /**
     * Scans the overlays in order and returns the first Marker whose title equals the given one,
     * or null when none matches. Calling equals on the argument keeps a marker with a null title
     * from throwing.
     */
    private Marker marker(String title) {
        for (Overlay o : map.getOverlays()) {
            if (o instanceof Marker && title.equals(((Marker) o).getTitle())) return (Marker) o;
        }
        return null;
    }

    @Test
    public void activeUsersAreMarkedAndSocketMovesAddOrMoveMarkers() {
        Backend.Session active = Backend.newUser("Активный");
        // The first user sets is_active with coordinates through users/me, while the second only
        // reports a location through users/location. The assertions below expect only the active
        // user to be marked, titled as the name plus " [master]".
        active.call("PATCH", "users/me", Map.of("is_active", true, "latitude", 59.90, "longitude", 30.30));
        Backend.Session idle = Backend.newUser("Отдыхающий");
        idle.call("PATCH", "users/location", Map.of("lat", 59.80, "lon", 30.20));
        openMap(Backend.newUser("Я"));
        await("active user marked", () -> marker("Активный [master]") != null);
        assertNull(marker("Отдыхающий [master]"));
        // Waits for the socket so that the following location PATCH reaches the already drawn map
        // as a live update.
        awaitSocket();

        active.call("PATCH", "users/location", Map.of("lat", 59.95, "lon", 30.35));
        // The exact double comparison relies on 59.95 coming back unchanged from what was sent.
        await("marker moved", () -> marker("Активный [master]").getPosition().getLatitude() == 59.95);

        Backend.Session newcomer = Backend.newUser("Новый");
        newcomer.call("PATCH", "users/location", Map.of("lat", 59.85, "lon", 30.25));
        // A user who appears only after the map has loaded is titled by map_user_id_format with
        // the user's id, not by name.
        String title = app.getString(R.string.map_user_id_format, newcomer.id);
        await("marker added", () -> marker(title) != null);
        assertEquals(30.25, marker(title).getPosition().getLongitude(), 1e-9);
    }

    @Test
    public void myLocationIsMarkedOnlyWithAFix() {
        // The fine-location permission is granted first, so the toast below is about the missing
        // fix rather than a missing permission.
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        openMap(Backend.newUser("Я"));
        String me = app.getString(R.string.map_my_location_title);

        map.getRootView().findViewById(R.id.fab_my_location).performClick();
        awaitToast(app.getString(R.string.toast_location_not_found));

        // After simulateFix supplies 59.9343, 30.3351, a second click is needed because the first
        // one found no fix.
        simulateFix(59.9343, 30.3351);
        map.getRootView().findViewById(R.id.fab_my_location).performClick();
        await("my location marked", () -> marker(me) != null && marker(me).getPosition().getLatitude() == 59.9343);
    }

    @Test
    public void leavingTheMapBeforeTheUsersArriveIsHarmless() throws Exception {
        Backend.newUser("Активный").call("PATCH", "users/me", Map.of("is_active", true, "latitude", 59.90, "longitude", 30.30));
        signIn(Backend.newUser("Я"));
        // Runs the same open-then-leave sequence twice, first with the stored token and then with
        // the literal "expired". awaitNetworkIdle lets pending answers land after the tab has
        // switched to nav_pm, and the test passes as long as nothing throws.
        for (String token : new String[]{TokenStore.getAccessToken(app), "expired"}) {
            TokenStore.saveAccessToken(app, token);
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            switchTab(home, R.id.nav_map);
            switchTab(home, R.id.nav_pm);
            awaitNetworkIdle();
        }
    }
}
