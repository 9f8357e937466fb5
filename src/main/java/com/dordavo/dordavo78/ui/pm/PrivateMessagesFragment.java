/*
 * Shows the dialogs returned by getDialogList in a list the user can filter. onViewCreated wires
 * up the adapter, pull-to-refresh and the search box, and onResume fetches the list. Each
 * successful response replaces the adapter's items, re-applies the typed query and sets the empty
 * view from the resulting count. A failed call only stops the spinner.
 */
package com.dordavo.dordavo78.ui.pm;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dordavo.dordavo78.R;
import com.dordavo.dordavo78.network.ApiClient;
import com.dordavo.dordavo78.network.model.DialogListResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The list of private dialogs. A row opens PrivateChatActivity with that partner.
 */
public class PrivateMessagesFragment extends Fragment {

    private DialogsAdapter adapter;
    private SwipeRefreshLayout refresh;
    private View empty;
    private EditText search;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_private_messages, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refresh = view.findViewById(R.id.pm_refresh);
        empty = view.findViewById(R.id.pm_empty);
        search = view.findViewById(R.id.pm_search);
        RecyclerView recycler = view.findViewById(R.id.pm_recycler);

        // The partner's id and name travel as the extras user_id and user_name.
        adapter = new DialogsAdapter(item -> {
            Intent intent = new Intent(requireContext(), PrivateChatActivity.class);
            intent.putExtra("user_id", item.getUserId());
            intent.putExtra("user_name", item.getUserName());
            startActivity(intent);
        });
        recycler.setLayoutManager(new LinearLayoutManager(requireContext()));
        recycler.setAdapter(adapter);

        refresh.setOnRefreshListener(this::loadDialogs);
        // The adapter's filter runs on every keystroke with the box's full text.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapter.filter(s.toString());
            }
            @Override public void afterTextChanged(Editable s) {}
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading in onResume rather than onViewCreated also refreshes the list after returning
        // from a chat.
        loadDialogs();
    }

    private void loadDialogs() {
        refresh.setRefreshing(true);
        ApiClient.chat().getDialogList(100, 0).enqueue(new Callback<DialogListResponse>() {
            @Override
            public void onResponse(@NonNull Call<DialogListResponse> call, @NonNull Response<DialogListResponse> response) {
                // The answer can arrive after the fragment is detached; in that case no view is
                // touched.
                if (!isAdded()) return;
                refresh.setRefreshing(false);
                // A failed status or an empty body keeps the previous rows and empty state.
                if (response.isSuccessful() && response.body() != null) {
                    adapter.setItems(response.body().getDialogs());
                    // setItems clears the filter, so the typed query is applied again.
                    adapter.filter(search.getText().toString());
                    // Evaluated only after the query has been re-applied.
                    empty.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void onFailure(@NonNull Call<DialogListResponse> call, @NonNull Throwable t) {
                // A network failure only stops the spinner and leaves the list as it was.
                if (isAdded()) refresh.setRefreshing(false);
            }
        });
    }
}
