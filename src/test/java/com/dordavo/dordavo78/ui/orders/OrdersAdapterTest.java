/*
 * Builds a single OrdersAdapter card from a JSON OrderDto for a given viewer id and reads its
 * views. It checks cost and bid text by type, that times show in Moscow time whatever the device
 * zone, and which status label and buttons each viewer sees. card saves the viewer id in
 * TokenStore before binding, so every card reflects the viewer it was built for.
 */
package com.dordavo.dordavo78.ui.orders;

import static org.junit.Assert.assertEquals;

import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dordavo.dordavo78.R;
import com.dordavo.dordavo78.data.TokenStore;
import com.dordavo.dordavo78.network.model.OrderDto;
import com.dordavo.dordavo78.testing.AppTest;
import com.google.gson.Gson;

import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

/** What an order card says and offers, by price and bid type, status and the viewer's role. */
public class OrdersAdapterTest extends AppTest {

    /**
     * Ignores every event, because these tests only read what the bound card shows.
     */
    private static final OrdersAdapter.OnOrderClickListener NONE = new OrdersAdapter.OnOrderClickListener() {
        @Override public void onOrderClick(OrderDto order) {}
        @Override public void onTakeClick(OrderDto order) {}
        @Override public void onOrderLongClick(OrderDto order, View v) {}
    };

    /**
     * Each call builds a fresh adapter holding one item and binds position 0 into a holder
     * inflated under the app theme, so no card shares state with another. Gson parses leniently
     * here, which is why the unquoted keys in the cases are accepted.
     */
    private View card(long viewer, String json) {
        TokenStore.saveUserId(app, viewer);
        OrdersAdapter adapter = new OrdersAdapter(NONE);
        adapter.setItems(List.of(new Gson().fromJson(json, OrderDto.class)));
        OrdersAdapter.OrderViewHolder holder = adapter.onCreateViewHolder(
                new FrameLayout(new ContextThemeWrapper(app, R.style.Theme_DordaVo78)), 0);
        adapter.onBindViewHolder(holder, 0);
        return holder.itemView;
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void priceAndBidFollowTheirTypes() {
        // Each row pairs order JSON with the expected cost text. priceType 0 gives a fixed sum, 1
        // with isFrom adds "от", and 2 gives a range. priceType 3, or a cost of 0, shows "Цена
        // мастера". A range whose maximum of 1000 is below the cost of 1500 falls back to the
        // plain sum.
        String[][] cases = {
                {"{cost:1500,priceType:0}", "1500 ₽"},
                {"{cost:1500,isFrom:1,priceType:1}", "от 1500 ₽"},
                {"{cost:1500,costMax:3000,priceType:2}", "от 1500 до 3000 ₽"},
                {"{cost:1500,costMax:1000,priceType:2}", "1500 ₽"},
                {"{cost:1500,priceType:3}", "Цена мастера"},
                {"{cost:0}", "Цена мастера"},
        };
        // The JSON doubles as the failure message, so a failing case names itself.
        for (String[] c : cases) assertEquals(c[0], c[1], text(card(5, c[0]), R.id.order_cost));
        assertEquals("15%", text(card(5, "{bid:15,bidType:1}"), R.id.order_bid));
        assertEquals("200 ₽", text(card(5, "{bid:200,bidType:0}"), R.id.order_bid));
        // An order with no bid shows a dash in the bid field.
        assertEquals("—", text(card(5, "{}"), R.id.order_bid));
    }

    @Test
    public void theTimeIsMoscowTimeWhateverTheDeviceZone() {
        // TimeZone.setDefault is global, so the device zone is saved here and restored in finally
        // to keep it from leaking into later tests.
        TimeZone device = TimeZone.getDefault();
        try {
            for (String zone : new String[]{"UTC", "Europe/Moscow", "America/New_York"}) {
                TimeZone.setDefault(TimeZone.getTimeZone(zone));
                // A UTC time of 21:30 must show as 00:30 of the next day, three hours later, under
                // each of the three device zones.
                assertEquals(zone, "00:30 02-03-2026", text(card(5, "{createdAt:'2026-03-01T21:30:00.000Z'}"), R.id.order_time));
            }
        } finally {
            TimeZone.setDefault(device);
        }
    }

    @Test
    public void statusAndButtonsFollowTheRole() {
        // Viewer 5 is neither author nor assignee of this NEW order by author 7 and gets the take
        // button; viewer 7, the author, does not.
        View fresh = card(5, "{id:1,status:'NEW',authorId:7}");
        assertEquals("Новый", text(fresh, R.id.order_status_chip));
        assertEquals(View.VISIBLE, fresh.findViewById(R.id.btn_take_order_inline).getVisibility());
        assertEquals(View.GONE, card(7, "{id:1,status:'NEW',authorId:7}").findViewById(R.id.btn_take_order_inline).getVisibility());

        // Viewer 5 is the assignee, so the in-progress card offers Завершить. Viewer 9, who is
        // neither author nor assignee, sees neither the button nor the action panel.
        View working = card(5, "{id:1,status:'ASSIGNED',authorId:7,assignedTo:5}");
        assertEquals("В процессе", text(working, R.id.order_status_chip));
        assertEquals("Завершить", text(working, R.id.btn_finish_order));
        assertEquals(View.VISIBLE, working.findViewById(R.id.btn_finish_order).getVisibility());
        View stranger = card(9, "{id:1,status:'ASSIGNED',authorId:7,assignedTo:5}");
        assertEquals(View.GONE, stranger.findViewById(R.id.btn_finish_order).getVisibility());
        assertEquals(View.GONE, stranger.findViewById(R.id.panel_actions_in_progress).getVisibility());

        // On a completed order the author, 7, is offered Оценить and viewer 1 is offered Удалить,
        // while the assignee, 5, gets no button.
        View rate = card(7, "{id:1,status:'COMPLETED',authorId:7,assignedTo:5}");
        assertEquals("Завершён", text(rate, R.id.order_status_chip));
        assertEquals("Оценить", text(rate, R.id.btn_finish_order));
        assertEquals("Удалить", text(card(1, "{id:1,status:'COMPLETED',authorId:7,assignedTo:5}"), R.id.btn_finish_order));
        assertEquals(View.GONE, card(5, "{id:1,status:'COMPLETED',authorId:7,assignedTo:5}").findViewById(R.id.btn_finish_order).getVisibility());

        // An archived order shows no in-progress actions, even to viewer 1.
        View archived = card(1, "{id:1,status:'ARCHIVED',authorId:7}");
        assertEquals("В архиве", text(archived, R.id.order_status_chip));
        assertEquals(View.GONE, archived.findViewById(R.id.panel_actions_in_progress).getVisibility());
    }
}
