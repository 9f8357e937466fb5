package com.dordavo.dordavo78.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.dordavo.dordavo78.HomeActivity;
import com.dordavo.dordavo78.R;
import com.dordavo.dordavo78.data.TokenStore;
import com.dordavo.dordavo78.network.ErrorUtils;
import com.dordavo.dordavo78.network.LocationService;
import com.dordavo.dordavo78.network.WebSocketManager;
import com.dordavo.dordavo78.network.model.AuthResponse;
import com.dordavo.dordavo78.network.model.ErrorResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles the answer of both login and registration, which share the AuthResponse shape: the
 * session is saved, the socket reconnects with the new token, LocationService is stopped so that
 * it starts again on that socket, and the home screen opens.
 */
class AuthCallback implements Callback<AuthResponse> {

    private final Activity activity;

    AuthCallback(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(@NonNull Call<AuthResponse> call, @NonNull Response<AuthResponse> response) {
        AuthResponse body = response.body();
        if (response.isSuccessful() && body != null && body.getToken() != null && body.getUser() != null) {
            TokenStore.saveAccessToken(activity, body.getToken());
            TokenStore.saveUserId(activity, body.getUser().getId());
            TokenStore.saveUserPhone(activity, body.getUser().getPhone());
            WebSocketManager.getInstance(activity).reset();
            // The running service listens on the old socket as the old user; HomeActivity starts it again.
            activity.stopService(new Intent(activity, LocationService.class));

            Intent intent = new Intent(activity, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();
            return;
        }
        ErrorResponse error = ErrorUtils.parseError(response);
        String message = error != null ? error.getFirstMessage() : null;
        if (message == null) message = activity.getString(R.string.error_invalid_login_or_password);
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onFailure(@NonNull Call<AuthResponse> call, @NonNull Throwable t) {
        Toast.makeText(activity, R.string.common_error_network, Toast.LENGTH_SHORT).show();
    }
}
