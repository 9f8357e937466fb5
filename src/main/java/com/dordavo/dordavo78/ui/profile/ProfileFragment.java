/*
 * Builds the profile screen in onCreateView and starts two requests: one for the profile and one
 * for the referrals list, whose size fills a counter. Every profile answer, whether from loading,
 * saving fields or changing status, goes through profileCallback into show. show refills each
 * field and the switch, and stores the phone and requisites for other screens. A field's second
 * tap saves all editable fields at once, and the status switch sends its new state with the last
 * known position. The notification switches write to notif_prefs without any request.
 */
package com.dordavo.dordavo78.ui.profile;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.dordavo.dordavo78.R;
import com.dordavo.dordavo78.data.TokenStore;
import com.dordavo.dordavo78.network.ApiClient;
import com.dordavo.dordavo78.network.model.UpdateProfileRequest;
import com.dordavo.dordavo78.network.model.UserProfileResponse;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The signed-in user's profile: editable fields, the on-line status with the last known position,
 * notification switches, the invite code and the bot screens.
 */
public class ProfileFragment extends Fragment {

    /**
     * Kept so the helpers and the async callbacks can find views after onCreateView has returned.
     */
    private View root;
    /**
     * Filled by show from every profile answer; saveProfile reads four of them back.
     */
    private EditText name, phone, email, about, requisites;
    private SwitchMaterial statusSwitch;
    private TextView statusDesc;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_profile, container, false);
        name = field(R.id.field_name, R.string.field_name, true);
        phone = field(R.id.field_phone, R.string.field_phone, true);
        // Email is displayed without an edit button and is not part of the saved request.
        email = field(R.id.field_email, R.string.field_email, false);
        about = field(R.id.field_about, R.string.field_about, true);
        requisites = field(R.id.field_requisites, R.string.field_requisites, true);

        statusSwitch = root.findViewById(R.id.status_switch);
        statusDesc = root.findViewById(R.id.status_desc);
        // A click listener is used instead of a checked-change one, so that setChecked in show
        // does not send the status again.
        statusSwitch.setOnClickListener(v -> sendStatus(statusSwitch.isChecked()));

        // Opened in private mode under the name notif_prefs; both switches below read and write
        // this file.
        SharedPreferences notif = requireContext().getSharedPreferences("notif_prefs", Context.MODE_PRIVATE);
        notifSwitch(R.id.switch_notif_chat, notif, "notif_chat_enabled");
        notifSwitch(R.id.switch_notif_orders, notif, "notif_orders_enabled");

        // Copies whatever the invite code view shows, which is empty until the profile has loaded.
        root.findViewById(R.id.card_invite_code).setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("invite_code", ((TextView) root.findViewById(R.id.tv_invite_code)).getText()));
            Toast.makeText(getContext(), R.string.toast_invite_code_copied, Toast.LENGTH_SHORT).show();
        });
        root.findViewById(R.id.card_referrals).setOnClickListener(v -> startActivity(new Intent(requireContext(), ReferralsActivity.class)));
        root.findViewById(R.id.card_create_tg_bot).setOnClickListener(v -> startActivity(new Intent(requireContext(), CreateBotActivity.class)));
        root.findViewById(R.id.card_create_assistant_bot).setOnClickListener(v ->
                startActivity(new Intent(requireContext(), CreateAssistantBotActivity.class)));

        // The requests are only enqueued here; their callbacks check isAdded before touching
        // views.
        loadProfile();
        return root;
    }

    /** One included item_profile_field: its label, and an edit button that saves on the second tap. */
    private EditText field(int id, int label, boolean editable) {
        View item = root.findViewById(id);
        ((TextView) item.findViewById(R.id.tv_field_label)).setText(label);
        EditText value = item.findViewById(R.id.et_field_value);
        Button edit = item.findViewById(R.id.btn_field_edit);
        edit.setVisibility(editable ? View.VISIBLE : View.GONE);
        // The EditText's enabled state is the mode. An enabled field is locked and saved on the
        // tap; a disabled one is unlocked, focused and its button relabelled.
        edit.setOnClickListener(v -> {
            if (value.isEnabled()) {
                value.setEnabled(false);
                edit.setText("Изменить");
                // Sends all four editable fields with their current text, not only the one being
                // edited.
                saveProfile();
            } else {
                value.setEnabled(true);
                value.requestFocus();
                edit.setText("Сохранить");
            }
        });
        return value;
    }

    private void notifSwitch(int id, SharedPreferences prefs, String key) {
        SwitchMaterial s = root.findViewById(id);
        // An absent key counts as enabled, as LocationService and ChatFragment read it.
        s.setChecked(prefs.getBoolean(key, true));
        // Stored asynchronously with apply on every toggle; no server request is made.
        s.setOnCheckedChangeListener((button, checked) -> prefs.edit().putBoolean(key, checked).apply());
    }

    private void loadProfile() {
        ApiClient.user().getMyProfile().enqueue(profileCallback(false));
        // Only the size of the returned list is used; a failure leaves the counter unchanged.
        ApiClient.user().getReferrals().enqueue(new Callback<List<UserProfileResponse>>() {
            @Override
            public void onResponse(@NonNull Call<List<UserProfileResponse>> call, @NonNull Response<List<UserProfileResponse>> response) {
                if (isAdded() && response.isSuccessful() && response.body() != null) {
                    ((TextView) root.findViewById(R.id.tv_referrals_count)).setText(getString(R.string.profile_referrals_count, response.body().size()));
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<UserProfileResponse>> call, @NonNull Throwable t) {
            }
        });
    }

    private void saveProfile() {
        // Every value is trimmed before sending, and the fifth constructor argument is passed as
        // null.
        UpdateProfileRequest request = new UpdateProfileRequest(name.getText().toString().trim(), phone.getText().toString().trim(),
                about.getText().toString().trim(), requisites.getText().toString().trim(), null);
        // Passing true makes a successful answer show the saved toast as well as refilling the
        // fields.
        ApiClient.user().updateMyProfile(request).enqueue(profileCallback(true));
    }

    /** Sends the status with the last known position; without a fix or permission the coordinates are null. */
    private void sendStatus(boolean active) {
        // getLastLocation throws SecurityException without location permission, and the status is
        // then sent at once with null coordinates.
        try {
            // Both coordinates are taken from the same Location, or both are null when no position
            // is known.
            LocationServices.getFusedLocationProviderClient(requireActivity()).getLastLocation().addOnSuccessListener(location ->
                    updateStatus(active, location != null ? location.getLatitude() : null, location != null ? location.getLongitude() : null));
        } catch (SecurityException e) {
            updateStatus(active, null, null);
        }
    }

    private void updateStatus(boolean active, Double lat, Double lon) {
        // false means a status change refreshes the screen without the saved toast.
        ApiClient.user().updateMyProfile(UpdateProfileRequest.statusWithLocation(active, lat, lon)).enqueue(profileCallback(false));
    }

    /**
     * saved decides whether success also shows the saved toast. Failures show the server or the
     * network error toast in either case.
     */
    private Callback<UserProfileResponse> profileCallback(boolean saved) {
        return new Callback<UserProfileResponse>() {
            @Override
            public void onResponse(@NonNull Call<UserProfileResponse> call, @NonNull Response<UserProfileResponse> response) {
                // The answer can arrive after the fragment has left the screen; views and context
                // are not used then.
                if (!isAdded()) return;
                if (response.isSuccessful() && response.body() != null) {
                    show(response.body());
                    if (saved) Toast.makeText(getContext(), R.string.toast_saved, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), R.string.common_error_server, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<UserProfileResponse> call, @NonNull Throwable t) {
                if (isAdded()) Toast.makeText(getContext(), R.string.common_error_network, Toast.LENGTH_SHORT).show();
            }
        };
    }

    private void show(UserProfileResponse p) {
        ((TextView) root.findViewById(R.id.profile_id)).setText(getString(R.string.profile_header_id, p.getId()));
        ((TextView) root.findViewById(R.id.profile_rating)).setText(getString(R.string.profile_rating_activity, p.getRating()));
        // Glide ties the request to this fragment's lifecycle, and a null avatar URL leaves the
        // placeholder in place.
        Glide.with(this).load(p.getAvatarUrl()).circleCrop().placeholder(R.drawable.ic_person_chat)
                .into((ImageView) root.findViewById(R.id.profile_avatar));
        name.setText(p.getName());
        phone.setText(p.getPhone());
        email.setText(p.getEmail());
        about.setText(p.getAbout());
        requisites.setText(p.getRequisites());
        // Resets the switch to the server's value, which also corrects it if a tapped state was
        // not applied.
        statusSwitch.setChecked(p.isActive());
        statusDesc.setText(p.isActive() ? R.string.profile_active : R.string.profile_inactive);
        ((TextView) root.findViewById(R.id.tv_invite_code)).setText(p.getInviteCode());

        // Orders and order taking read these copies: the phone from TokenStore, the requisites from user_prefs.
        TokenStore.saveUserPhone(requireContext(), p.getPhone());
        // A null requisites value is stored as an empty string, so readers of user_prefs get ""
        // rather than their own default.
        requireContext().getSharedPreferences("user_prefs", Context.MODE_PRIVATE).edit()
                .putString("user_requisites", p.getRequisites() != null ? p.getRequisites() : "").apply();
    }
}
