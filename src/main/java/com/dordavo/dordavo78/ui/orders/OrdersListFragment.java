/*
 * Hosts one list of orders inside a parent fragment: the parent pushes data through setItems,
 * setRefreshing and markAsRated, and this class forwards it to an OrdersAdapter in a RecyclerView.
 * These calls may arrive before the view exists, so the latest items and spinner state are cached
 * in fields and replayed in onViewCreated. Clicks on rows go to the parent when it implements
 * OrdersAdapter.OnOrderClickListener. A pull-to-refresh gesture asks the parent OrdersFragment to
 * reload.
 */
package com.dordavo.dordavo78.ui.orders;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dordavo.dordavo78.R;
import com.dordavo.dordavo78.network.model.OrderDto;

import java.util.List;

public class OrdersListFragment extends Fragment {

    private SwipeRefreshLayout refresh;
    private RecyclerView recycler;
    private View emptyView;
    private OrdersAdapter adapter;

    /**
     * Last list passed to setItems, kept even after it reaches the adapter so a recreated view,
     * which builds a new adapter, can show it again.
     */
    private List<OrderDto> pendingItems;
    /**
     * Last state passed to setRefreshing, replayed in onViewCreated for the same reason as
     * pendingItems.
     */
    private boolean isRefreshingPending = false;

    public static OrdersListFragment newInstance() {
        return new OrdersListFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_orders_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refresh = view.findViewById(R.id.orders_refresh);
        recycler = view.findViewById(R.id.orders_recycler);
        emptyView = view.findViewById(R.id.orders_empty);

        // With no listening parent, the adapter gets a listener that ignores every click, so rows
        // still render but do nothing.
        if (getParentFragment() instanceof OrdersAdapter.OnOrderClickListener) {
            adapter = new OrdersAdapter(((OrdersAdapter.OnOrderClickListener) getParentFragment()));
        } else {
            adapter = new OrdersAdapter(new OrdersAdapter.OnOrderClickListener() {
                @Override public void onTakeClick(OrderDto order) {}
                @Override public void onOrderClick(OrderDto order) {}
                @Override public void onOrderLongClick(OrderDto order, View anchor) {}
            });
        }

        recycler.setLayoutManager(new LinearLayoutManager(requireContext()));
        recycler.setAdapter(adapter);

        // Replays data and spinner state that were set while no view existed; this must run after
        // the adapter is attached.
        if (pendingItems != null) {
            setItems(pendingItems);
        }
        if (isRefreshingPending) {
            setRefreshing(true);
        }

        // SwipeRefresh просто показывает спин и зовёт родителя (OrdersFragment) перезагрузить данные
        refresh.setOnRefreshListener(() -> {
            // The spinner is not stopped here; it stays until setRefreshing(false) is called.
            if (getParentFragment() instanceof OrdersFragment) {
                ((OrdersFragment) getParentFragment()).loadOrders();
            } else {
                // если вдруг нет хоста — просто погасим спиннер
                refresh.setRefreshing(false);
            }
        });
    }

    /**
     * Always caches the list; the adapter and empty view are only updated once the view exists.
     * items must be non-null because isEmpty is called on it.
     */
    public void setItems(List<OrderDto> items) {
        pendingItems = items;
        if (adapter != null) {
            adapter.setItems(items);
            emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Ignored if the view has not been created yet; unlike setItems, nothing is cached for later.
     */
    public void markAsRated(long orderId) {
        if (adapter != null) {
            adapter.markAsRated(orderId);
        }
    }

    public void setRefreshing(boolean on) {
        isRefreshingPending = on;
        if (refresh != null) refresh.setRefreshing(on);
    }
}
