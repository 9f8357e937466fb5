/*
 * Exercises the HomeActivity orders board against the Backend test server. It covers how orders
 * split between page 0, the active tab, and page 1, the history tab, for a master, an author and
 * the admin; how the board reloads; and what clicks, long presses and confirm dialogs do. It also
 * covers the services calculator, recreating the activity, and answers that arrive after the board
 * is gone. noOrders empties the server before each test, and server reads an order's state back as
 * the admin. tab, shown and rowOf read the pages of the current home, so open or a direct
 * assignment must set home first.
 */
package com.dordavo.dordavo78.ui.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.dordavo.dordavo78.HomeActivity;
import com.dordavo.dordavo78.R;
import com.dordavo.dordavo78.testing.AppTest;
import com.dordavo.dordavo78.testing.Backend;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class OrdersFragmentTest extends AppTest {

    private HomeActivity home;
    private Backend.Session admin;

    /**
     * Deletes every listed order through the admin endpoint before each test, so exact counts such
     * as two rows see only the orders the test posts.
     */
    @Before
    public void noOrders() {
        admin = Backend.admin();
        for (JsonElement o : admin.call("GET", "orders?limit=1000&offset=0", null).getAsJsonObject().getAsJsonArray("data")) {
            admin.call("DELETE", "admin/orders/" + o.getAsJsonObject().get("id").getAsLong(), null);
        }
    }

    /**
     * The address given here is the text each row shows in order_title, which is how shown and
     * rowOf identify rows.
     */
    private static long order(Backend.Session author, String address) {
        return author.call("POST", "orders", Map.of("title", "Kia", "address", address, "description", "Не заводится", "cost", 1000, "bid", 100))
                .getAsJsonObject().get("id").getAsLong();
    }

    /**
     * Returns null once the order no longer exists, which the deletion checks rely on.
     */
    private static JsonObject server(long id) {
        for (JsonElement o : Backend.admin().call("GET", "orders?limit=1000&offset=0", null).getAsJsonObject().getAsJsonArray("data")) {
            if (o.getAsJsonObject().get("id").getAsLong() == id) return o.getAsJsonObject();
        }
        return null;
    }

    private void open(Backend.Session me) {
        home = openTab(me, R.id.nav_orders, R.id.orders_viewpager);
    }

    /**
     * Switches the pager without smooth scrolling and waits until the page fragment has a view
     * before returning its recycler.
     */
    private RecyclerView tab(int page) {
        home.<ViewPager2>findViewById(R.id.orders_viewpager).setCurrentItem(page, false);
        await("tab " + page, () -> page(page) != null);
        return page(page).getView().findViewById(R.id.orders_recycler);
    }

    /**
     * ViewPager2's FragmentStateAdapter tags each page fragment "f" plus its item id. A page that
     * has not been created yet, or has no view, counts as null.
     */
    private Fragment page(int page) {
        Fragment orders = home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        Fragment f = orders.getChildFragmentManager().findFragmentByTag("f" + page);
        return f != null && f.getView() != null ? f : null;
    }

    /** The addresses the tab shows, top to bottom. */
    private List<String> shown(int page) {
        // Reads each row's order_title through row, for every position up to the adapter's item
        // count.
        RecyclerView list = tab(page);
        List<String> addresses = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            addresses.add(((TextView) row(list, i).findViewById(R.id.order_title)).getText().toString());
        }
        return addresses;
    }

    private View rowOf(int page, String address) {
        RecyclerView list = tab(page);
        // The position is found with shown, so this also selects the page and waits for it.
        int i = shown(page).indexOf(address);
        return row(list, i);
    }

    /**
     * Presses the positive button of the most recently shown dialog, so it must follow the action
     * that opens one.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void theBoardSplitsOrdersByStatusAndRoleAndReloads() throws Exception {
        Backend.Session author = Backend.newUser("Автор");
        Backend.Session me = Backend.newUser("Мастер");
        Backend.Session other = Backend.newUser("Другой");
        // Posts one order per case: new, assigned to me, completed by me, completed by another
        // master, and archived by the admin.
        order(author, "Новый");
        long mine = order(author, "Мой в работе");
        me.call("POST", "orders/" + mine + "/accept", null);
        long done = order(author, "Мой выполнен");
        me.call("POST", "orders/" + done + "/accept", null);
        me.call("POST", "orders/" + done + "/complete", null);
        long foreign = order(author, "Чужой выполнен");
        other.call("POST", "orders/" + foreign + "/accept", null);
        other.call("POST", "orders/" + foreign + "/complete", null);
        long archived = order(author, "Архив");
        admin.call("PATCH", "admin/orders/" + archived + "/status?status=ARCHIVED", null);

        open(me);
        await("active tab", () -> shown(0).size() == 2);
        // The master's active tab lists the assigned order first, then the new one; the history
        // holds only the order this master completed.
        assertEquals(List.of("Мой в работе", "Новый"), shown(0));
        assertEquals(List.of("Мой выполнен"), shown(1));

        // Pull to refresh picks up an order posted meanwhile.
        order(author, "Ещё один");
        SwipeRefreshLayout refresh = page(0).getView().findViewById(R.id.orders_refresh);
        // SwipeRefreshLayout offers no public way to fire its listener, so the private mListener
        // field is read by reflection and called as a pull would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        await("refreshed", () -> shown(0).size() == 3);

        // A new-order event over the socket reloads the board.
        awaitSocket();
        order(author, "По сокету");
        await("reloaded by the socket", () -> shown(0).contains("По сокету"));

        open(admin);
        // The admin's history holds all three finished orders: both completed ones and the
        // archived one.
        await("admin history", () -> shown(1).size() == 3);
        assertTrue(shown(1).containsAll(List.of("Мой выполнен", "Чужой выполнен", "Архив")));
    }

    @Test
    public void takingAnOrderAssignsItMarksItsAnnouncementAndMessagesTheAuthor() {
        Backend.Session author = Backend.newUser("Автор");
        long id = order(author, "Невский 5");
        announce(author, id, "Невский 5");
        Backend.Session me = Backend.newUser("Мастер");
        open(me);
        await("listed", () -> shown(0).size() == 1);

        // Taking the order must assign it to this master on the server, message the author with
        // the order number, and mark the announcement as taken.
        rowOf(0, "Невский 5").findViewById(R.id.btn_take_order_inline).performClick();
        await("assigned", () -> "ASSIGNED".equals(server(id).get("status").getAsString()));
        assertEquals(me.id, server(id).get("assignedTo").getAsLong());
        await("author messaged", () -> author.lastPrivateText(me).contains("#" + id));
        await("announcement marked", () -> announcementTaken(author, id));
    }

    @Test
    public void aClickDoesWhatTheRoleAllows() {
        Backend.Session author = Backend.newUser("Автор");
        Backend.Session master = Backend.newUser("Мастер");
        long assigned = order(author, "В работе");
        master.call("POST", "orders/" + assigned + "/accept", null);

        open(master);
        await("listed", () -> shown(0).contains("В работе"));
        // For the assignee, a row click starts FinishOrderActivity with the order id in order_id.
        rowOf(0, "В работе").performClick();
        Intent finish = shadowOf(home).getNextStartedActivity();
        assertEquals(FinishOrderActivity.class.getName(), finish.getComponent().getClassName());
        assertEquals(assigned, finish.getLongExtra("order_id", -1));

        open(author);
        await("author sees it", () -> shown(0).contains("В работе"));
        // For the author, the same click asks for confirmation, then completes the order and tells
        // the master.
        rowOf(0, "В работе").performClick();
        confirm();
        await("completed", () -> "COMPLETED".equals(server(assigned).get("status").getAsString()));
        await("master told", () -> master.lastPrivateText(author).contains("Автор подтвердил"));

        await("in history", () -> shown(1).contains("В работе"));
        // In history, the author's button sends a review to the admin once confirmed, and then
        // turns into Удалить.
        rowOf(1, "В работе").findViewById(R.id.btn_finish_order).performClick();
        confirm();
        await("review sent to the admin", () -> admin.lastPrivateText(author).contains("#" + assigned));
        await("button turns to delete", () -> "Удалить".contentEquals(
                ((TextView) rowOf(1, "В работе").findViewById(R.id.btn_finish_order)).getText()));

        open(admin);
        await("admin history", () -> shown(1).contains("В работе"));
        // For the admin, a click on a history row deletes the order after confirmation.
        rowOf(1, "В работе").performClick();
        confirm();
        await("deleted", () -> server(assigned) == null);
    }

    @Test
    public void aLongPressDeletesForTheAuthorAndLetsTheAdminCloseOrReset() {
        Backend.Session author = Backend.newUser("Автор");
        long own = order(author, "Свой");
        long other = order(Backend.newUser("Кто-то"), "Чужой");

        open(author);
        await("listed", () -> shown(0).size() == 2);
        // The long press on someone else's order is left without a menu choice. Only the author's
        // own order gets clickMenu(1), which must delete it.
        rowOf(0, "Чужой").performLongClick();
        rowOf(0, "Свой").performLongClick();
        clickMenu(1);
        await("deleted", () -> server(own) == null);

        open(admin);
        await("admin list", () -> shown(0).contains("Чужой"));
        rowOf(0, "Чужой").performLongClick();
        // For the admin, menu item 2 force-closes the order to COMPLETED, and on the history tab
        // item 3 resets it to NEW.
        clickMenu(2);
        await("force closed", () -> "COMPLETED".equals(server(other).get("status").getAsString()));
        await("in history", () -> shown(1).contains("Чужой"));
        rowOf(1, "Чужой").performLongClick();
        clickMenu(3);
        await("reset", () -> "NEW".equals(server(other).get("status").getAsString()));
    }

    @Test
    public void theCalculatorAddsUpCheckedFairPrices() {
        // nanoTime keeps the service names unique between runs. The two new services are expected
        // as the last two rows of the dialog.
        admin.call("POST", "services", Map.of("name", "Прикурить " + System.nanoTime(), "base_price", 1500));
        admin.call("POST", "services", Map.of("name", "Эвакуатор " + System.nanoTime(), "base_price", 800));
        open(Backend.newUser("Мастер"));
        home.findViewById(R.id.fab_calculator).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        LinearLayout services = dialog.findViewById(R.id.services_container);
        await("services", () -> services.getChildCount() >= 2 && services.getChildAt(0).findViewById(R.id.service_checkbox) != null);

        int n = services.getChildCount();
        // Takes the last two rows because other services may already exist on the server.
        View first = services.getChildAt(n - 2), second = services.getChildAt(n - 1);
        // Prices are formatted with %.0f in the default locale, so 1500.0 shows as "1500 ₽".
        assertEquals(String.format("%.0f ₽", 1500.0), ((TextView) first.findViewById(R.id.service_price)).getText().toString());
        assertEquals("🔥 0", ((TextView) second.findViewById(R.id.votes_count)).getText().toString());
        TextView total = dialog.findViewById(R.id.total_price_text);
        ((CheckBox) first.findViewById(R.id.service_checkbox)).setChecked(true);
        ((CheckBox) second.findViewById(R.id.service_checkbox)).setChecked(true);
        // Checking both services gives 1500 + 800 = 2300; unchecking the second brings the total
        // back to 1500.
        assertEquals(String.format("Итого: %.0f ₽", 2300.0), total.getText().toString());
        ((CheckBox) second.findViewById(R.id.service_checkbox)).setChecked(false);
        assertEquals(String.format("Итого: %.0f ₽", 1500.0), total.getText().toString());
    }

    @Test
    public void theBoardIsFilledAgainAfterTheScreenIsRecreated() {
        order(Backend.newUser("Автор"), "Садовая 3");
        signIn(Backend.newUser("Мастер"));
        ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class).setup();
        home = screen.get();
        switchTab(home, R.id.nav_orders);
        await("listed", () -> shown(0).contains("Садовая 3"));

        // recreate rebuilds the activity, and home must point at the new instance, otherwise
        // lookups would search the old one.
        home = screen.recreate().get();
        await("listed after the rotation", () -> shown(0).contains("Садовая 3"));
    }

    /** Picks another tab at once, so that the answers still pending reach a board that is gone. */
    private void leave() {
        switchTab(home, R.id.nav_pm);
    }

    @Test
    public void answersThatArriveAfterTheUserLeftTheBoardStillTakeEffect() throws Exception {
        Backend.Session author = Backend.newUser("Автор");
        Backend.Session master = Backend.newUser("Мастер");
        long own = order(author, "Удалить");
        long assigned = order(author, "Закрыть");
        master.call("POST", "orders/" + assigned + "/accept", null);
        open(author);
        await("listed", () -> shown(0).size() == 2);
        // The row is looked up before the other row's click and confirmation, and long-pressed
        // afterwards.
        View toDelete = rowOf(0, "Удалить");
        rowOf(0, "Закрыть").performClick();
        confirm();
        toDelete.performLongClick();
        clickMenu(1);
        // Leaves with a completion and a deletion both pending. Once the network is idle, both
        // must have reached the server and the master must have been told.
        leave();
        awaitNetworkIdle();
        assertEquals(null, server(own));
        assertEquals("COMPLETED", server(assigned).get("status").getAsString());
        assertTrue(master.lastPrivateText(author).contains("Автор подтвердил"));

        long taken = order(author, "Взять");
        announce(author, taken, "Взять");
        open(master);
        await("listed to the master", () -> shown(0).contains("Взять"));
        awaitNetworkIdle();
        rowOf(0, "Взять").findViewById(R.id.btn_take_order_inline).performClick();
        // Leaves once the accept is answered, before the requests that follow it are.
        onceAnswered(this::leave);
        awaitNetworkIdle();
        // The announcement must still be marked as taken, even though the board was gone when the
        // later requests were answered.
        assertTrue(announcementTaken(author, taken));

        open(admin);
        await("listed to the admin", () -> shown(0).contains("Взять"));
        rowOf(0, "Взять").performLongClick();
        // The admin's force close, menu item 2, must also take effect after the board is left at
        // once.
        clickMenu(2);
        leave();
        awaitNetworkIdle();
        assertEquals("COMPLETED", server(taken).get("status").getAsString());
    }
}
