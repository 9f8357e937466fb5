/*
 * One user posts an order with a bid of 300 and requisites, and another accepts it. The test then
 * runs FinishOrderActivity as that master with the order id, checking the prefilled bid and
 * requisites and the empty-amount toast. It also checks that finishing marks the order COMPLETED
 * and sends private messages to the author and to the admin.
 */
package com.dordavo.dordavo78.ui.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dordavo.dordavo78.R;
import com.dordavo.dordavo78.testing.AppTest;
import com.dordavo.dordavo78.testing.Backend;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FinishOrderActivityTest extends AppTest {

    @Test
    public void theMasterCompletesTheOrderAndReportsIt() {
        Backend.Session author = Backend.newUser("Автор");
        // The bid of 300 is what the screen should prefill into et_final_cost and show as the sum
        // to transfer.
        long id = author.call("POST", "orders", Map.of("title", "Kia", "address", "Лиговский 10", "description", "Прикурить",
                "bid", 300, "requisites", "Сбер 2202 0000")).getAsJsonObject().get("id").getAsLong();
        Backend.Session master = Backend.newUser("Мастер");
        master.call("POST", "orders/" + id + "/accept", null);
        signIn(master);

        FinishOrderActivity screen = Robolectric.buildActivity(FinishOrderActivity.class,
                new Intent(app, FinishOrderActivity.class).putExtra("order_id", id)).setup().get();
        EditText cost = screen.findViewById(R.id.et_final_cost);
        await("bid prefilled", () -> "300".equals(cost.getText().toString()));
        await("requisites shown", () -> screen.findViewById(R.id.card_bid_info).getVisibility() == View.VISIBLE);
        assertEquals("Сбер 2202 0000", screen.<TextView>findViewById(R.id.tv_author_requisites).getText().toString());
        assertEquals("Сумма к переводу: 300 ₽", screen.<TextView>findViewById(R.id.tv_bid_amount).getText().toString());

        // With the amount cleared, pressing finish must show "Введите сумму" instead of completing
        // the order.
        cost.setText("");
        screen.findViewById(R.id.btn_finish).performClick();
        awaitToast("Введите сумму");

        cost.setText("2500");
        screen.<EditText>findViewById(R.id.et_comment).setText("Всё сделано");
        screen.findViewById(R.id.btn_finish).performClick();
        await("finished", screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Reads the status back through the author's session by filtering the full listing for
        // this id.
        assertEquals("COMPLETED", author.call("GET", "orders?limit=1000&offset=0", null).getAsJsonObject().getAsJsonArray("data")
                .asList().stream().filter(o -> o.getAsJsonObject().get("id").getAsLong() == id).findFirst().get()
                .getAsJsonObject().get("status").getAsString());
        // The author must receive the completion notice as a private message from the master.
        assertTrue(author.lastPrivateText(master).startsWith("✅ МАСТЕР ВЫПОЛНИЛ ЗАКАЗ!"));
        // The admin's report must carry the order number, the final sum of 2500 and the comment
        // typed above.
        String report = Backend.admin().lastPrivateText(master);
        assertTrue(report, report.contains("Заказ: #" + id) && report.contains("Итоговая сумма: 2500 ₽") && report.contains("Комментарий: Всё сделано"));
    }
}
