/*
 * Binds a list of user profiles to item_online_user rows, each showing a name and a round avatar,
 * and passes a tapped row's profile to the listener. The adapter keeps and reads the list it was
 * given, so a caller that changes that list must call the notify methods itself.
 */
package com.dordavo.dordavo78.ui.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dordavo.dordavo78.R;
import com.dordavo.dordavo78.network.model.UserProfileResponse;
import com.bumptech.glide.Glide;

import java.util.List;

public class OnlineUsersAdapter extends RecyclerView.Adapter<OnlineUsersAdapter.Holder> {

    public interface OnUserClickListener {
        void onUserClick(UserProfileResponse user);
    }

    private final List<UserProfileResponse> users;
    private final OnUserClickListener listener;

    public OnlineUsersAdapter(List<UserProfileResponse> users, OnUserClickListener listener) {
        this.users = users;
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_online_user, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        UserProfileResponse user = users.get(position);
        // A null name falls back to "User " plus the id, e.g. id 42 shows "User 42".
        holder.name.setText(user.getName() != null ? user.getName() : "User " + user.getId());

        String url = user.getAvatarUrl();
        String fullUrl = null;
        // A URL starting with "http" is used as is. Any other URL is joined to the API host after
        // one leading slash is dropped, so "/a/b.png" and "a/b.png" give the same address. A null
        // or empty URL leaves fullUrl null, and Glide then shows the placeholder.
        if (url != null && !url.isEmpty()) {
            if (url.startsWith("http")) fullUrl = url;
            else fullUrl = "https://api.roadside.example/" + (url.startsWith("/") ? url.substring(1) : url);
        }

        Glide.with(holder.itemView.getContext())
                .load(fullUrl)
                .circleCrop()
                .placeholder(R.drawable.ic_person_chat)
                .into(holder.avatar);

        // The listener is set again on every bind, so a recycled row reports the user now at its
        // position.
        holder.itemView.setOnClickListener(v -> listener.onUserClick(user));
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    /**
     * Looks up the avatar and name views once, when the row is created, so binding does not search
     * the layout again.
     */
    static class Holder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView name;

        public Holder(@NonNull View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.online_avatar);
            name = itemView.findViewById(R.id.online_name);
        }
    }
}
