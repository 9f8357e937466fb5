/*
 * A RecyclerView adapter that keeps its own list of user profiles and binds each one into an
 * item_referral row with an avatar, a name and a date. setItems replaces that list as a whole and
 * redraws. onCreateViewHolder inflates a row, and the ViewHolder looks up its three views once, so
 * onBindViewHolder only has to fill them in. The list is the adapter's only state, and
 * getItemCount and onBindViewHolder both read it.
 */
package com.dordavo.dordavo78.ui.profile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dordavo.dordavo78.R;
import com.dordavo.dordavo78.network.model.UserProfileResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the users who registered with my invite code: avatar, name and registration date.
 */
public class ReferralsAdapter extends RecyclerView.Adapter<ReferralsAdapter.ViewHolder> {

    private final List<UserProfileResponse> items = new ArrayList<>();

    /**
     * Copies the given profiles into the adapter's own list instead of keeping the caller's list,
     * so later changes to newItems do not reach the rows. newItems must not be null.
     * notifyDataSetChanged then redraws every row.
     */
    public void setItems(List<UserProfileResponse> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_referral, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        UserProfileResponse user = items.get(position);
        // A profile with no name shows the chat's default nickname string rather than an empty
        // row.
        holder.name.setText(user.getName() != null ? user.getName() : holder.itemView.getContext().getString(R.string.chat_default_nickname));
        // The date part of an ISO timestamp, e.g. "2026-12-17T09:05:00Z" gives "2026-12-17".
        String created = user.getCreatedAt();
        // The length check stops substring from throwing on a value shorter than ten characters.
        // Such a value, or null, sets an empty date, which also clears the date that a recycled
        // holder showed for an earlier row.
        holder.date.setText(created != null && created.length() >= 10 ? created.substring(0, 10) : "");
        // Glide loads the avatar URL with a circle crop and shows ic_person_chat until the image
        // arrives. Because it loads into this holder's view, any earlier load into a recycled row
        // is replaced.
        Glide.with(holder.itemView.getContext())
                .load(user.getAvatarUrl())
                .circleCrop()
                .placeholder(R.drawable.ic_person_chat)
                .into(holder.avatar);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView name, date;

        ViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.iv_referral_avatar);
            name = itemView.findViewById(R.id.tv_referral_name);
            date = itemView.findViewById(R.id.tv_referral_date);
        }
    }
}
