/*
 * Shows chat messages in a RecyclerView, with each row using one shared layout that holds both an
 * own-message half and an other-user half. The adapter keeps a full message list and a filtered
 * copy. setItems, filter and addMessage update these lists, and the row count, binding and
 * position lookups all read from the filtered copy. For each row, ChatViewHolder.bind reads the
 * message's metadata and text to decide whether it is a reply, an order, an image or a map
 * location, fills the matching views and routes clicks to the optional listeners. Map locations
 * open a full-screen osmdroid map with the sender's avatar as the marker, and images open in a
 * full-screen zoomable view.
 */
package com.dordavo.dordavo78.ui.chat;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dordavo.dordavo78.R;
import com.dordavo.dordavo78.network.model.ChatMessageDto;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ChatViewHolder> {

    /**
     * Receives the message and the tapped bubble view when a message bubble is clicked.
     */
    public interface OnMessageClickListener {
        void onMessageClick(ChatMessageDto msg, View view);
    }

    /**
     * Receives the order id that bind took from metadata or from the message text, together with
     * the message itself.
     */
    public interface OnOrderTakeListener {
        void onOrderTake(long orderId, ChatMessageDto msg);
    }

    /**
     * Called when the avatar next to a message is tapped, on whichever side the message is shown.
     */
    public interface OnAvatarClickListener {
        void onAvatarClick(ChatMessageDto msg);
    }

    /**
     * Receives the reply_to_id value read from the message metadata, so the caller can scroll to
     * the quoted message, for example by using getPositionById.
     */
    public interface OnReplyClickListener {
        void onReplyClick(long replyToId);
    }

    /**
     * Full, unfiltered message list. filter always rebuilds the visible list from this one.
     */
    private List<ChatMessageDto> items = new ArrayList<>();

    /**
     * The list actually displayed: getItemCount, onBindViewHolder and getPositionById all index
     * into it, so adapter positions refer to this list and not to items.
     */
    private List<ChatMessageDto> filteredItems = new ArrayList<>();

    private OnMessageClickListener messageClickListener;
    private OnOrderTakeListener takeListener;
    private OnAvatarClickListener avatarListener;
    private OnReplyClickListener replyListener;
    /**
     * When true, bind also looks for orders in plain message text and may show the take button.
     * When false, only ORDER_CARD metadata marks an order, and the button stays hidden.
     */
    private boolean isGeneralChat = true;

    /**
     * Leaves every listener null. Each use of a listener in bind is null-checked, so rows still
     * render, but taps on them do nothing.
     */
    public ChatAdapter() { }

    public ChatAdapter(OnMessageClickListener messageClickListener, OnOrderTakeListener takeListener, OnAvatarClickListener avatarListener, OnReplyClickListener replyListener) {
        this.messageClickListener = messageClickListener;
        this.takeListener = takeListener;
        this.avatarListener = avatarListener;
        this.replyListener = replyListener;
    }

    /**
     * The match is a case-insensitive substring test on the message text, using the default
     * locale's lowercase. Messages with null text never match a non-empty query. A null or empty
     * query restores the full list. Example: query "Tow" keeps a message with text "need a tow
     * truck".
     */
    public void filter(String query) {
        filteredItems.clear();
        if (query == null || query.isEmpty()) {
            filteredItems.addAll(items);
        } else {
            String lowerCaseQuery = query.toLowerCase();
            for (ChatMessageDto item : items) {
                if (item.getText() != null && item.getText().toLowerCase().contains(lowerCaseQuery)) {
                    filteredItems.add(item);
                }
            }
        }
        // A full refresh is used because any number of rows may have appeared or disappeared.
        notifyDataSetChanged();
    }

    /**
     * Rebinds every row, because this flag changes how orders are detected and whether the take
     * button shows.
     */
    public void setGeneralChat(boolean generalChat) {
        isGeneralChat = generalChat;
        notifyDataSetChanged();
    }

    public void setItems(List<ChatMessageDto> list) {
        // The given list becomes items as-is, while filteredItems gets a fresh copy, so a later
        // filter call can clear filteredItems without touching items. Any active query is dropped
        // until filter runs again.
        this.items = list;
        this.filteredItems = new ArrayList<>(list);
        notifyDataSetChanged();
    }

    /**
     * Appends to both lists without checking the current query, and reports the insert at the end
     * of the filtered list. A message already listed is skipped: the server also sends the
     * sender's own message back over the socket.
     */
    public void addMessage(ChatMessageDto msg) {
        // Duplicates are found by comparing ids with a linear scan over the full list, not the
        // filtered one.
        for (ChatMessageDto item : items) if (item.getId() == msg.getId()) return;
        items.add(msg);
        filteredItems.add(msg);
        notifyItemInserted(filteredItems.size() - 1);
    }

    /**
     * Returns the row index in the filtered list, or -1 when the id is absent or hidden by the
     * current filter.
     */
    public int getPositionById(long id) {
        for (int i = 0; i < filteredItems.size(); i++) {
            if (filteredItems.get(i).getId() == id) return i;
        }
        return -1;
    }

    @NonNull
    @Override
    public ChatViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every message uses the same layout, and bind hides the half it does not need, so there
        // is only one view type.
        return new ChatViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_message, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ChatViewHolder holder, int position) {
        holder.bind(filteredItems.get(position));
    }

    @Override
    public int getItemCount() {
        return filteredItems.size();
    }

    /**
     * Holds the views for both sides of one row. Because holders are recycled, bind has to set
     * every visibility, colour and listener that an earlier message may have changed.
     */
    class ChatViewHolder extends RecyclerView.ViewHolder {
        LinearLayout layoutMine, layoutOther;
        TextView textMine, nickMine, timeMine;
        TextView textOther, nickOther, timeOther;
        ImageView avatarMine, avatarOther;
        ImageView imageMine, imageOther;
        CardView bubbleMine, bubbleOther;

        CardView orderCardOther;
        TextView orderIdOther, orderDetailsOther;
        Button btnTakeOther;

        // Reply UI Views
        LinearLayout replyContainerMine, replyContainerOther;
        TextView replyNickMine, replyTextMine;
        TextView replyNickOther, replyTextOther;

        public ChatViewHolder(@NonNull View itemView) {
            super(itemView);
            layoutMine = itemView.findViewById(R.id.chat_layout_mine);
            layoutOther = itemView.findViewById(R.id.chat_layout_other);
            textMine = itemView.findViewById(R.id.chat_text_mine);
            nickMine = itemView.findViewById(R.id.chat_nickname_mine);
            timeMine = itemView.findViewById(R.id.chat_time_mine);
            textOther = itemView.findViewById(R.id.chat_text_other);
            nickOther = itemView.findViewById(R.id.chat_nickname_other);
            timeOther = itemView.findViewById(R.id.chat_time_other);
            avatarMine = itemView.findViewById(R.id.chat_avatar_right);
            avatarOther = itemView.findViewById(R.id.chat_avatar_left);
            imageMine = itemView.findViewById(R.id.chat_image_mine);
            imageOther = itemView.findViewById(R.id.chat_image_other);
            bubbleMine = itemView.findViewById(R.id.chat_bubble_mine);
            bubbleOther = itemView.findViewById(R.id.chat_bubble_other);
            orderCardOther = itemView.findViewById(R.id.chat_order_card_other);
            orderIdOther = itemView.findViewById(R.id.chat_order_id_other);
            orderDetailsOther = itemView.findViewById(R.id.chat_order_details_other);
            btnTakeOther = itemView.findViewById(R.id.chat_take_button_other);

            // Reply Views
            replyContainerMine = itemView.findViewById(R.id.chat_reply_container_mine);
            replyNickMine = itemView.findViewById(R.id.chat_reply_name_mine);
            replyTextMine = itemView.findViewById(R.id.chat_reply_text_mine);
            replyContainerOther = itemView.findViewById(R.id.chat_reply_container_other);
            replyNickOther = itemView.findViewById(R.id.chat_reply_name_other);
            replyTextOther = itemView.findViewById(R.id.chat_reply_text_other);
        }

        /**
         * First detects a reply quote from metadata. It then finds an order id from ORDER_CARD
         * metadata, or from the text in the general chat, and classifies the message as a map or
         * an image. Finally it fills either the own or the other half of the row. For your own
         * messages an order only changes the bubble colour; for other users' messages it replaces
         * the text with an order card.
         */
        public void bind(ChatMessageDto msg) {
            // Reset state
            replyContainerMine.setVisibility(View.GONE);
            // Both quote containers are hidden first, so a recycled row doesn't keep a quote from
            // the message it showed before.
            replyContainerOther.setVisibility(View.GONE);

            String finalText = msg.getText();
            String finalNick = msg.getUserNickname();
            String finalTime = msg.getCreatedAtFormatted();
            String type = msg.getType();

            // Конвертируем метаданные в JsonObject если нужно
            if (msg.getMetadata() != null && msg.getMetadata().isJsonObject()) {
                try {
                    com.google.gson.JsonObject meta = msg.getMetadata().getAsJsonObject();
                    if (meta.has("reply_to_id")) {
                        // Reading the id comes first, so a reply_to_id that isn't a number throws
                        // into the catch below before the container is made visible, and the quote
                        // stays hidden.
                        long replyId = meta.get("reply_to_id").getAsLong();
                        // A reply_to_name or reply_to_text that can't be read as a string also
                        // throws here, before visibility is set. Missing keys fall back to the
                        // default nickname resource and "...".
                        String replyName = meta.has("reply_to_name") ? meta.get("reply_to_name").getAsString() : itemView.getContext().getString(R.string.chat_default_nickname);
                        String replyText = meta.has("reply_to_text") ? meta.get("reply_to_text").getAsString() : "...";

                        // The quote goes into the half that matches the sender's side, picked by
                        // the same isMine test that later chooses the bubble.
                        LinearLayout replyContainer = msg.isMine() ? replyContainerMine : replyContainerOther;
                        TextView replyNick = msg.isMine() ? replyNickMine : replyNickOther;
                        TextView replyTextView = msg.isMine() ? replyTextMine : replyTextOther;

                        replyContainer.setVisibility(View.VISIBLE);
                        replyNick.setText(replyName);
                        replyTextView.setText(replyText);

                        replyContainer.setOnClickListener(v -> {
                            if (replyListener != null) replyListener.onReplyClick(replyId);
                        });
                    }
                } catch (Exception ignored) {}
            }

            Long orderId = null;
            String orderDetails = null;

            // Metadata wins over text parsing. If order_id is read successfully but details fails,
            // the id is kept and the details stay null.
            if ("ORDER_CARD".equals(type) && msg.getMetadata() != null && msg.getMetadata().isJsonObject()) {
                try {
                    com.google.gson.JsonObject meta = msg.getMetadata().getAsJsonObject();
                    if (meta.has("order_id")) orderId = meta.get("order_id").getAsLong();
                    if (meta.has("details")) orderDetails = meta.get("details").getAsString();
                } catch (Exception ignored) {}
            }

            // The text fallback only runs in the general chat, and only when the text contains the
            // order keyword resource. This cheap substring test runs before any regex is built.
            if (orderId == null && isGeneralChat && finalText != null && finalText.contains(itemView.getContext().getString(R.string.order_keyword))) {
                // The order title format resource becomes a regex by replacing its %d with a digit
                // group. The rest of the format is used as a regex unchanged, so any regex
                // metacharacters in it keep their special meaning. Example: if the format were
                // "Order %d", the text "Order 42 - tow, Main St, 50" gives id 42.
                String orderPattern = itemView.getContext().getString(R.string.order_title_format).replace("%d", "(\\d+)");
                Pattern orderIdPattern = Pattern.compile(orderPattern);
                Matcher matcher = orderIdPattern.matcher(finalText);
                if (matcher.find()) {
                    try {
                        orderId = Long.parseLong(matcher.group(1));
                        // Details are everything after the matched title. Leading "!", ":", "-"
                        // and whitespace are stripped, so the example above yields "tow, Main St,
                        // 50". If the digits overflow a long, parseLong throws and the id stays
                        // null.
                        int detailsStart = finalText.indexOf(matcher.group(0)) + matcher.group(0).length();
                        orderDetails = finalText.substring(detailsStart).trim();
                        orderDetails = orderDetails.replaceAll("^[!:\\-\\s]+", "");
                    } catch (Exception ignored) {}
                }
            }

            final boolean isOrder = orderId != null;
            // Taken status comes only from the text containing the taken-keyword resource, even
            // when the order id came from metadata.
            final boolean isTaken = finalText != null && finalText.contains(itemView.getContext().getString(R.string.order_taken_keyword));

            // getCoords runs here and again inside parseMapUrl, so the text is scanned twice.
            // staticMapUrl is non-null exactly when coords is non-null.
            final double[] coords = getCoords(finalText);
            final String staticMapUrl = parseMapUrl(finalText);
            // The extension test uses contains, not endsWith, so an http link with ".png" anywhere
            // in it counts as an image. A message can be both an image and a map, and the branches
            // below check isMap first, so the map wins.
            final boolean isImage = "IMAGE".equals(type) ||
                    (finalText != null && finalText.startsWith("http") && (finalText.toLowerCase().contains(".jpg") ||
                            finalText.toLowerCase().contains(".png") ||
                            finalText.toLowerCase().contains(".jpeg")));
            // Показываем карту только если в тексте найдены координаты
            final boolean isMap = coords != null;

            if (msg.isMine()) {
                layoutOther.setVisibility(View.GONE);
                layoutMine.setVisibility(View.VISIBLE);
                loadAvatar(msg.getUserAvatarUrl(), avatarMine);
                nickMine.setText(finalNick);
                nickMine.setVisibility(View.VISIBLE);
                // One tick marks a sent message and two ticks mark a read one.
                timeMine.setText(finalTime + (msg.isRead() ? " ✓✓" : " ✓"));

                if (isImage || isMap) {
                    textMine.setVisibility(View.GONE);
                    imageMine.setVisibility(View.VISIBLE);
                    if (isMap) {
                        if (staticMapUrl != null) {
                            // The map icon is used both while the static map image loads and if
                            // loading fails.
                            Glide.with(itemView.getContext()).load(staticMapUrl).placeholder(R.drawable.ic_map).error(R.drawable.ic_map).into(imageMine);
                        } else {
                            imageMine.setImageResource(R.drawable.ic_map);
                        }
                        imageMine.setOnClickListener(v -> {
                            // The coords captured at bind time are used, so the dialog shows this
                            // message's location even if the row is rebound later.
                            if (coords != null) showLiveMap(coords[0], coords[1], msg.getUserAvatarUrl());
                        });
                    } else {
                        Glide.with(itemView.getContext()).load(finalText).into(imageMine);
                        imageMine.setOnClickListener(v -> showFullScreenImage(finalText));
                    }
                } else {
                    textMine.setVisibility(View.VISIBLE);
                    textMine.setText(finalText);
                    imageMine.setVisibility(View.GONE);
                }

                // The colour precedence is default grey, then a sender id of 1 gets maroon, then
                // an order overrides both: dark grey if taken, otherwise the brand accent.
                int color = Color.parseColor("#424242");
                if (msg.getUserId() == 1) color = Color.parseColor("#800000");
                if (isOrder) {
                    color = isTaken ? Color.parseColor("#444444") : ContextCompat.getColor(itemView.getContext(), R.color.brand_accent);
                }
                bubbleMine.setCardBackgroundColor(color);

                bubbleMine.setOnClickListener(v -> {
                    if (messageClickListener != null) messageClickListener.onMessageClick(msg, v);
                });
            } else {
                layoutOther.setVisibility(View.VISIBLE);
                layoutMine.setVisibility(View.GONE);
                loadAvatar(msg.getUserAvatarUrl(), avatarOther);
                nickOther.setText(finalNick);
                timeOther.setText(finalTime + (msg.isRead() ? " ✓✓" : " ✓"));

                // Other users' orders swap the text and image for the order card.
                if (isOrder) {
                    textOther.setVisibility(View.GONE);
                    imageOther.setVisibility(View.GONE);
                    orderCardOther.setVisibility(View.VISIBLE);

                    String title = itemView.getContext().getString(R.string.order_title_format, orderId);
                    String displayDetails = (orderDetails != null) ? orderDetails : "";

                    // Красивое форматирование списка заказа
                    if (!displayDetails.isEmpty()) {
                        String addressLabel = itemView.getContext().getString(R.string.order_label_address);
                        String fromLabel = itemView.getContext().getString(R.string.order_label_from);
                        String carLabel = itemView.getContext().getString(R.string.order_label_car);
                        String machineLabel = itemView.getContext().getString(R.string.order_label_machine);
                        String priceLabel = itemView.getContext().getString(R.string.order_label_price);
                        String costLabel = itemView.getContext().getString(R.string.order_label_cost);

                        // Details are split on runs of commas and newlines. With at least three
                        // parts, they are read as car, address, price and rebuilt in the order
                        // address, car, price. Example: "Sedan, Main St 5, 100" becomes "📍 Main St
                        // 5", "🚗 Sedan", "💰 100" on three lines.
                        String[] parts = displayDetails.split("[,\\n]+");
                        if (parts.length >= 3) {
                            // Убираем ведущий значок и подпись в начале каждой части
                            String addressPart = parts[1].replaceAll("^[📍\\s]*", "").replaceAll("(?i)^(" + addressLabel + "|" + fromLabel + "):\\s*", "").trim();
                            String carPart = parts[0].replaceAll("^[🚗\\s]*", "").replaceAll("(?i)^(" + carLabel + "|" + machineLabel + "):\\s*", "").trim();
                            String pricePart = parts[2].replaceAll("^[💰\\s]*", "").replaceAll("(?i)^(" + priceLabel + "|" + costLabel + "):\\s*", "").trim();
                            
                            StringBuilder sb = new StringBuilder();
                            sb.append("📍 ").append(addressPart).append("\n");
                            sb.append("🚗 ").append(carPart).append("\n");
                            sb.append("💰 ").append(pricePart);
                            
                            // Если есть еще части после цены
                            for (int i = 3; i < parts.length; i++) {
                                // Parts after the price become bullet lines. Empty parts, or parts
                                // made only of bullets and spaces, are dropped.
                                String extra = parts[i].trim().replaceAll("^[•\\s]*", "");
                                if (!extra.isEmpty()) sb.append("\n• ").append(extra);
                            }
                            displayDetails = sb.toString();
                        } else {
                            // Если формат не стандартный, просто добавляем один значок в самое начало
                            displayDetails = displayDetails.replaceFirst("^", "📋 ");
                        }
                    }

                    orderIdOther.setText(title);
                    orderDetailsOther.setText(displayDetails);
                    
                    // Показываем кнопку только если это общий чат и заказ еще не взят
                    boolean showButton = isGeneralChat && !isTaken;
                    btnTakeOther.setVisibility(showButton ? View.VISIBLE : View.GONE);
                    
                    // The order card provides its own look, so the bubble is made transparent and
                    // flat. The non-order branch restores colour and elevation for recycled rows.
                    bubbleOther.setCardBackgroundColor(Color.TRANSPARENT);
                    bubbleOther.setCardElevation(0);
                    nickOther.setTextColor(Color.parseColor(msg.getUserId() == 1 ? "#FFD700" : "#AAAAAA"));
                    bubbleOther.setOnClickListener(v -> {
                        if (messageClickListener != null) messageClickListener.onMessageClick(msg, v);
                    });

                    // When the order is taken or there is no listener, no new click handler is set
                    // on the button, but the button is already hidden when taken.
                    if (!isTaken && takeListener != null) {
                        // A copy is made into an effectively final long so the lambda can capture
                        // it, since orderId is reassigned above.
                        long finalOrderId = orderId;
                        btnTakeOther.setOnClickListener(v -> takeListener.onOrderTake(finalOrderId, msg));
                    }
                } else {
                    // Hides the order card and button that a recycled row may still show from an
                    // earlier order message.
                    orderCardOther.setVisibility(View.GONE);
                    btnTakeOther.setVisibility(View.GONE);
                    
                    // Every colour is set again here because the same holder may last have shown
                    // an own message or an order card with different styling.
                    int color = Color.parseColor("#333333");
                    if (msg.getUserId() == 1) color = Color.parseColor("#800000");
                    
                    bubbleOther.setCardBackgroundColor(color);
                    bubbleOther.setCardElevation(1f);
                    textOther.setTextColor(Color.WHITE);
                    nickOther.setTextColor(Color.parseColor("#AAAAAA"));
                    if (msg.getUserId() == 1) nickOther.setTextColor(Color.parseColor("#FFD700"));
                    this.timeOther.setTextColor(Color.parseColor("#888888"));

                    if (isImage || isMap) {
                        textOther.setVisibility(View.GONE);
                        imageOther.setVisibility(View.VISIBLE);
                        if (isMap) {
                            if (staticMapUrl != null) {
                                Glide.with(itemView.getContext()).load(staticMapUrl).placeholder(R.drawable.ic_map).error(R.drawable.ic_map).into(imageOther);
                            } else {
                                imageOther.setImageResource(R.drawable.ic_map);
                            }
                            imageOther.setOnClickListener(v -> {
                                if (coords != null) showLiveMap(coords[0], coords[1], msg.getUserAvatarUrl());
                            });
                        } else {
                            Glide.with(itemView.getContext()).load(finalText).into(imageOther);
                            imageOther.setOnClickListener(v -> showFullScreenImage(finalText));
                        }
                    } else {
                        textOther.setVisibility(View.VISIBLE);
                        textOther.setText(finalText);
                        imageOther.setVisibility(View.GONE);
                    }

                    if (messageClickListener != null) bubbleOther.setOnClickListener(v -> messageClickListener.onMessageClick(msg, v));
                }
            }

            // The avatar listener is attached to whichever side is visible. loadAvatar and this
            // null check allow layouts that have no avatar view.
            ImageView avatar = msg.isMine() ? avatarMine : avatarOther;
            if (avatar != null) avatar.setOnClickListener(v -> {
                if (avatarListener != null) avatarListener.onAvatarClick(msg);
            });
        }

        /**
         * Opens a full-screen dialog with an osmdroid map centred on the point at zoom 16, with a
         * single marker. The marker first uses the default person icon; Glide then loads the
         * sender's avatar in the background and swaps it in, framed by a white ring. The close
         * button dismisses the dialog.
         */
        private void showLiveMap(double lat, double lon, String senderAvatarUrl) {
            Dialog dialog = new Dialog(itemView.getContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(R.layout.dialog_full_map);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }

            MapView mapView = dialog.findViewById(R.id.map_view);
            mapView.setTileSource(TileSourceFactory.MAPNIK);
            mapView.setBuiltInZoomControls(true);
            mapView.setMultiTouchControls(true);
            
            GeoPoint startPoint = new GeoPoint(lat, lon);
            mapView.getController().setZoom(16.0);
            mapView.getController().setCenter(startPoint);

            Marker marker = new Marker(mapView);
            marker.setPosition(startPoint);
            marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
            
            // Целевой размер в пикселях
            int targetSizePx = (int) (64 * itemView.getContext().getResources().getDisplayMetrics().density);

            // Сразу создаем плейсхолдер
            marker.setIcon(AppCompatResources.getDrawable(itemView.getContext(), R.drawable.ic_person_chat));

            String finalImageUrl = null;
            // A relative avatar path is joined to the fixed API base after removing one leading
            // slash, so "/a.png" and "a.png" give the same address. Absolute http(s) addresses are
            // used as given.
            if (senderAvatarUrl != null && !senderAvatarUrl.isEmpty()) {
                if (senderAvatarUrl.startsWith("http")) {
                    finalImageUrl = senderAvatarUrl;
                } else {
                    String base = "https://api.roadside-service.example/";
                    String path = senderAvatarUrl.startsWith("/") ? senderAvatarUrl.substring(1) : senderAvatarUrl;
                    finalImageUrl = base + path;
                }
                android.util.Log.d("ChatAdapter", "Loading map avatar from: " + finalImageUrl);
            }

            // Передаем итоговый адрес в Glide
            Glide.with(itemView.getContext())
                    .asBitmap()
                    .load(finalImageUrl != null ? (Object) finalImageUrl : R.drawable.ic_person_chat)
                    .circleCrop()
                    .override(targetSizePx, targetSizePx)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            try {
                                // The canvas is larger than the avatar by the border size, so half
                                // the border shows on each side. At density 2: border 8, a 128px
                                // avatar gives a 136px bitmap, the avatar is drawn at offset 4,4,
                                // and the white circle has radius 68. This relies on circleCrop
                                // producing a square bitmap.
                                int borderSize = (int) (4 * itemView.getContext().getResources().getDisplayMetrics().density);
                                // Создаем итоговое изображение с размером с учетом границы
                                Bitmap finalBitmap = Bitmap.createBitmap(
                                        resource.getWidth() + borderSize, 
                                        resource.getHeight() + borderSize, 
                                        Bitmap.Config.ARGB_8888
                                );
                                Canvas canvas = new Canvas(finalBitmap);

                                // Рисуем белую окружность (границу)
                                Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                                borderPaint.setColor(Color.WHITE);
                                canvas.drawCircle(finalBitmap.getWidth() / 2f, finalBitmap.getHeight() / 2f, finalBitmap.getWidth() / 2f, borderPaint);
                                
                                // Рисуем аватар поверх границы
                                canvas.drawBitmap(resource, borderSize / 2f, borderSize / 2f, null);

                                // Устанавливаем новую иконку на основной маркер
                                marker.setIcon(new BitmapDrawable(itemView.getContext().getResources(), finalBitmap));
                                // The marker icon changed after the overlay was added, so the map
                                // is asked to redraw.
                                mapView.invalidate();
                                android.util.Log.d("ChatAdapter", "Map marker updated with avatar");
                            } catch (Exception e) {
                                android.util.Log.e("ChatAdapter", "Error drawing marker", e);
                            }
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            android.util.Log.e("ChatAdapter", "Glide failed to load map avatar");
                        }
                    });

            // The marker is added straight away with the placeholder icon, and the asynchronous
            // load replaces its icon later.
            mapView.getOverlays().add(marker);

            View btnClose = dialog.findViewById(R.id.btn_close_map);
            btnClose.setOnClickListener(v -> dialog.dismiss());

            dialog.show();
        }

        /**
         * First looks for separate lat/mlat and lon/mlon/lng query values, taking the first match
         * of each. If either is missing, it looks for a pair after a known prefix. Example:
         * "...?q=55.75,37.61" gives {55.75, 37.61}. The result is always latitude then longitude.
         */
        private double[] getCoords(String text) {
            if (text == null) return null;

            String lat = null, lon = null;
            Matcher latMatcher = Pattern.compile("(?:mlat|lat)=([\\d.-]+)").matcher(text);
            Matcher lonMatcher = Pattern.compile("(?:mlon|lon|lng)=([\\d.-]+)").matcher(text);
            // Short-circuit evaluation means lonMatcher only searches when a latitude value was
            // found.
            if (latMatcher.find() && lonMatcher.find()) {
                lat = latMatcher.group(1);
                lon = lonMatcher.group(1);
            } else {
                // Попытка найти координаты в формате Lat,Lon или Lat/Lon
                Matcher pairMatcher = Pattern.compile("(?:query=|q=|search/|map=\\d+/|@|ll=)([\\d.-]+)[,/\\+]+([\\d.-]+)").matcher(text);
                if (pairMatcher.find()) {
                    lat = pairMatcher.group(1);
                    lon = pairMatcher.group(2);
                }
            }

            if (lat != null && lon != null) {
                // The character class accepts strings like "1.2.3" or "-", which make parseDouble
                // throw. The exception is caught and the method returns null, so the message is
                // not treated as a map.
                try {
                    return new double[]{Double.parseDouble(lat), Double.parseDouble(lon)};
                } catch (Exception ignored) {
                }
            }
            return null;
        }

        private String parseMapUrl(String text) {
            double[] coords = getCoords(text);
            if (coords != null) {
                // Yandex Static Maps: ll и pt задаются как lon,lat
                return "https://static-maps.yandex.ru/1.x/?ll=" + coords[1] + "," + coords[0] + "&z=15&l=map&size=450,300&pt=" + coords[1] + "," + coords[0] + ",pm2rdl";
            }
            return null;
        }

        private void loadAvatar(String url, ImageView target) {
            // A missing view is tolerated. An empty or null address shows the default icon
            // directly, with no Glide request.
            if (target == null) return;
            if (url == null || url.isEmpty()) {
                target.setImageResource(R.drawable.ic_person_chat);
                return;
            }

            String finalUrl;
            if (url.startsWith("http")) {
                finalUrl = url;
            } else {
                String base = "https://api.roadside-service.example/";
                String path = url.startsWith("/") ? url.substring(1) : url;
                finalUrl = base + path;
            }

            // Placeholder and error both use the default icon, so a failed load still leaves a
            // sensible avatar, and circleCrop makes it round.
            Glide.with(itemView.getContext())
                    .load(finalUrl)
                    .circleCrop()
                    .placeholder(R.drawable.ic_person_chat)
                    .error(R.drawable.ic_person_chat)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(target);
        }

        /**
         * Builds the full-screen dialog in code, using a PhotoView so the user can pinch to zoom.
         * A tap anywhere on the image closes the dialog.
         */
        private void showFullScreenImage(String url) {
            Dialog dialog = new Dialog(itemView.getContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            com.github.chrisbanes.photoview.PhotoView photoView = new com.github.chrisbanes.photoview.PhotoView(itemView.getContext());
            photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            dialog.setContentView(photoView);
            
            Glide.with(itemView.getContext()).load(url).into(photoView);
            
            photoView.setOnClickListener(v -> dialog.dismiss());
            dialog.show();
        }
    }
}
