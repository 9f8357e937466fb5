/*
 * Builds the menu screen from a fixed layout and wires each card to a destination. The profile
 * card replaces this fragment in the host's container, the wallet and admin panel cards open their
 * own activities, the rules card only shows a notice, and logout clears the stored token data
 * before returning to login. Whether the admin section is visible is decided once, when the view
 * is created, from the stored user id.
 */
package com.dordavo.dordavo78.ui.more;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dordavo.dordavo78.R;
import com.dordavo.dordavo78.data.TokenStore;
import com.dordavo.dordavo78.ui.admin.AdminActivity;
import com.dordavo.dordavo78.ui.auth.LoginActivity;
import com.dordavo.dordavo78.ui.profile.ProfileFragment;
import com.dordavo.dordavo78.ui.profile.WalletActivity;

public class MoreMenuFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_more, container, false);

        long userId = TokenStore.getUserId(requireContext());
        View adminSection = root.findViewById(R.id.admin_section);
        // The section is looked up without assuming the layout has it. It is shown only when the
        // stored id equals 1 and is removed from the layout otherwise.
        if (adminSection != null) {
            adminSection.setVisibility(userId == 1 ? View.VISIBLE : View.GONE);
        }

        root.findViewById(R.id.card_profile).setOnClickListener(v ->
            parentReplaceFragment(new ProfileFragment()));

        root.findViewById(R.id.card_wallet).setOnClickListener(v -> {
            Intent intent = new Intent(requireContext(), WalletActivity.class);
            startActivity(intent);
        });

        root.findViewById(R.id.card_rules).setOnClickListener(v -> {
            Toast.makeText(getContext(), "Раздел «Правила» в разработке", Toast.LENGTH_SHORT).show();
        });

        root.findViewById(R.id.card_admin_panel).setOnClickListener(v -> {
            Intent intent = new Intent(requireContext(), AdminActivity.class);
            startActivity(intent);
        });

        root.findViewById(R.id.card_logout).setOnClickListener(v -> {
            // Clearing first means the login screen starts with no stored session. The two flags
            // discard the current task, so pressing back cannot return to this screen.
            TokenStore.clear(requireContext());
            Intent intent = new Intent(requireContext(), LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        });

        return root;
    }

    private void parentReplaceFragment(Fragment fragment) {
        if (getActivity() != null) {
            FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, fragment);
            // Adding to the back stack lets back pop the profile and show this menu again. When no
            // activity is attached, nothing is committed.
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }
}
