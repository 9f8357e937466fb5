/*
 * Loads the current user's referrals from ApiClient.user().getReferrals and shows them in a
 * RecyclerView, with an empty-state text and pull-to-refresh. onCreate wires the views and starts
 * the first load, and the swipe gesture calls the same loadReferrals. Each callback stops the
 * spinner; only a successful reply changes the list.
 */
package com.dordavo.dordavo78.ui.profile;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dordavo.dordavo78.R;
import com.dordavo.dordavo78.network.ApiClient;
import com.dordavo.dordavo78.network.model.UserProfileResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Activity listing the referrals of the current user.
 */
public class ReferralsActivity extends AppCompatActivity {

    private ReferralsAdapter adapter;
    private TextView tvEmpty;
    private SwipeRefreshLayout swipeRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referrals);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        RecyclerView rvReferrals = findViewById(R.id.rv_referrals);
        rvReferrals.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ReferralsAdapter();
        rvReferrals.setAdapter(adapter);

        tvEmpty = findViewById(R.id.tv_empty);
        swipeRefresh = findViewById(R.id.swipe_refresh);
        // The swipe gesture and the first load share loadReferrals, so both show the spinner and
        // handle errors the same way.
        swipeRefresh.setOnRefreshListener(this::loadReferrals);

        loadReferrals();
    }

    private void loadReferrals() {
        // Set explicitly because the first load from onCreate does not come from a swipe, which
        // would show the spinner on its own.
        swipeRefresh.setRefreshing(true);
        ApiClient.user().getReferrals().enqueue(new Callback<List<UserProfileResponse>>() {
            @Override
            public void onResponse(Call<List<UserProfileResponse>> call,
                                   Response<List<UserProfileResponse>> response) {
                // Stopped before the body is checked so the spinner ends on success and on server
                // errors alike.
                swipeRefresh.setRefreshing(false);
                // A 2xx reply with a null body is treated like a server error.
                if (response.isSuccessful() && response.body() != null) {
                    List<UserProfileResponse> referrals = response.body();
                    adapter.setItems(referrals);
                    // The empty text is updated only on success; after an error the previous list
                    // and empty state stay on screen.
                    tvEmpty.setVisibility(referrals.isEmpty() ? View.VISIBLE : View.GONE);
                } else {
                    Toast.makeText(ReferralsActivity.this, R.string.common_error_server, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<List<UserProfileResponse>> call, Throwable t) {
                swipeRefresh.setRefreshing(false);
                // Network failures leave the list unchanged and only show a toast.
                Toast.makeText(ReferralsActivity.this, R.string.common_error_network, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
