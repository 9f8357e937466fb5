/*
 * One RecyclerView shows either users or private messages, depending on the selected tab. load
 * clears the rows, shows the spinner and fetches the current tab's data, and each answer turns its
 * items into title and subtitle rows. Every call goes through Answer, which stops the spinner and
 * toasts errors, so the ok methods run only on success. Tapping a user row offers block or delete;
 * delete asks for a second confirmation, and a successful action reloads the list.
 */
package com.dordavo.dordavo78.ui.admin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dordavo.dordavo78.R;
import com.dordavo.dordavo78.network.ApiClient;
import com.dordavo.dordavo78.network.ErrorUtils;
import com.dordavo.dordavo78.network.model.ErrorResponse;
import com.dordavo.dordavo78.network.model.PrivateChatMessageDto;
import com.dordavo.dordavo78.network.model.PrivateMessagesResponse;
import com.dordavo.dordavo78.network.model.UserProfileResponse;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The admin panel: every user (block, delete) and every private message.
 */
public class AdminActivity extends AppCompatActivity {

    /**
     * Created with the activity and shared by both tabs. show swaps its rows and its click handler
     * together.
     */
    private final RowsAdapter adapter = new RowsAdapter();
    private TabLayout tabs;
    private SwipeRefreshLayout refresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin);

        findViewById(R.id.admin_back).setOnClickListener(v -> finish());
        RecyclerView recycler = findViewById(R.id.admin_recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);
        refresh = findViewById(R.id.admin_refresh);
        // A pull re-runs load for whichever tab is selected.
        refresh.setOnRefreshListener(this::load);

        tabs = findViewById(R.id.admin_tabs);
        tabs.addTab(tabs.newTab().setText("Пользователи"));
        tabs.addTab(tabs.newTab().setText("Личные сообщения"));
        // The first addTab already selected tab 0 before this listener was attached, so no
        // callback fired, which is why onCreate calls load itself below.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override public void onTabSelected(TabLayout.Tab tab) { load(); }
            @Override public void onTabUnselected(TabLayout.Tab tab) {}
            @Override public void onTabReselected(TabLayout.Tab tab) {}
        });
        load();
    }

    private void load() {
        refresh.setRefreshing(true);
        // Empties the list and drops the click handler immediately, so rows of the previous tab
        // can't be tapped while the new data loads.
        adapter.show(new ArrayList<>(), null);
        // Position 0 is the users tab because it was added first; any other position means
        // messages.
        if (tabs.getSelectedTabPosition() == 0) loadUsers();
        else loadMessages();
    }

    private void loadUsers() {
        ApiClient.user().getAllUsers().enqueue(new Answer<List<UserProfileResponse>>() {
            @Override
            void ok(List<UserProfileResponse> users) {
                List<String[]> rows = new ArrayList<>();
                for (UserProfileResponse u : users) {
                    // The title is "#", the id and the name. The subtitle is the email, followed
                    // by " · " and the phone only when a phone is present.
                    rows.add(new String[]{"#" + u.getId() + " " + u.getName(), u.getEmail() + (u.getPhone() != null ? " · " + u.getPhone() : "")});
                }
                // A row position indexes straight back into users, so the rows must be built in
                // the same order as that list.
                adapter.show(rows, position -> userActions(users.get(position)));
            }
        });
    }

    private void loadMessages() {
        ApiClient.chat().getAllPrivateMessages(100, 0).enqueue(new Answer<PrivateMessagesResponse>() {
            @Override
            void ok(PrivateMessagesResponse body) {
                List<String[]> rows = new ArrayList<>();
                // A missing message list leaves the tab empty instead of failing.
                if (body.getMessages() != null) {
                    for (PrivateChatMessageDto m : body.getMessages()) {
                        rows.add(new String[]{m.getFromUserName() + " → " + m.getToUserName(), m.getText()});
                    }
                }
                // Passing null for the handler makes message rows read-only.
                adapter.show(rows, null);
            }
        });
    }

    private void userActions(UserProfileResponse user) {
        new AlertDialog.Builder(this)
                .setTitle(user.getName())
                .setItems(new String[]{"Заблокировать", "Удалить"}, (d, which) -> {
                    if (which == 0) {
                        ApiClient.user().blockUser(user.getId()).enqueue(done("Пользователь заблокирован"));
                    } else {
                        new AlertDialog.Builder(this)
                                .setTitle("Удаление пользователя")
                                .setMessage("Удалить " + user.getName() + " безвозвратно?")
                                .setPositiveButton(R.string.common_delete, (d2, w) ->
                                        ApiClient.user().deleteUser(user.getId()).enqueue(done("Пользователь удалён")))
                                .setNegativeButton(R.string.common_cancel, null)
                                .show();
                    }
                })
                .show();
    }

    /**
     * Shared by block and delete. On success it toasts the given text and reloads, which refetches
     * the currently selected tab.
     */
    private Callback<Void> done(String message) {
        return new Answer<Void>() {
            @Override
            void ok(Void body) {
                Toast.makeText(AdminActivity.this, message, Toast.LENGTH_SHORT).show();
                load();
            }
        };
    }

    /** A server refusal is shown with the server's own message. */
    private abstract class Answer<T> implements Callback<T> {
        /**
         * Called only for a 2xx status, with response.body(), which can still be null.
         */
        abstract void ok(T body);

        @Override
        public void onResponse(@NonNull Call<T> call, @NonNull Response<T> response) {
            // Stops the spinner first, whatever the outcome.
            refresh.setRefreshing(false);
            if (response.isSuccessful()) {
                ok(response.body());
                return;
            }
            ErrorResponse error = ErrorUtils.parseError(response);
            // When the error body can't be parsed or has no message, the generic server error
            // string is shown.
            String message = error != null ? error.getFirstMessage() : null;
            Toast.makeText(AdminActivity.this, message != null ? message : getString(R.string.common_error_server), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onFailure(@NonNull Call<T> call, @NonNull Throwable t) {
            refresh.setRefreshing(false);
            Toast.makeText(AdminActivity.this, R.string.common_error_network, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Receives the adapter position, which is looked up at the moment of the click.
     */
    interface OnRowClick {
        void onRowClick(int position);
    }

    /** Rows of item_admin_user: a title and a subtitle. */
    private static class RowsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * show stores the caller's list as it is, so the adapter reads whatever that list holds.
         */
        private List<String[]> rows = new ArrayList<>();
        private OnRowClick click;

        void show(List<String[]> rows, OnRowClick click) {
            this.rows = rows;
            this.click = click;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_admin_user, parent, false)) { };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView.findViewById(R.id.admin_item_title)).setText(rows.get(position)[0]);
            ((TextView) holder.itemView.findViewById(R.id.admin_item_subtitle)).setText(rows.get(position)[1]);
            // Setting null when there is no handler also clears a listener left on a recycled
            // view. getAdapterPosition is read at click time, so it follows later changes to the
            // list.
            holder.itemView.setOnClickListener(click == null ? null : v -> click.onRowClick(holder.getAdapterPosition()));
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }
}
