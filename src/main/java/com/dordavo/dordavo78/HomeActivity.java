/*
 * Hosts the signed-in tabs. The bottom navigation's listener builds a fresh fragment for each
 * selection and swaps it into fragment_container, clearing the back stack first. onCreate picks
 * the chat tab on a first creation only, lets an order extra in the launch intent move the
 * selection to orders, and then asks for the permissions still missing. LocationService starts at
 * once when fine location is already granted, or later from the permission result when either
 * location permission comes back granted.
 */
package com.dordavo.dordavo78;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dordavo.dordavo78.network.LocationService;
import com.dordavo.dordavo78.ui.chat.ChatFragment;
import com.dordavo.dordavo78.ui.map.MapFragment;
import com.dordavo.dordavo78.ui.more.MoreMenuFragment;
import com.dordavo.dordavo78.ui.orders.OrdersFragment;
import com.dordavo.dordavo78.ui.pm.PrivateMessagesFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in screen: five tabs in fragment_container, switched by the bottom navigation, and
 * the start of LocationService once location may be used.
 */
public class HomeActivity extends AppCompatActivity {

    private BottomNavigationView bottomNavigation;

    /**
     * Registered as a field initializer, because registerForActivityResult must be called before
     * the activity is started. The result map holds only the permissions that were asked for, and
     * Boolean.TRUE.equals treats an absent key as not granted.
     */
    private final ActivityResultLauncher<String[]> permissionRequest =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                if (Boolean.TRUE.equals(result.get(Manifest.permission.ACCESS_FINE_LOCATION))
                        || Boolean.TRUE.equals(result.get(Manifest.permission.ACCESS_COARSE_LOCATION))) {
                    startLocationService();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        bottomNavigation = findViewById(R.id.bottom_navigation);
        // Set before the default selection below, because setSelectedItemId fires this listener
        // and that is what shows the first tab.
        bottomNavigation.setOnItemSelectedListener(item -> {
            showTab(item.getItemId());
            return true;
        });
        // On recreation the fragment manager restores the visible fragment, and selecting here
        // again would replace it with a new, empty one.
        if (savedInstanceState == null) {
            bottomNavigation.setSelectedItemId(R.id.nav_chat);
        }
        // Runs after the default selection, so an order extra overrides the chat tab. getIntent
        // still carries the extra after recreation, so orders is selected again then.
        openOrderFrom(getIntent());
        requestPermissions();
    }

    /** An order notification carries open_order_id and opens the orders tab. */
    private void openOrderFrom(Intent intent) {
        if (intent != null && intent.hasExtra("open_order_id")) {
            bottomNavigation.setSelectedItemId(R.id.nav_orders);
        }
    }

    /**
     * A new fragment is built on every switch, so no tab keeps its state. An id that is not one of
     * the four listed falls back to the chat tab.
     */
    private void showTab(int itemId) {
        Fragment fragment;
        if (itemId == R.id.nav_map) fragment = new MapFragment();
        else if (itemId == R.id.nav_orders) fragment = new OrdersFragment();
        else if (itemId == R.id.nav_pm) fragment = new PrivateMessagesFragment();
        else if (itemId == R.id.nav_more) fragment = new MoreMenuFragment();
        else fragment = new ChatFragment();
        FragmentManager fm = getSupportFragmentManager();
        // A screen opened from the More menu is left behind when another tab is chosen.
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    /**
     * Only permissions not yet granted are requested, and an empty list skips the system dialog
     * entirely.
     */
    private void requestPermissions() {
        List<String> wanted = new ArrayList<>();
        wanted.add(Manifest.permission.ACCESS_FINE_LOCATION);
        wanted.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) wanted.add(Manifest.permission.POST_NOTIFICATIONS);

        List<String> missing = new ArrayList<>();
        for (String p : wanted) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
        }
        // With only coarse granted, fine is still asked for. Coarse is then absent from the
        // result, so the service starts from the callback only if fine is granted this time.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startLocationService();
        }
        if (!missing.isEmpty()) permissionRequest.launch(missing.toArray(new String[0]));
    }

    private void startLocationService() {
        // ContextCompat calls startForegroundService on API 26 and up, and plain startService
        // below that.
        ContextCompat.startForegroundService(this, new Intent(this, LocationService.class));
    }
}
