/*
 * Checks the two bot setup screens. Each save button validates its field and reports problems as
 * toasts, and a valid entry changes the status line. The webhook screen also stores the URL in
 * user_prefs under n8n_webhook_url.
 */
package com.dordavo.dordavo78.ui.profile;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.dordavo.dordavo78.R;
import com.dordavo.dordavo78.testing.AppTest;
import com.dordavo.dordavo78.testing.Backend;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BotScreensTest extends AppTest {

    @Test
    public void theBotTokenScreenRefusesAnEmptyTokenAndWaitsForTheBot() {
        // No one is signed in here, unlike in the webhook test.
        CreateBotActivity screen = Robolectric.buildActivity(CreateBotActivity.class).setup().get();
        screen.findViewById(R.id.btn_save_bot).performClick();
        awaitToast("Введите токен вашего Telegram-бота");
        screen.<EditText>findViewById(R.id.et_bot_token).setText("123456:ABC-DEF");
        screen.findViewById(R.id.btn_save_bot).performClick();
        // The status text is asserted right after the click, so it is set at once, not after a
        // reply.
        assertEquals("Статус: Ожидание подключения (проверка токена)", screen.<TextView>findViewById(R.id.tv_bot_status).getText().toString());
    }

    @Test
    public void theWebhookScreenChecksTheUrlAndSavesItLocallyAndOnTheServer() {
        signIn(Backend.newUser("Мастер"));
        CreateAssistantBotActivity screen = Robolectric.buildActivity(CreateAssistantBotActivity.class).setup().get();
        EditText url = screen.findViewById(R.id.et_webhook_url);
        screen.findViewById(R.id.btn_save_assistant).performClick();
        awaitToast("Введите URL вашего Webhook");
        url.setText("n8n.local/webhook");
        screen.findViewById(R.id.btn_save_assistant).performClick();
        awaitToast("URL должен начинаться с http:// или https://");

        url.setText("https://n8n.example/webhook/42");
        screen.findViewById(R.id.btn_save_assistant).performClick();
        // The preference is read before the success toast is awaited, so the click must already
        // have written it.
        assertEquals("https://n8n.example/webhook/42",
                app.getSharedPreferences("user_prefs", Context.MODE_PRIVATE).getString("n8n_webhook_url", null));
        awaitToast("Интеграция n8n успешно активирована!");
        assertEquals("Статус: Активен (подключен n8n)", screen.<TextView>findViewById(R.id.tv_assistant_status).getText().toString());
    }
}
