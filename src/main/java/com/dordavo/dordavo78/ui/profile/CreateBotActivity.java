/*
 * Shows a form for a bot token and, on save, checks only that the trimmed token is not empty. A
 * non-empty token makes the activity show a confirmation toast, set a waiting status and close
 * itself; this class makes no network call and stores nothing.
 */
package com.dordavo.dordavo78.ui.profile;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dordavo.dordavo78.R;
import com.google.android.material.appbar.MaterialToolbar;

public class CreateBotActivity extends AppCompatActivity {

    private EditText etBotToken;
    private TextView tvStatus;
    private View btnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_bot);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        etBotToken = findViewById(R.id.et_bot_token);
        tvStatus = findViewById(R.id.tv_bot_status);
        btnSave = findViewById(R.id.btn_save_bot);

        btnSave.setOnClickListener(v -> {
            String token = etBotToken.getText().toString().trim();
            // Whitespace-only input counts as empty because the text is trimmed first.
            if (TextUtils.isEmpty(token)) {
                Toast.makeText(this, "Введите токен вашего Telegram-бота", Toast.LENGTH_SHORT).show();
                return;
            }

            // Mock backend checks
            Toast.makeText(this, "Бот успешно настроен и ожидает проверки!", Toast.LENGTH_LONG).show();
            tvStatus.setText("Статус: Ожидание подключения (проверка токена)");
            tvStatus.setTextColor(getResources().getColor(R.color.brand_primary));
            
            // The 2 s delay lets the toast and updated status be seen before the activity closes.
            btnSave.postDelayed(() -> finish(), 2000);
        });
    }
}
