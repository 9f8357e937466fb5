/*
 * Serves as the launcher. It skips the form when TokenStore returns a token; otherwise a login
 * with a non-empty email and password is sent through ApiClient. AuthCallback handles the answer
 * by saving the session and opening the home screen.
 */
package com.dordavo.dordavo78.ui.auth;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dordavo.dordavo78.HomeActivity;
import com.dordavo.dordavo78.R;
import com.dordavo.dordavo78.data.TokenStore;
import com.dordavo.dordavo78.network.ApiClient;
import com.dordavo.dordavo78.network.model.LoginRequest;

/**
 * The launcher. With a saved token it goes straight to the home screen.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before setContentView, so the login layout is never inflated for a user who is
        // already signed in.
        if (TokenStore.getAccessToken(this) != null) {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_login);

        EditText emailInput = findViewById(R.id.login_email);
        EditText passwordInput = findViewById(R.id.login_password);

        findViewById(R.id.btn_login).setOnClickListener(v -> {
            // Only the email is trimmed; the password is sent exactly as typed.
            String email = emailInput.getText().toString().trim();
            String password = passwordInput.getText().toString();
            if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
                Toast.makeText(this, R.string.error_empty_fields, Toast.LENGTH_SHORT).show();
                return;
            }
            ApiClient.auth().login(new LoginRequest(email, password)).enqueue(new AuthCallback(this));
        });

        // RegisterActivity opens on top of this screen and finishes itself to come back here.
        findViewById(R.id.tv_go_to_register).setOnClickListener(v ->
                startActivity(new Intent(this, RegisterActivity.class)));
    }
}
