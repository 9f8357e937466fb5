package com.dordavo.dordavo78.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavo.dordavo78.HomeActivity;
import com.dordavo.dordavo78.R;
import com.dordavo.dordavo78.data.TokenStore;
import com.dordavo.dordavo78.network.ApiClient;
import com.dordavo.dordavo78.network.WebSocketManager;
import com.dordavo.dordavo78.ui.auth.LoginActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonElement;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the app's tests: the stand-in is running, and the process-wide socket of an earlier
 * test is gone, as in a freshly started app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Context app;

    @Before
    public void startBackend() throws Exception {
        Backend.start();
        app = RuntimeEnvironment.getApplication();
        dropSocket();
    }

    @After
    public void dropSocket() throws Exception {
        Field instance = WebSocketManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        WebSocketManager manager = (WebSocketManager) instance.get(null);
        if (manager != null) manager.disconnect();
        instance.set(null, null);
    }

    /** Signs the app in as this user, as a successful login leaves it. */
    protected void signIn(Backend.Session session) {
        TokenStore.saveAccessToken(app, session.token);
        TokenStore.saveUserId(app, session.id);
    }

    /** Signs in as this user, opens home and picks this tab, once the view shownId is on screen. */
    protected HomeActivity openTab(Backend.Session me, int tab, int shownId) {
        signIn(me);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        BottomNavigationView nav = home.findViewById(R.id.bottom_navigation);
        if (nav.getSelectedItemId() != tab) nav.setSelectedItemId(tab);
        await("tab shown", () -> home.findViewById(shownId) != null);
        return home;
    }

    /** Picks this tab and lets the fragment change happen at once. */
    protected static void switchTab(HomeActivity home, int tab) {
        home.<BottomNavigationView>findViewById(R.id.bottom_navigation).setSelectedItemId(tab);
        home.getSupportFragmentManager().executePendingTransactions();
    }

    /** The order's announcement, in the words of the add-order screen, posted to the chat by its author. */
    protected void announce(Backend.Session author, long orderId, String address) {
        author.call("POST", "chat/messages", Map.of("text", app.getString(R.string.order_bot_msg_format,
                orderId, "Kia", address, "1000 руб.", "100 руб.", "+7 (921) 123-**-**", "Не заводится")));
    }

    /** Whether the order's announcement in the chat carries the taken keyword. */
    protected boolean announcementTaken(Backend.Session viewer, long orderId) {
        for (JsonElement m : viewer.call("GET", "chat/messages?limit=50&offset=0", null).getAsJsonArray()) {
            String text = m.getAsJsonObject().get("text").getAsString();
            if (text.contains(app.getString(R.string.order_title_format, orderId))) return text.endsWith(app.getString(R.string.order_taken_keyword));
        }
        return false;
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for: " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The row view at this position, after laying the list out tall enough to hold every row. */
    public static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) throw new AssertionError("no row " + position);
        return holder.itemView;
    }

    /** A GPS fix, as the device's location provider would report it. */
    protected void simulateFix(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Picks an item of the popup menu shown last. */
    public static void clickMenu(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    protected static void awaitToast(String text) {
        await("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The queue of the app's requests. */
    protected static Dispatcher dispatcher() throws Exception {
        Method retrofit = ApiClient.class.getDeclaredMethod("retrofit");
        retrofit.setAccessible(true);
        return ((OkHttpClient) ((Retrofit) retrofit.invoke(null)).callFactory()).dispatcher();
    }

    /** Waits until no request of the app is in flight and their answers have been handled. */
    protected static void awaitNetworkIdle() throws Exception {
        Dispatcher dispatcher = dispatcher();
        int[] quiet = {0};
        await("network idle", () -> (quiet[0] = dispatcher.runningCallsCount() == 0 ? quiet[0] + 1 : 0) >= 3);
    }

    /**
     * Waits until the requests in flight are answered, then runs the step on the main looper right
     * after those answers, before the answers of any request they start.
     */
    protected static void onceAnswered(Runnable step) throws Exception {
        while (dispatcher().runningCallsCount() > 0) Thread.sleep(10);
        new Handler(Looper.getMainLooper()).post(step);
    }

    /** Waits until the socket of the app is connected and the server has bound it to the user. */
    protected void awaitSocket() {
        WebSocketManager.getInstance(app);
        await("socket authenticated", () -> socketAuthentications() > 0);
    }

    /** How often the server has bound the app's socket to a user so far in this test. */
    protected static long socketAuthentications() {
        return ShadowLog.getLogsForTag("WebSocketManager").stream().filter(log -> log.msg.startsWith("Socket Authenticated")).count();
    }

    /** Opens the launcher's login screen and signs in there as this user. */
    protected static LoginActivity logIn(Backend.Session user) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.<EditText>findViewById(R.id.login_email).setText(user.email);
        login.<EditText>findViewById(R.id.login_password).setText(Backend.PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }
}
