/*
 * Shows the signed-in user's balance and the list of transactions. onCreate sets up the toolbar
 * and a RecyclerView with a TransactionsAdapter. It then starts two separate asynchronous requests
 * through ApiClient.user(): the profile request, whose balance fills the text view, and the
 * transactions request, whose list goes to the adapter. The answers may arrive in either order,
 * because each one touches only its own view.
 */
package com.dordavo.dordavo78.ui.profile;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordavo.dordavo78.R;
import com.dordavo.dordavo78.network.ApiClient;
import com.dordavo.dordavo78.network.model.TransactionDto;
import com.dordavo.dordavo78.network.model.UserProfileResponse;
import com.google.android.material.appbar.MaterialToolbar;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The balance and the history of what moved it.
 */
public class WalletActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar's navigation button simply closes this screen.
        toolbar.setNavigationOnClickListener(v -> finish());

        TextView balance = findViewById(R.id.tvBalance);
        RecyclerView history = findViewById(R.id.rvTransactions);
        TransactionsAdapter adapter = new TransactionsAdapter();
        history.setLayoutManager(new LinearLayoutManager(this));
        history.setAdapter(adapter);

        // Retrofit's enqueue runs the call off the main thread and delivers its callbacks on the
        // Android main thread, so they can set views directly.
        ApiClient.user().getMyProfile().enqueue(new Callback<UserProfileResponse>() {
            @Override
            public void onResponse(@NonNull Call<UserProfileResponse> call, @NonNull Response<UserProfileResponse> response) {
                // A non-2xx status or an empty body counts as a server error. A thrown failure,
                // such as no connection, goes to onFailure as a network error.
                if (response.isSuccessful() && response.body() != null) {
                    // %.2f rounds the balance to two decimals before the currency symbol, so
                    // 1234.5 becomes "1234.50" and then the symbol. With no Locale given, the
                    // device's default locale chooses the decimal separator.
                    balance.setText(String.format("%.2f %s", response.body().getBalance(), getString(R.string.common_currency_symbol)));
                } else {
                    Toast.makeText(WalletActivity.this, R.string.common_error_server, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<UserProfileResponse> call, @NonNull Throwable t) {
                Toast.makeText(WalletActivity.this, R.string.common_error_network, Toast.LENGTH_SHORT).show();
            }
        });

        ApiClient.user().getTransactions().enqueue(new Callback<List<TransactionDto>>() {
            @Override
            public void onResponse(@NonNull Call<List<TransactionDto>> call, @NonNull Response<List<TransactionDto>> response) {
                // The list is filled only from a successful answer that has a body. A failed
                // request leaves the history empty and shows no message, unlike the balance
                // request.
                if (response.isSuccessful() && response.body() != null) adapter.setItems(response.body());
            }

            @Override
            public void onFailure(@NonNull Call<List<TransactionDto>> call, @NonNull Throwable t) {
            }
        });
    }
}
