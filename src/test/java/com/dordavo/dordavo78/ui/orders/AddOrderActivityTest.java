/*
 * Fills the AddOrderActivity form step by step and checks phone formatting, tag chips, geocoding
 * when the address field loses focus, and each validation toast. It then publishes the order and
 * reads both the stored order and its chat announcement back from the Backend test server. The
 * CityGeocoder shadow, installed through @Config, answers Geocoder lookups for the whole class.
 * The helpers type, text and choose all act on the screen field, so the activity must be built
 * before they are used.
 */
package com.dordavo.dordavo78.ui.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.dordavo.dordavo78.R;
import com.dordavo.dordavo78.testing.AppTest;
import com.dordavo.dordavo78.testing.Backend;
import com.google.android.material.chip.ChipGroup;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Config(shadows = AddOrderActivityTest.CityGeocoder.class)
public class AddOrderActivityTest extends AppTest {

    /** The host's geocoder, answering every address with one point in the city. */
    @Implements(Geocoder.class)
    public static class CityGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            Address address = new Address(new Locale("ru", "RU"));
            address.setAddressLine(0, name.replace(", Санкт-Петербург", "") + ", Санкт-Петербург, Россия");
            address.setLatitude(59.9358);
            address.setLongitude(30.3256);
            return List.of(address);
        }
    }

    private AddOrderActivity screen;

    /**
     * setText fires the field's text watchers, such as the phone formatter checked below.
     */
    private void type(int id, String text) {
        screen.<EditText>findViewById(id).setText(text);
    }

    private String text(int id) {
        return screen.<EditText>findViewById(id).getText().toString();
    }

    /**
     * Passing false as the filter argument sets the label's text without filtering the dropdown's
     * list.
     */
    private void choose(int dropdown, int label) {
        AutoCompleteTextView view = screen.findViewById(dropdown);
        view.setText(app.getString(label), false);
    }

    @Test
    public void theFormChecksItsFieldsAndPublishesTheOrderAndItsAnnouncement() throws Exception {
        Backend.Session me = Backend.newUser("Автор");
        signIn(me);
        // The requisites are written to user_prefs before the activity starts, and the published
        // order must carry them.
        app.getSharedPreferences("user_prefs", Context.MODE_PRIVATE).edit().putString("user_requisites", "Карта 2200 1234").commit();
        screen = Robolectric.buildActivity(AddOrderActivity.class).setup().get();

        type(R.id.et_phone, "89211234567");
        // Eleven digits starting with 8 must be reformatted as +7 (921) 123-45-67.
        assertEquals("+7 (921) 123-45-67", text(R.id.et_phone));

        screen.findViewById(R.id.btn_publish).performClick();
        awaitToast(app.getString(R.string.order_error_fields));

        type(R.id.et_car, "Kia Rio");
        type(R.id.et_description, "Сел аккумулятор");
        ChipGroup tags = screen.findViewById(R.id.tag_group);
        // The second chip is clicked twice, yet the description must gain the #Прикурить tag only
        // once.
        tags.getChildAt(1).performClick();
        tags.getChildAt(1).performClick();
        assertEquals("Сел аккумулятор #Прикурить", text(R.id.et_description));

        type(R.id.et_address, "Невский проспект 28");
        // Moving focus onto the address field and then away to the car field is what triggers
        // geocoding here.
        screen.findViewById(R.id.et_address).requestFocus();
        screen.findViewById(R.id.et_car).requestFocus();
        // currentLat is private, so it is read by reflection. The await ends once it equals the
        // shadow's latitude of 59.9358.
        Field lat = AddOrderActivity.class.getDeclaredField("currentLat");
        lat.setAccessible(true);
        await("address geocoded", () -> {
            try {
                return lat.getDouble(screen) == 59.9358;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });

        // A partial phone number must block publishing with the same order_error_fields toast.
        type(R.id.et_phone, "+7 (921) 12");
        screen.findViewById(R.id.btn_publish).performClick();
        awaitToast(app.getString(R.string.order_error_fields));
        type(R.id.et_phone, "9211234567");

        choose(R.id.spinner_cost_type, R.string.order_cost_from);
        // A lone dot must be rejected as an amount, with the "Неверная сумма" toast.
        type(R.id.et_cost_min, ".");
        screen.findViewById(R.id.btn_publish).performClick();
        awaitToast("Неверная сумма");
        type(R.id.et_cost_min, "1500");
        choose(R.id.spinner_bid_type, R.string.order_bid_percent);
        type(R.id.et_bid_value, "10");
        screen.findViewById(R.id.btn_publish).performClick();
        // A successful publish finishes the activity with RESULT_OK.
        await("published", () -> screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        JsonObject order = null;
        // Picks this author's order from the full listing; if several match, the last one wins.
        for (JsonElement o : me.call("GET", "orders?limit=1000&offset=0", null).getAsJsonObject().getAsJsonArray("data")) {
            if (o.getAsJsonObject().get("authorId").getAsLong() == me.id) order = o.getAsJsonObject();
        }
        assertEquals("Невский проспект 28", order.get("address").getAsString());
        // Cost type "from" is stored as priceType 1 with isFrom 1, and a percent bid is stored as
        // bidType 1.
        assertEquals(1, order.get("priceType").getAsInt());
        assertEquals(1, order.get("isFrom").getAsInt());
        assertEquals(1, order.get("bidType").getAsInt());
        assertEquals(10, order.get("bid").getAsDouble(), 0);
        // The formatted phone is saved as bare digits, 79211234567.
        assertEquals("79211234567", order.get("phone").getAsString());
        assertEquals(59.9358, order.get("lat").getAsDouble(), 0);
        assertEquals("Карта 2200 1234", order.get("requisites").getAsString());

        long id = order.get("id").getAsLong();
        // Searches the first 50 chat messages for the one containing order_title_format for the
        // new id.
        JsonArray chat = me.call("GET", "chat/messages?limit=50&offset=0", null).getAsJsonArray();
        String announcement = null;
        for (JsonElement m : chat) {
            String t = m.getAsJsonObject().get("text").getAsString();
            if (t.contains(app.getString(R.string.order_title_format, id))) announcement = t;
        }
        assertTrue(announcement, announcement.contains(app.getString(R.string.order_keyword)));
        assertTrue(announcement, announcement.contains("От 1500 руб."));
        assertTrue(announcement, announcement.contains("10%"));
        // The announcement must show the phone with its last four digits masked.
        assertTrue(announcement, announcement.contains("+7 (921) 123-**-**"));
    }
}
