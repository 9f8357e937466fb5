/*
 * Checks the form locally, then sends a RegisterRequest. AuthCallback handles the answer exactly
 * as it handles a login, so a successful registration signs the user in.
 */
package com.dordavo.dordavo78.ui.auth;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dordavo.dordavo78.R;
import com.dordavo.dordavo78.network.ApiClient;
import com.dordavo.dordavo78.network.model.RegisterRequest;

/**
 * Registration with an optional invite code. The name is left to the profile screen.
 */
public class RegisterActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        EditText emailInput = findViewById(R.id.reg_email);
        EditText passwordInput = findViewById(R.id.reg_password);
        EditText confirm = findViewById(R.id.reg_confirm_password);
        EditText inviteCode = findViewById(R.id.reg_invite_code);

        findViewById(R.id.btn_register).setOnClickListener(v -> {
            String email = emailInput.getText().toString().trim();
            String password = passwordInput.getText().toString();
            // Only email and password must be non-empty; the confirmation is checked next.
            if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
                Toast.makeText(this, R.string.error_empty_fields, Toast.LENGTH_SHORT).show();
                return;
            }
            // Compared untrimmed, like the password itself, so a trailing space in only one of the
            // two fields fails the check.
            if (!password.equals(confirm.getText().toString())) {
                Toast.makeText(this, R.string.error_passwords_dont_match, Toast.LENGTH_SHORT).show();
                return;
            }
            // A blank or whitespace-only code is sent as null rather than as an empty string.
            String code = inviteCode.getText().toString().trim();
            ApiClient.auth().register(new RegisterRequest(email, password, code.isEmpty() ? null : code))
                    .enqueue(new AuthCallback(this));
        });

        // Finishes rather than starting a new login screen, returning to the activity underneath.
        findViewById(R.id.tv_go_to_login).setOnClickListener(v -> finish());
    }
}
