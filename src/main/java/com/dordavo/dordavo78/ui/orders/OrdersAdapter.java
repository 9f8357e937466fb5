/*
 * Shows orders as cards and decides, for each card, which actions the signed-in user gets.
 * setItems replaces the whole backing list, and markAsRated adds an id to an in-memory set; both
 * redraw every row. For each row, bind compares the user id from TokenStore with the order's
 * author and assignee and combines that with the status string. From this it sets the price and
 * bid text, colours, the take and finish buttons and the author label. Taps, long taps and take
 * and finish clicks go to the listener with the bound order; only the call button acts by itself,
 * by opening the dialer.
 */
package com.dordavo.dordavo78.ui.orders;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dordavo.dordavo78.R;
import com.dordavo.dordavo78.data.TokenStore;
import com.dordavo.dordavo78.network.model.OrderDto;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class OrdersAdapter extends RecyclerView.Adapter<OrdersAdapter.OrderViewHolder> {

    /**
     * Callbacks supplied by the host; the finish/rate/delete button also reports through
     * onOrderClick, so the receiver must tell those cases apart by the order's state.
     */
    public interface OnOrderClickListener {
        void onOrderClick(OrderDto order);
        void onTakeClick(OrderDto order);
        void onOrderLongClick(OrderDto order, View v);
    }

    private final List<OrderDto> items = new ArrayList<>();
    /**
     * Ids passed to markAsRated; kept only in this adapter instance, so a newly created adapter
     * starts with none.
     */
    private final Set<Long> ratedOrders = new HashSet<>();
    private final OnOrderClickListener listener;

    public OrdersAdapter(OnOrderClickListener listener) {
        this.listener = listener;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setItems(List<OrderDto> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    /**
     * Affects only completed orders that the user authored: their finish button switches from rate
     * to delete. Every row is redrawn because the row position of the id is not looked up.
     */
    public void markAsRated(long orderId) {
        ratedOrders.add(orderId);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public OrderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_order, parent, false);
        return new OrderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull OrderViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Row views are recycled, so bind sets every text, visibility, colour and listener on each
     * call rather than relying on layout defaults or a previous bind.
     */
    class OrderViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final TextView description;
        private final TextView cost;
        private final TextView bid;
        private final TextView carBrand;
        private final TextView time;
        private final TextView orderIdSmall;
        private final TextView author;
        private final Chip statusChip;
        private final MaterialButton btnTakeInline;
        private final MaterialButton btnCall;
        private final MaterialButton btnFinish;
        private final View actionDivider;
        private final View panelActions;
        private final MaterialCardView cardContent;

        public OrderViewHolder(@NonNull View itemView) {
            super(itemView);
            cardContent = itemView.findViewById(R.id.card_order_content);
            title = itemView.findViewById(R.id.order_title);
            description = itemView.findViewById(R.id.order_description);
            time = itemView.findViewById(R.id.order_time);
            orderIdSmall = itemView.findViewById(R.id.order_id_small);
            statusChip = itemView.findViewById(R.id.order_status_chip);
            btnTakeInline = itemView.findViewById(R.id.btn_take_order_inline);
            btnCall = itemView.findViewById(R.id.btn_call_author);
            btnFinish = itemView.findViewById(R.id.btn_finish_order);
            cost = itemView.findViewById(R.id.order_cost);
            bid = itemView.findViewById(R.id.order_bid);
            carBrand = itemView.findViewById(R.id.order_car_brand);
            author = itemView.findViewById(R.id.order_author);
            actionDivider = itemView.findViewById(R.id.action_divider);
            panelActions = itemView.findViewById(R.id.panel_actions_in_progress);

            itemView.setOnClickListener(v -> {
                // NO_POSITION is returned while a row is being removed or the adapter is
                // mid-update; the guard keeps items from being indexed with -1.
                int pos = getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    listener.onOrderClick(items.get(pos));
                }
            });

            itemView.setOnLongClickListener(v -> {
                int pos = getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    listener.onOrderLongClick(items.get(pos), v);
                    // Returning true consumes the long press, so a normal click is not also
                    // delivered.
                    return true;
                }
                return false;
            });
        }

        @SuppressLint("SetTextI18n")
        public void bind(OrderDto order) {
            // The card's headline is the address, not the order title; a null or empty address
            // shows a placeholder.
            String displayAddress = (order.getAddress() != null && !order.getAddress().isEmpty()) 
                    ? order.getAddress() : "Адрес не указан";
            title.setText(displayAddress);
            
            if (orderIdSmall != null) {
                orderIdSmall.setText("#" + order.getId());
            }
            
            description.setText(order.getDescription());
            time.setText(formatMskDate(order.getCreatedAt()));

            // --- ЛОГИКА ЦЕНЫ ---
            Integer isFrom = order.getIsFrom();
            Double minPrice = order.getCost();
            Double maxPrice = order.getCostMax();
            // A null price type counts as 0.
            int priceType = order.getPriceType() != null ? order.getPriceType() : 0;
 
            // priceType 3, a missing cost or a cost of 0 or less all show the master-price label.
            // Otherwise a cost of 1500 renders "1500 ₽", and isFrom == 1 or priceType 1 adds the
            // "от " prefix. priceType 2 with max 3000 > min 1500 replaces the whole string with
            // "от 1500 до 3000 ₽"; priceType 2 with no max, or a max not above the min, keeps the
            // single price. %.0f rounds, so 999.6 shows as "1000".
            if (priceType == 3 || minPrice == null || minPrice <= 0) {
                cost.setText("Цена мастера");
            } else {
                String priceStr = String.format(Locale.getDefault(), "%.0f ₽", minPrice);
                if ((isFrom != null && isFrom == 1) || priceType == 1) {
                    priceStr = "от " + priceStr;
                }
                if (priceType == 2 && maxPrice != null && maxPrice > minPrice) {
                    priceStr = "от " + String.format(Locale.getDefault(), "%.0f", minPrice) + " до " + String.format(Locale.getDefault(), "%.0f ₽", maxPrice);
                }
                cost.setText(priceStr);
            }

            // --- ЛОГИКА СТАВКИ ---
            Double currentBid = order.getBid();
            // bidType 1 shows the bid as a percentage (12.0 gives "12%"); any other type,
            // including null, shows it in roubles. A missing or non-positive bid shows a dash.
            int bidType = order.getBidType() != null ? order.getBidType() : 0;
            if (currentBid != null && currentBid > 0) {
                if (bidType == 1) {
                    bid.setText(String.format(Locale.getDefault(), "%.0f%%", currentBid));
                } else {
                    bid.setText(String.format(Locale.getDefault(), "%.0f ₽", currentBid));
                }
            } else {
                bid.setText("—");
            }

            // Falls back from the car brand to the order title, and then to a placeholder.
            String car = order.getCarBrand();
            if (car == null || car.isEmpty()) {
                car = order.getTitle();
            }
            carBrand.setText(car != null ? car : "Марка не указана");

            // Roles can overlap, so one user can be author and admin at once; user id 1 counts as
            // admin. The Long ids from the order are unboxed, so the comparisons are numeric.
            long currentUserId = TokenStore.getUserId(itemView.getContext());
            boolean isAdmin = (currentUserId == 1L);
            boolean isAuthor = order.getAuthorId() != null && order.getAuthorId() == currentUserId;
            boolean isMaster = order.getAssignedTo() != null && order.getAssignedTo() == currentUserId;

            String status = order.getStatus();
            // Exact, case-sensitive matches; any other status, including null, makes all four
            // flags false.
            boolean isNew = "NEW".equals(status);
            boolean isInProgress = "ASSIGNED".equals(status);
            boolean isCompleted = "COMPLETED".equals(status);
            boolean isArchived = "ARCHIVED".equals(status);

            // The take button appears only on NEW orders the user didn't author; its listener is
            // set on each bind because the holder may last have shown another order.
            if (isNew && !isAuthor) {
                btnTakeInline.setVisibility(View.VISIBLE);
                btnTakeInline.setOnClickListener(v -> listener.onTakeClick(order));
            } else {
                btnTakeInline.setVisibility(View.GONE);
            }

            // --- ЦВЕТА И ВИЗУАЛ ---
            if (isInProgress) {
                cardContent.setCardBackgroundColor(android.graphics.Color.parseColor("#4DF15816"));
                itemView.setAlpha(1.0f);
            } else if (isArchived) {
                cardContent.setCardBackgroundColor(0xFFCCCCCC); 
                itemView.setAlpha(0.6f);
            } else {
                cardContent.setCardBackgroundColor(itemView.getContext().getResources().getColor(R.color.brand_surface));
                itemView.setAlpha(1.0f);
            }

            // Skipped when either view isn't found. Archived orders always hide the panel.
            // Otherwise it shows for the author, the admin or the assignee, or for a NEW order
            // when the stored user id is -1.
            if (panelActions != null && actionDivider != null) {
                if (isArchived) {
                    panelActions.setVisibility(View.GONE);
                    actionDivider.setVisibility(View.GONE);
                } else {
                    if (isAuthor || isAdmin || isMaster || (currentUserId == -1 && isNew)) {
                        panelActions.setVisibility(View.VISIBLE);
                        actionDivider.setVisibility(View.VISIBLE);
                    } else {
                        panelActions.setVisibility(View.GONE);
                        actionDivider.setVisibility(View.GONE);
                    }
                }
            }

            // Branch order matters. A completed order's author always takes the first branch,
            // which shows rate or delete depending on ratedOrders, so the second branch in
            // practice serves an admin who isn't the author. An ASSIGNED order gets the finish
            // label with tint and icon cleared, removing what a recycled completed row left.
            if (isCompleted && isAuthor) {
                if (ratedOrders.contains(order.getId())) {
                    btnFinish.setText("Удалить");
                    btnFinish.setBackgroundTintList(android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#F44336")));
                    btnFinish.setIcon(androidx.appcompat.content.res.AppCompatResources.getDrawable(itemView.getContext(), android.R.drawable.ic_menu_delete));
                } else {
                    btnFinish.setText("Оценить");
                    btnFinish.setBackgroundTintList(android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#4CAF50")));
                    btnFinish.setIcon(androidx.appcompat.content.res.AppCompatResources.getDrawable(itemView.getContext(), android.R.drawable.btn_star_big_on));
                }
                btnFinish.setVisibility(View.VISIBLE);
            } else if ((isAuthor || isAdmin) && isCompleted) {
                btnFinish.setText("Удалить");
                btnFinish.setBackgroundTintList(android.content.res.ColorStateList.valueOf(android.graphics.Color.parseColor("#F44336")));
                btnFinish.setIcon(androidx.appcompat.content.res.AppCompatResources.getDrawable(itemView.getContext(), android.R.drawable.ic_menu_delete));
                btnFinish.setVisibility(View.VISIBLE);
            } else if (isInProgress && (isMaster || isAuthor || isAdmin)) {
                btnFinish.setText("Завершить");
                btnFinish.setBackgroundTintList(null);
                btnFinish.setIcon(null);
                btnFinish.setVisibility(View.VISIBLE);
            } else {
                btnFinish.setVisibility(View.GONE);
            }

            // The phone is read from the bound order at click time; with no number a toast is
            // shown instead of the dialer.
            btnCall.setOnClickListener(v -> {
                String phone = order.getPhone();
                if (phone != null && !phone.isEmpty()) {
                    android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_DIAL);
                    intent.setData(android.net.Uri.parse("tel:" + phone));
                    itemView.getContext().startActivity(intent);
                } else {
                    android.widget.Toast.makeText(itemView.getContext(), "Телефон не указан", android.widget.Toast.LENGTH_SHORT).show();
                }
            });

            btnFinish.setOnClickListener(v -> listener.onOrderClick(order));

            // Same precedence as the buttons: the author label beats admin, and admin beats
            // assignee. Everyone else sees the author's name, or "ID " followed by the author id
            // when the name is null.
            if (isAuthor) {
                author.setText("Я АВТОР");
                author.setTextColor(0xFFFF0000);
                author.setAlpha(1.0f);
            } else if (isAdmin) {
                author.setText("АДМИНИСТРАТОР");
                author.setTextColor(0xFF0000FF);
            } else if (isMaster) {
                author.setText("Я МАСТЕР (Принял)");
                author.setTextColor(android.graphics.Color.parseColor("#4CAF50"));
            } else {
                author.setTextColor(itemView.getContext().getResources().getColor(R.color.brand_text_secondary));
                String authName = order.getAuthorName() != null ? order.getAuthorName() : "ID " + order.getAuthorId();
                author.setText("Добавил: " + authName);
            }

            statusChip.setText(translateStatus(status));
            statusChip.setChipBackgroundColor(android.content.res.ColorStateList.valueOf(getStatusColor(status)));
        }

        /**
         * Null or empty input gives an empty string.
         */
        private String formatMskDate(String rawDate) {
            if (rawDate == null || rawDate.isEmpty()) return "";
            try {
                // Accepts "yyyy-MM-ddTHH:mm:ss" with an optional fraction and Z, read as UTC. The
                // fraction is cut at the last dot. The instant is shifted by a fixed 3 hours
                // (21:30 UTC becomes 00:30 UTC the next day), then formatted as "HH:mm dd-MM-yyyy"
                // in UTC, so the result is Moscow time whatever the device's time zone.
                String dateToParse = rawDate.replace("T", " ").replace("Z", "");
                if (dateToParse.contains(".")) dateToParse = dateToParse.substring(0, dateToParse.lastIndexOf("."));
                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = inputFormat.parse(dateToParse);
                if (date == null) return rawDate;
                java.util.Calendar cal = java.util.Calendar.getInstance();
                cal.setTime(date);
                cal.add(java.util.Calendar.HOUR_OF_DAY, 3);
                SimpleDateFormat outputFormat = new SimpleDateFormat("HH:mm dd-MM-yyyy", Locale.getDefault());
                outputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                return outputFormat.format(cal.getTime());
            } catch (Exception e) {
                // Fallback after a parse failure: text of at least 16 characters is sliced at
                // fixed positions into "HH:mm dd-MM-yyyy" order without the 3-hour shift. Shorter
                // text, or a slice that throws, is returned unchanged.
                if (rawDate.length() >= 16) {
                    try {
                        return rawDate.substring(11, 16) + " " + rawDate.substring(8, 10) + "-" + rawDate.substring(5, 7) + "-" + rawDate.substring(0, 4);
                    } catch (Exception ignored) {}
                }
                return rawDate;
            }
        }

        /**
         * Unknown statuses are shown as they are; null gives an empty chip label.
         */
        private String translateStatus(String status) {
            if (status == null) return "";
            switch (status) {
                case "NEW": return "Новый";
                case "ASSIGNED": return "В процессе";
                case "COMPLETED": return "Завершён";
                case "ARCHIVED": return "В архиве";
                default: return status;
            }
        }

        /**
         * ARCHIVED has no case here, so it gets the same gray as null and unknown statuses.
         */
        private int getStatusColor(String status) {
            if (status == null) return android.graphics.Color.GRAY;
            switch (status) {
                case "NEW": return android.graphics.Color.parseColor("#F15816");
                case "ASSIGNED": return android.graphics.Color.parseColor("#2196F3");
                case "COMPLETED": return android.graphics.Color.parseColor("#4CAF50");
                default: return android.graphics.Color.GRAY;
            }
        }
    }
}
