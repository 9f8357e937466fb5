/*
 * Shows the list of chat dialogs in a RecyclerView and lets the user narrow it with a text filter.
 * setItems stores the complete list in fullItems, and filter rebuilds the shown list items from
 * it, so filtering can be undone without reloading. Each row shows the user name, last message,
 * the time part of the last message timestamp, an unread badge and an avatar loaded with Glide. A
 * tap hands the row's DialogItem to the listener given to the constructor.
 */
package com.dordavo.dordavo78.ui.pm;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dordavo.dordavo78.R;
import com.dordavo.dordavo78.network.model.DialogItem;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;

import java.util.ArrayList;
import java.util.List;

public class DialogsAdapter extends RecyclerView.Adapter<DialogsAdapter.Holder> {

    public interface OnDialogClickListener {
        void onDialogClick(DialogItem item);
    }

    /**
     * Rows currently shown; always a subset of fullItems, in the same order.
     */
    private final List<DialogItem> items = new ArrayList<>();
    /**
     * Complete list from the last setItems call; filter reads it but never changes it.
     */
    private final List<DialogItem> fullItems = new ArrayList<>();
    private final OnDialogClickListener listener;

    public DialogsAdapter(OnDialogClickListener listener) {
        this.listener = listener;
    }

    public void setItems(List<DialogItem> newItems) {
        fullItems.clear();
        if (newItems != null) {
            fullItems.addAll(newItems);
        }
        // Passing the empty query makes items a full copy of fullItems.
        filter(""); // сбрасываем фильтр и показываем все элементы
    }

    /**
     * query must be non-null. Matching ignores case and looks in the user name or the last
     * message, so "ann" matches a name "Anna". Null fields never match.
     */
    public void filter(String query) {
        items.clear();
        if (query.isEmpty()) {
            items.addAll(fullItems);
        } else {
            String lowerQuery = query.toLowerCase();
            for (DialogItem item : fullItems) {
                if ((item.getUserName() != null && item.getUserName().toLowerCase().contains(lowerQuery)) ||
                    (item.getLastMessage() != null && item.getLastMessage().toLowerCase().contains(lowerQuery))) {
                    items.add(item);
                }
            }
        }
        // The whole list is redrawn because the filtered rows can shift arbitrarily.
        notifyDataSetChanged();
    }

    @Override public int getItemCount() { return items.size(); }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_dialog, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        holder.bind(items.get(position), listener);
    }

    static final class Holder extends RecyclerView.ViewHolder {
        private final ImageView avatar;
        private final TextView name;
        private final TextView lastMsg;
        private final TextView time;
        private final TextView unread;

        Holder(@NonNull View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.dialog_avatar);
            name = itemView.findViewById(R.id.dialog_name);
            lastMsg = itemView.findViewById(R.id.dialog_last_message);
            time = itemView.findViewById(R.id.dialog_time);
            unread = itemView.findViewById(R.id.dialog_unread_badge);
        }

        void bind(DialogItem item, OnDialogClickListener listener) {
            name.setText(item.getUserName());
            lastMsg.setText(item.getLastMessage());
            String t = item.getLastMessageTime();
            // Characters 11 to 15 of a timestamp shaped like yyyy-MM-ddTHH:mm:ss give HH:mm;
            // shorter or null values leave the time blank.
            if (t != null && t.length() >= 16) {
                time.setText(t.substring(11, 16));
            } else {
                time.setText("");
            }

            // The badge is hidden for zero or negative counts, so a recycled row never keeps an
            // earlier badge.
            if (item.getUnreadCount() > 0) {
                unread.setVisibility(View.VISIBLE);
                unread.setText(String.valueOf(item.getUnreadCount()));
            } else {
                unread.setVisibility(View.GONE);
            }

            String url = item.getUserAvatarUrl();
            if (url != null && !url.isEmpty()) {
                // Absolute http or https URLs are used as is; relative paths are joined to the API
                // host with one leading slash stripped, so "/a.png" and "a.png" yield the same
                // URL.
                String fullUrl = url.startsWith("http") ? url : "https://api.roadservice.example/" + (url.startsWith("/") ? url.substring(1) : url);
                // The signature is the current hour number (milliseconds divided by 3600000), so
                // cached avatars are reused within an hour and fetched again in the next one.
                Glide.with(itemView.getContext())
                        .load(fullUrl)
                        .circleCrop()
                        .signature(new ObjectKey(System.currentTimeMillis() / 3600000L))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.ic_person_chat)
                        .error(R.drawable.ic_person_chat)
                        .into(avatar);
            } else {
                // Cancels a load still running for the row's previous dialog and resets the image,
                // so a recycled row does not keep another user's avatar.
                Glide.with(itemView.getContext()).clear(avatar);
                avatar.setImageResource(R.drawable.ic_person_chat);
            }

            // A new click listener is set on every bind, so a recycled row reports its current
            // item and not an earlier one.
            itemView.setOnClickListener(v -> {
                if (listener != null) listener.onDialogClick(item);
            });
        }
    }
}
