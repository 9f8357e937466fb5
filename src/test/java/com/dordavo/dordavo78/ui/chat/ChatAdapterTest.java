/*
 * Tests ChatAdapter on its own, without a list. Each case makes a row through onCreateViewHolder
 * under the app theme, puts one message into the adapter, binds position 0 and reads which views
 * of the row are visible. Messages that are mine fill the "_mine" views and the rest fill the
 * "_other" ones. The cases cover the order card built from an announcement's text, pictures and
 * map links, a click on a recycled row, and a message added twice.
 */
package com.dordavo.dordavo78.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dordavo.dordavo78.R;
import com.dordavo.dordavo78.network.model.ChatMessageDto;
import com.dordavo.dordavo78.testing.AppTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** How a chat row reads a message: an order announcement as a card, an image, a map link. */
public class ChatAdapterTest extends AppTest {

    private ChatAdapter.ChatViewHolder newRow(ChatAdapter adapter) {
        // The theme wrapper lets the inflated Material views resolve their theme attributes; view
        // type 0 is used for every row.
        return adapter.onCreateViewHolder(new FrameLayout(new ContextThemeWrapper(app, R.style.Theme_DordaVo78)), 0);
    }

    private View bind(ChatAdapter adapter, String text, String type, boolean mine) {
        return bind(adapter, newRow(adapter), text, type, mine);
    }

    /** Binds the message to this row, as the list does when it recycles the row. */
    private View bind(ChatAdapter adapter, ChatAdapter.ChatViewHolder holder, String text, String type, boolean mine) {
        ChatMessageDto msg = new ChatMessageDto();
        msg.setId(1);
        // Only the id is fixed; the user id differs with mine, so both sides of the row layout get
        // used.
        msg.setUserId(mine ? 5 : 6);
        msg.setText(text);
        msg.setType(type);
        msg.setMine(mine);
        List<ChatMessageDto> items = new ArrayList<>();
        items.add(msg);
        // setItems replaces the whole list, so the bind at position 0 always shows just this
        // message.
        adapter.setItems(items);
        adapter.onBindViewHolder(holder, 0);
        return holder.itemView;
    }

    /**
     * Uses the same format string as the add-order screen, so with id 42 the card title reads
     * "Заказ #42".
     */
    private String announcement(long id) {
        return app.getString(R.string.order_bot_msg_format, id, "Kia Rio", "Невский 1", "1500 руб.", "200 руб.",
                "+7 (921) 123-**-**", "Сел аккумулятор");
    }

    @Test
    public void anOrderAnnouncementShowsAsACardUntilTaken() {
        ChatAdapter adapter = new ChatAdapter();
        View row = bind(adapter, announcement(42), "TEXT", false);
        assertEquals(View.VISIBLE, row.findViewById(R.id.chat_order_card_other).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.chat_text_other).getVisibility());
        assertEquals("Заказ #42", ((TextView) row.findViewById(R.id.chat_order_id_other)).getText().toString());
        String details = ((TextView) row.findViewById(R.id.chat_order_details_other)).getText().toString();
        // Only the start of the details is checked: the address, car and price lines, then a
        // bullet.
        assertTrue(details, details.startsWith("📍 Невский 1\n🚗 Kia Rio\n💰 1500 руб.\n• "));
        assertEquals(View.VISIBLE, row.findViewById(R.id.chat_take_button_other).getVisibility());

        // The taken keyword after a blank line keeps the card but hides its take button.
        row = bind(adapter, announcement(42) + "\n\n" + app.getString(R.string.order_taken_keyword), "TEXT", false);
        assertEquals(View.VISIBLE, row.findViewById(R.id.chat_order_card_other).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.chat_take_button_other).getVisibility());

        // Outside the general chat the same announcement is shown as plain text.
        adapter.setGeneralChat(false);
        row = bind(adapter, announcement(42), "TEXT", false);
        assertEquals(View.GONE, row.findViewById(R.id.chat_order_card_other).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.chat_text_other).getVisibility());
    }

    @Test
    public void imagesAndMapLinksShowAsPicturesAndTheRestAsText() {
        ChatAdapter adapter = new ChatAdapter();
        // Three picture cases: an upload link with an upper-case extension sent as TEXT, an
        // extensionless upload sent as IMAGE, and text carrying "@lat,lon" map coordinates.
        String[] pictures = {"https://host/uploads/car.JPG", "https://host/uploads/7-photo", "Я тут https://maps.example/@59.93,30.31"};
        String[] types = {"TEXT", "IMAGE", "TEXT"};
        for (int i = 0; i < pictures.length; i++) {
            View row = bind(adapter, pictures[i], types[i], true);
            assertEquals(pictures[i], View.VISIBLE, row.findViewById(R.id.chat_image_mine).getVisibility());
            assertEquals(pictures[i], View.GONE, row.findViewById(R.id.chat_text_mine).getVisibility());
        }
        // Near misses that must stay text: a link without an image extension, a latitude without a
        // longitude, and an order title without the rest of an announcement.
        for (String text : new String[]{"https://host/page", "lat=59.9 без долготы", "Заказ #7 без ключевого слова"}) {
            View row = bind(adapter, text, "TEXT", false);
            assertEquals(text, View.VISIBLE, row.findViewById(R.id.chat_text_other).getVisibility());
            assertEquals(text, View.GONE, row.findViewById(R.id.chat_image_other).getVisibility());
            assertEquals(text, View.GONE, row.findViewById(R.id.chat_order_card_other).getVisibility());
        }
    }

    @Test
    public void aRecycledRowTappedAsAnOrderCardReportsTheOrder() {
        List<ChatMessageDto> tapped = new ArrayList<>();
        ChatAdapter adapter = new ChatAdapter((msg, v) -> tapped.add(msg), null, null, null);
        // The same holder first shows plain text and is then rebound to an announcement, so the
        // click has to report the message bound last.
        ChatAdapter.ChatViewHolder holder = newRow(adapter);
        bind(adapter, holder, "Привет", "TEXT", false);
        bind(adapter, holder, announcement(42), "TEXT", false).findViewById(R.id.chat_bubble_other).performClick();
        assertEquals(announcement(42), tapped.get(0).getText());
    }

    @Test
    public void aMessageAddedAgainIsListedOnce() {
        ChatAdapter adapter = new ChatAdapter();
        ChatMessageDto msg = new ChatMessageDto();
        msg.setId(9);
        // Both calls carry id 9, so the second one adds no row.
        adapter.addMessage(msg);
        adapter.addMessage(msg);
        assertEquals(1, adapter.getItemCount());
    }
}
