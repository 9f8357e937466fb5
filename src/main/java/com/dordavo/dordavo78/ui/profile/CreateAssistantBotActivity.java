/*
 * Lets the user enter a webhook URL for an assistant integration, saves it in the "user_prefs"
 * SharedPreferences and sends it to the backend through ApiClient.user().updateWebhookUrl. The
 * saved value is read on start to prefill the field and show the active status. A click validates
 * the input, writes it locally and only then starts the network call. The button is disabled while
 * that call runs, and the callbacks decide whether the screen closes.
 */
package com.dordavo.dordavo78.ui.profile;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dordavo.dordavo78.R;
import com.dordavo.dordavo78.network.ApiClient;
import com.google.android.material.appbar.MaterialToolbar;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreateAssistantBotActivity extends AppCompatActivity {

    private EditText etWebhookUrl;
    private TextView tvStatus;
    private View btnSave;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_assistant_bot);

        prefs = getSharedPreferences("user_prefs", MODE_PRIVATE);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        etWebhookUrl = findViewById(R.id.et_webhook_url);
        tvStatus = findViewById(R.id.tv_assistant_status);
        btnSave = findViewById(R.id.btn_save_assistant);

        // Load saved URL
        String savedWebhook = prefs.getString("n8n_webhook_url", "");
        // An empty or absent preference leaves the field and status in their layout defaults.
        if (!TextUtils.isEmpty(savedWebhook)) {
            etWebhookUrl.setText(savedWebhook);
            tvStatus.setText("Статус: Активен (подключен n8n)");
            tvStatus.setTextColor(getResources().getColor(R.color.brand_primary));
        }

        btnSave.setOnClickListener(v -> {
            String url = etWebhookUrl.getText().toString().trim();
            if (TextUtils.isEmpty(url)) {
                Toast.makeText(this, "Введите URL вашего Webhook", Toast.LENGTH_SHORT).show();
                return;
            }

            if (!url.startsWith("http")) {
                Toast.makeText(this, "URL должен начинаться с http:// или https://", Toast.LENGTH_SHORT).show();
                return;
            }

            // Save offline first
            prefs.edit().putString("n8n_webhook_url", url).apply();

            // Attempt to push to backend
            Map<String, String> body = new HashMap<>();
            body.put("webhook_url", url);

            // Disabled so repeated taps cannot send several requests at once; both callbacks
            // enable it again.
            btnSave.setEnabled(false);
            ApiClient.user().updateWebhookUrl(body).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    btnSave.setEnabled(true);
                    // Only a 2xx reply closes the screen, after 1.5 s so the toast can be seen.
                    if (response.isSuccessful()) {
                        Toast.makeText(CreateAssistantBotActivity.this, "Интеграция n8n успешно активирована!", Toast.LENGTH_SHORT).show();
                        tvStatus.setText("Статус: Активен (подключен n8n)");
                        tvStatus.setTextColor(getResources().getColor(R.color.brand_primary));
                        btnSave.postDelayed(() -> finish(), 1500);
                    } else {
                        // A non-2xx reply keeps the screen open so the user can retry; the URL
                        // stays stored locally.
                        Toast.makeText(CreateAssistantBotActivity.this, "Ошибка сервера: " + response.code(), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    // On a network failure the screen still closes, after 2 s, because the URL is
                    // already saved locally and the status shows it is waiting to sync.
                    btnSave.setEnabled(true);
                    Toast.makeText(CreateAssistantBotActivity.this, "Сеть недоступна, но URL сохранен локально", Toast.LENGTH_LONG).show();
                    tvStatus.setText("Статус: Ожидание синхронизации");
                    btnSave.postDelayed(() -> finish(), 2000);
                }
            });
        });
    }
}
