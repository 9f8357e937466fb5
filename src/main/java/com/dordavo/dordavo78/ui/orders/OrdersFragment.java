/*
 * Shows the user's orders in two swipeable tabs, active and history, and handles the actions taken
 * on them. loadOrders marks both list pages as refreshing and fetches one list from the orders
 * API. distributeOrders then splits it by status and by whether the stored user id is the order's
 * author, its assigned master or 1, the admin id. Clicks and long clicks from OrdersAdapter open
 * dialogs or activities that call the accept, complete, delete or force-status endpoints. Each
 * successful change, an OK result from the add or finish screen, and a socket "new-order" event
 * while resumed all end in another loadOrders. A separate dialog totals the prices of the services
 * the user checks.
 */
package com.dordavo.dordavo78.ui.orders;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.dordavo.dordavo78.R;
import com.dordavo.dordavo78.data.TokenStore;
import com.dordavo.dordavo78.network.ApiClient;
import com.dordavo.dordavo78.network.OrdersApi;
import com.dordavo.dordavo78.network.WebSocketManager;
import com.dordavo.dordavo78.network.model.ChatMessageDto;
import com.dordavo.dordavo78.network.model.OrderDto;
import com.dordavo.dordavo78.network.model.OrdersListResponse;
import com.dordavo.dordavo78.network.model.PostChatMessageRequest;
import com.dordavo.dordavo78.network.model.PostPrivateMessageRequest;
import com.dordavo.dordavo78.network.model.PrivateChatMessageDto;
import com.dordavo.dordavo78.network.model.ServiceItem;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Hosts two OrdersListFragment tabs, active and history, filled from one shared request. It
 * reloads on socket "new-order" events while resumed, and after add or finish screens return
 * successfully.
 */
public class OrdersFragment extends Fragment implements OrdersAdapter.OnOrderClickListener {

    /**
     * Kept as fields so loadOrders and distributeOrders push data into the same instances the
     * pager shows; they are reassigned in each onViewCreated.
     */
    private OrdersListFragment activeFragment;
    private OrdersListFragment historyFragment;

    private TabLayout tabs;
    private ViewPager2 viewPager;
    /**
     * Stored user id, reread in loadOrders; until the first load it is -1, which matches no author
     * or master.
     */
    private long myUserId = -1;

    /**
     * Socket callbacks may arrive off the main thread, so the reload is posted to the UI thread;
     * the event is dropped when the fragment has no activity.
     */
    private final Emitter.Listener onNewOrder = args -> {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(this::loadOrders);
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_orders, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        tabs = v.findViewById(R.id.orders_tabs);
        viewPager = v.findViewById(R.id.orders_viewpager);

        // After a configuration change or process restore the pager shows the pages it restored
        // (tagged "f" plus the position), so those are the ones to fill.
        Fragment restoredActive = getChildFragmentManager().findFragmentByTag("f0");
        Fragment restoredHistory = getChildFragmentManager().findFragmentByTag("f1");
        // The adapter below returns these instances instead of building new ones, so the restored
        // pages and the fields stay the same objects.
        activeFragment = restoredActive != null ? (OrdersListFragment) restoredActive : OrdersListFragment.newInstance();
        historyFragment = restoredHistory != null ? (OrdersListFragment) restoredHistory : OrdersListFragment.newInstance();

        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                return position == 0 ? activeFragment : historyFragment;
            }

            @Override
            public int getItemCount() {
                // Fixed count: position 0 is active orders and 1 is history, matching the titles
                // set by the tab mediator.
                return 2;
            }
        });

        new TabLayoutMediator(tabs, viewPager, (tab, position) -> {
            tab.setText(position == 0 ? "Активные заказы" : "История заказов");
        }).attach();

        v.findViewById(R.id.fab_add_order).setOnClickListener(vv -> {
            Intent i = new Intent(requireContext(), AddOrderActivity.class);
            // Request code 100 is checked in onActivityResult to reload after an order is added.
            startActivityForResult(i, 100);
        });

        v.findViewById(R.id.fab_calculator).setOnClickListener(vv -> {
            showServiceCalculator();
        });

        // Loads on every view creation, including after rotation, since the list data itself is
        // not saved.
        loadOrders();
    }

    /**
     * Shows the dialog at once with a spinner, then fills in one checkbox row per service when the
     * services request answers, so the rows appear while the dialog is already open.
     */
    private void showServiceCalculator() {
        View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_service_calculator, null);
        LinearLayout container = dialogView.findViewById(R.id.services_container);
        TextView totalText = dialogView.findViewById(R.id.total_price_text);

        ProgressBar loader = new ProgressBar(requireContext());
        container.addView(loader);

        // One-element array so the checkbox lambdas can change the running total, which a plain
        // effectively-final local would not allow.
        final double[] currentTotal = {0.0};

        ApiClient.services().getServices().enqueue(new Callback<List<ServiceItem>>() {
            @Override
            public void onResponse(Call<List<ServiceItem>> call, Response<List<ServiceItem>> response) {
                // The fragment may be detached by the time the response arrives, and
                // requireContext below would then throw.
                if (!isAdded()) return;
                container.removeView(loader);

                if (response.isSuccessful() && response.body() != null) {
                    for (ServiceItem item : response.body()) {
                        View itemView = LayoutInflater.from(requireContext()).inflate(R.layout.item_service_calculator, container, false);
                        CheckBox cb = itemView.findViewById(R.id.service_checkbox);
                        TextView name = itemView.findViewById(R.id.service_name);
                        TextView price = itemView.findViewById(R.id.service_price);
                        TextView votes = itemView.findViewById(R.id.votes_count);

                        name.setText(item.getName());
                        // Prices are shown with no decimals, e.g. 1499.6 is shown as 1500 ₽.
                        price.setText(String.format("%.0f ₽", item.getCurrentFairPrice()));
                        votes.setText("🔥 " + item.getTotalVotes());

                        // Adds the price when checked and subtracts it when unchecked, e.g.
                        // checking 500 and 300 and then unchecking 500 leaves 300; the total text
                        // changes only after the first toggle.
                        cb.setOnCheckedChangeListener((buttonView, isChecked) -> {
                            if (isChecked) currentTotal[0] += item.getCurrentFairPrice();
                            else currentTotal[0] -= item.getCurrentFairPrice();
                            totalText.setText(String.format("Итого: %.0f ₽", currentTotal[0]));
                        });
                        container.addView(itemView);
                    }
                } else {
                    showError("Не удалось загрузить услуги");
                }
            }

            @Override
            public void onFailure(Call<List<ServiceItem>> call, Throwable t) {
                if (!isAdded()) return;
                container.removeView(loader);
                showError("Ошибка сети");
            }
        });

        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("Калькулятор справедливых цен")
                .setView(dialogView)
                .setPositiveButton("Закрыть", null)
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause with the same listener object, so only a visible
        // fragment reloads on new orders and no stale listener stays attached.
        WebSocketManager.getInstance(requireContext()).on("new-order", onNewOrder);
    }

    @Override
    public void onPause() {
        super.onPause();
        WebSocketManager.getInstance(requireContext()).off("new-order", onNewOrder);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 100 comes from the add-order button and 200 from opening FinishOrderActivity; a
        // cancelled result leaves the lists as they are.
        if ((requestCode == 100 || requestCode == 200) && resultCode == android.app.Activity.RESULT_OK) {
            loadOrders();
        }
    }

    /**
     * Public so the host can trigger a refresh, but it needs an attached fragment because
     * requireContext throws otherwise. The user id is reread on each call, so role checks follow
     * whatever login is currently stored.
     */
    public void loadOrders() {
        if (activeFragment != null) activeFragment.setRefreshing(true);
        if (historyFragment != null) historyFragment.setRefreshing(true);
        myUserId = TokenStore.getUserId(requireContext());
        fetchOrdersFromApi();
    }

    private void fetchOrdersFromApi() {
        // One request feeds both tabs, so the pages only ever receive what this single call
        // returns.
        ApiClient.orders().getOrders(null, 100, 0).enqueue(new Callback<OrdersListResponse>() {
            @Override
            public void onResponse(Call<OrdersListResponse> call, Response<OrdersListResponse> response) {
                // Both pages stop refreshing before the result is checked, so the spinner also
                // stops on error responses.
                if (!isAdded()) return;
                if (activeFragment != null) activeFragment.setRefreshing(false);
                if (historyFragment != null) historyFragment.setRefreshing(false);

                if (response.isSuccessful() && response.body() != null) {
                    List<OrderDto> orders = response.body().getOrders();
                    // A successful body with a null order list leaves both tabs unchanged.
                    if (orders != null) distributeOrders(orders);
                } else {
                    showError("Ошибка " + response.code());
                }
            }
            @Override
            public void onFailure(Call<OrdersListResponse> call, Throwable t) {
                if (!isAdded()) return;
                if (activeFragment != null) activeFragment.setRefreshing(false);
                if (historyFragment != null) historyFragment.setRefreshing(false);
                showError("Сбой сети");
            }
        });
    }

    /**
     * Active tab gets NEW and ASSIGNED orders, with those assigned to the current user placed
     * first and each group kept in server order. History gets COMPLETED orders where the user is
     * author, master or admin, plus the ARCHIVED ones that pass the admin check. Orders with any
     * other status are dropped. Example: for user 7, order A (NEW, unassigned) and order B
     * (ASSIGNED to 7) give the active list [B, A].
     */
    private void distributeOrders(List<OrderDto> orders) {
        List<OrderDto> activeList = new ArrayList<>();
        List<OrderDto> historyList = new ArrayList<>();

        List<OrderDto> myMasterOrders = new ArrayList<>();
        List<OrderDto> otherActiveOrders = new ArrayList<>();

        for (OrderDto o : orders) {
            String status = o.getStatus();

            if ("NEW".equals(status) || "ASSIGNED".equals(status)) {
                // The null check comes first because comparing the wrapped id with a long unboxes
                // it, which would throw on null.
                if (o.getAssignedTo() != null && o.getAssignedTo() == myUserId) {
                    myMasterOrders.add(o);
                } else {
                    otherActiveOrders.add(o);
                }
            }
            else if ("COMPLETED".equals(status) || "ARCHIVED".equals(status)) {
                // Archived orders are shown only to the admin (user id 1)
                if ("ARCHIVED".equals(status) && myUserId != 1) continue;
                // The author, master and admin checks are independent; any one of them is enough
                // to keep the order in history.
                boolean amIAuthor = o.getAuthorId() != null && o.getAuthorId() == myUserId;
                boolean amIMaster = o.getAssignedTo() != null && o.getAssignedTo() == myUserId;
                boolean amIAdmin = myUserId == 1;

                if (amIAuthor || amIMaster || amIAdmin) {
                    historyList.add(o);
                }
            }
        }

        // The order of these two addAll calls is what puts the user's own assignments at the top.
        activeList.addAll(myMasterOrders);
        activeList.addAll(otherActiveOrders);

        if (activeFragment != null) activeFragment.setItems(activeList);
        if (historyFragment != null) historyFragment.setItems(historyList);
    }

    @Override
    public void onTakeClick(OrderDto order) {
        // After a successful accept, three things start independently and none is awaited: the
        // chat board message is tagged, the author gets a private message built from the order id
        // and the stored phone, and the lists reload.
        ApiClient.orders().acceptOrder(order.getId()).enqueue(new Callback<OrderDto>() {
            @Override
            public void onResponse(Call<OrderDto> call, Response<OrderDto> response) {
                if (!isAdded()) return;
                if (response.isSuccessful()) {
                    Toast.makeText(requireContext(), R.string.order_accepted_toast, Toast.LENGTH_SHORT).show();
                    markBotMessageAsTaken(order.getId());
                    sendSystemNotification(order.getAuthorId(),
                            getString(R.string.chat_system_pm_body, order.getId(), TokenStore.getUserPhone(getContext())));
                    loadOrders();
                } else {
                    showError(getString(R.string.common_error_network));
                }
            }
            @Override
            public void onFailure(Call<OrderDto> call, Throwable t) {
                if (isAdded()) showError(getString(R.string.common_error_network));
            }
        });
    }

    /**
     * Scans the chat history returned for arguments 50 and 0 for the first message that contains
     * this order's title text and lacks the taken keyword. It then appends the keyword after a
     * blank line and saves the edit under the same message id. Failures at either step are ignored
     * silently.
     */
    private void markBotMessageAsTaken(long orderId) {
        // Read before the request, as the user may have left the board when the answer arrives.
        String targetSnippet = getString(R.string.order_title_format, orderId);
        String takenKeyword = getString(R.string.order_taken_keyword);
        ApiClient.chat().getDialogueHistory(50, 0).enqueue(new Callback<List<ChatMessageDto>>() {
            @Override
            public void onResponse(Call<List<ChatMessageDto>> call, Response<List<ChatMessageDto>> response) {
                // No isAdded check is needed because both strings were read earlier and nothing
                // here touches the views.
                if (response.isSuccessful() && response.body() != null) {
                    // Mark the first message about this order that is not yet marked as taken
                    for (ChatMessageDto msg : response.body()) {
                        if (msg.getText() != null && msg.getText().contains(targetSnippet)
                                && !msg.getText().contains(takenKeyword)) {
                            String newText = msg.getText() + "\n\n" + takenKeyword;
                            ApiClient.chat().updateChatMessage(msg.getId(), new PostChatMessageRequest(newText))
                                    .enqueue(new Callback<ChatMessageDto>() {
                                        @Override public void onResponse(Call<ChatMessageDto> call, Response<ChatMessageDto> response) {}
                                        @Override public void onFailure(Call<ChatMessageDto> call, Throwable t) {}
                                    });
                            // Stopping at the first match means each call changes at most one
                            // message.
                            break;
                        }
                    }
                }
            }
            @Override
            public void onFailure(Call<List<ChatMessageDto>> call, Throwable t) {}
        });
    }

    /**
     * Picks the action from status and role. For COMPLETED, the author gets a review dialog and
     * the admin a delete prompt. For ASSIGNED, the master gets the finish screen and the author
     * the close dialog; for NEW, the author gets the close dialog. Any other combination does
     * nothing, and a user who is both master and author of an ASSIGNED order takes the master
     * branch.
     */
    @Override
    public void onOrderClick(OrderDto order) {
        String status = order.getStatus();
        long currentUserId = TokenStore.getUserId(requireContext());
        boolean isMaster = order.getAssignedTo() != null && order.getAssignedTo() == currentUserId;
        boolean isAuthor = order.getAuthorId() != null && order.getAuthorId() == currentUserId;
        boolean isAdmin = currentUserId == 1;

        if ("COMPLETED".equals(status)) {
            if (isAuthor) {
                showAuthorReviewDialog(order);
            } else if (isAdmin) {
                new MaterialAlertDialogBuilder(requireContext())
                        .setTitle("Удаление заказа")
                        .setMessage("Вы уверены, что хотите удалить этот заказ?")
                        .setPositiveButton("Удалить", (dialog, which) -> deleteOrder(order.getId()))
                        .setNegativeButton("Отмена", null)
                        .show();
            }
            // Returning here keeps completed orders out of the ASSIGNED and NEW handling below.
            return;
        }

        if ("ASSIGNED".equals(status)) {
            if (isMaster) {
                Intent intent = new Intent(requireContext(), FinishOrderActivity.class);
                intent.putExtra("order_id", order.getId());
                // Request code 200 triggers a reload in onActivityResult when finishing succeeds.
                startActivityForResult(intent, 200);
            } else if (isAuthor) {
                showAuthorCloseDialog(order);
            }
        } else if ("NEW".equals(status) && isAuthor) {
            showAuthorCloseDialog(order);
        }
    }

    /**
     * Reuses the close-dialog layout, whose root must be a LinearLayout because the comment field
     * is appended to it by cast. The review goes only as a private message to user 1; no order
     * endpoint is called, and both pages mark the order as rated locally.
     */
    private void showAuthorReviewDialog(OrderDto order) {
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_author_close, null);
        RatingBar ratingBar = view.findViewById(R.id.rating_master);

        EditText etComment = new EditText(requireContext());
        etComment.setHint("Ваш отзыв о работе мастера");
        ((LinearLayout) view).addView(etComment);

        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("Оцените работу мастера")
                .setView(view)
                .setPositiveButton("Отправить отзыв", (dialog, which) -> {
                    float rating = ratingBar.getRating();
                    String comment = etComment.getText().toString().trim();

                    StringBuilder sb = new StringBuilder();
                    sb.append("⭐️ НОВЫЙ ОТЗЫВ ОТ КЛИЕНТА\n");
                    sb.append("Заказ: #").append(order.getId()).append(" ").append(order.getTitle() != null ? order.getTitle() : "").append("\n");
                    sb.append("Мастер (ID): ").append(order.getAssignedTo()).append("\n");
                    // The rating is truncated, e.g. 3.5 stars is sent as 3/5.
                    sb.append("Оценка мастеру: ").append((int)rating).append("/5\n");
                    if (!comment.isEmpty()) sb.append("Текст отзыва: ").append(comment);

                    sendSystemNotification(1L, sb.toString());
                    Toast.makeText(requireContext(), "Отзыв отправлен администрации", Toast.LENGTH_SHORT).show();

                    if (activeFragment != null) activeFragment.markAsRated(order.getId());
                    if (historyFragment != null) historyFragment.markAsRated(order.getId());
                })
                .setNegativeButton("Позже", null)
                .show();
    }

    /**
     * Completes the order on the server after the author confirms. The chosen rating reaches only
     * the assigned master, inside the notification text, with one decimal such as 4.5.
     */
    private void showAuthorCloseDialog(OrderDto order) {
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_author_close, null);
        RatingBar ratingBar = view.findViewById(R.id.rating_master);

        new MaterialAlertDialogBuilder(requireContext())
                .setTitle("Закрытие заказа")
                .setView(view)
                .setPositiveButton("Подтвердить и закрыть", (dialog, which) -> {
                    float rating = ratingBar.getRating();
                    ApiClient.orders().completeOrder(order.getId()).enqueue(new Callback<OrderDto>() {
                        @Override
                        public void onResponse(Call<OrderDto> call, Response<OrderDto> response) {
                            if (response.isSuccessful()) {
                                if (order.getAssignedTo() != null) {
                                    // Sent before the isAdded check, so the master is notified
                                    // even if the user has already left the screen.
                                    sendSystemNotification(order.getAssignedTo(),
                                            String.format(Locale.getDefault(), "✅ [СИСТЕМА] Автор подтвердил выполнение и закрыл заказ!\n⭐️ Ваша оценка: %.1f", rating));
                                }
                                if (!isAdded()) return;
                                Toast.makeText(requireContext(), "Заказ успешно закрыт", Toast.LENGTH_SHORT).show();
                                loadOrders();
                            } else showError("Ошибка сервера: " + response.code());
                        }
                        @Override
                        public void onFailure(Call<OrderDto> call, Throwable t) {
                            showError("Ошибка сети");
                        }
                    });
                })
                .setNegativeButton("Отмена", null)
                .show();
    }

    /**
     * Sends a private message without waiting for the result; both callbacks are empty, so
     * delivery failures are never shown to the user.
     */
    private void sendSystemNotification(long targetUserId, String message) {
        ApiClient.chat().postPrivateMessage(new PostPrivateMessageRequest(targetUserId, message))
                .enqueue(new Callback<PrivateChatMessageDto>() {
                    @Override public void onResponse(Call<PrivateChatMessageDto> call, Response<PrivateChatMessageDto> response) {}
                    @Override public void onFailure(Call<PrivateChatMessageDto> call, Throwable t) {}
                });
    }

    /**
     * Only the author or the admin gets a menu; for anyone else nothing is shown. Item 1 deletes;
     * items 2 and 3, added for the admin only, set the status to COMPLETED or back to NEW.
     */
    @Override
    public void onOrderLongClick(OrderDto order, View anchor) {
        long currentUserId = TokenStore.getUserId(requireContext());
        boolean isAdmin = currentUserId == 1;
        boolean isAuthor = order.getAuthorId() != null && order.getAuthorId() == currentUserId;
        if (!isAdmin && !isAuthor) return;
        PopupMenu popup = new PopupMenu(requireContext(), anchor);
        popup.getMenu().add(0, 1, 0, getString(R.string.order_menu_delete));
        if (isAdmin) {
            popup.getMenu().add(0, 2, 0, getString(R.string.order_menu_force_close));
            popup.getMenu().add(0, 3, 0, getString(R.string.order_menu_reset));
        }
        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 1: deleteOrder(order.getId()); break;
                case 2: updateOrderStatus(order.getId(), "COMPLETED"); break;
                case 3: updateOrderStatus(order.getId(), "NEW"); break;
            }
            return true;
        });
        popup.show();
    }

    /**
     * The admin uses the general delete endpoint and everyone else the user-scoped one; either
     * success reloads the lists.
     */
    private void deleteOrder(long id) {
        long userId = TokenStore.getUserId(requireContext());
        Call<Void> call;
        OrdersApi api = ApiClient.orders();
        if (userId == 1) call = api.deleteOrder(id);
        else call = api.deleteUserOrder(id);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (!isAdded()) return;
                if (response.isSuccessful()) {
                    Toast.makeText(requireContext(), "Заказ удален", Toast.LENGTH_SHORT).show();
                    loadOrders();
                } else showError("Ошибка сервера: " + response.code());
            }
            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                showError("Ошибка сети");
            }
        });
    }

    /**
     * Sets the status through forceUpdateStatus rather than the accept or complete calls, so none
     * of the chat or private messages those flows send go out here.
     */
    private void updateOrderStatus(long id, String status) {
        ApiClient.orders().forceUpdateStatus(id, status).enqueue(new Callback<OrderDto>() {
            @Override
            public void onResponse(Call<OrderDto> call, Response<OrderDto> response) {
                if (!isAdded()) return;
                if (response.isSuccessful()) {
                    Toast.makeText(requireContext(), "Статус обновлен", Toast.LENGTH_SHORT).show();
                    loadOrders();
                } else showError("Ошибка сервера: " + response.code());
            }
            @Override public void onFailure(Call<OrderDto> call, Throwable t) {
                showError("Ошибка сети");
            }
        });
    }

    /**
     * The isAdded guard lets callbacks that arrive after detach, including the ones that call this
     * without their own check, skip the toast instead of throwing from requireContext.
     */
    private void showError(String msg) {
        if (isAdded()) Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
