/*
 * Shows an osmdroid map of users fetched once from the API and moves their markers as the socket
 * reports new positions. onViewCreated builds the own-location marker, starts the REST fetch and
 * subscribes one listener to three socket events. The fetch fills markers and userCache; socket
 * updates then read and extend both on the UI thread. displayMasters rebuilds every overlay, so a
 * response that lands late drops markers that socket updates added before it. The button shows the
 * device's last known position, and onDestroyView removes the socket subscriptions.
 */
package com.dordavo.dordavo78.ui.map;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dordavo.dordavo78.R;
import com.dordavo.dordavo78.network.ApiClient;
import com.dordavo.dordavo78.network.WebSocketManager;
import com.dordavo.dordavo78.network.model.UserProfileResponse;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import io.socket.emitter.Emitter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MapFragment extends Fragment {

    private MapView map;
    private WebSocketManager socketManager;
    /**
     * Built in setupMyLocationOverlay and first added to the map when a location arrives;
     * displayMasters adds it back after it clears the overlays.
     */
    private Marker myLocationMarker;
    
    // Храним маркеры по ID пользователя для их обновления
    private final Map<Long, Marker> markers = new HashMap<>();
    // Кеш данных о пользователях (для иконок и имен)
    private final Map<Long, UserProfileResponse> userCache = new HashMap<>();

    /**
     * Runs on the socket's thread and posts to the UI thread, where markers, userCache and the map
     * are otherwise used. Each field has a fallback key, e.g. "userId" then "id". When both id
     * keys are missing the id is 0, and an update with id 0 or a zero coordinate is dropped.
     */
    private final Emitter.Listener onLocationUpdate = args -> {
        // The fragment may be detached when an event arrives, and without an activity there is no
        // UI thread to post to.
        if (getActivity() == null) return;
        getActivity().runOnUiThread(() -> {
            try {
                // Expects the first argument to be a JSONObject; any other shape ends in the catch
                // and is only logged.
                JSONObject data = (JSONObject) args[0];
                long userId = data.optLong("userId", data.optLong("id"));
                double lat = data.optDouble("lat", data.optDouble("latitude"));
                double lon = data.optDouble("lon", data.optDouble("longitude"));
                
                if (userId != 0 && lat != 0 && lon != 0) {
                    updateUserMarker(userId, lat, lon);
                }
            } catch (Exception e) {
                Log.e("MapFragment", "Socket location error", e);
            }
        });
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // osmdroid settings are loaded before the layout holding the MapView is inflated.
        Configuration.getInstance().load(getContext(), PreferenceManager.getDefaultSharedPreferences(getContext()));
        // Kept in a field so that onDestroyView unsubscribes from the same manager the listener
        // was added to.
        socketManager = WebSocketManager.getInstance(requireContext());
        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        map = view.findViewById(R.id.mapview);
        map.setTileSource(TileSourceFactory.MAPNIK);
        map.setMultiTouchControls(true);

        view.findViewById(R.id.fab_my_location).setOnClickListener(v -> zoomToMyLocation());

        // Центр на СПб
        GeoPoint spb = new GeoPoint(59.9386, 30.3141);
        map.getController().setZoom(11.0);
        map.getController().setCenter(spb);

        // The own-location marker is built before the fetch starts, so displayMasters finds it
        // non-null and can add it back.
        setupMyLocationOverlay();
        loadMasters();
        setupSocketUpdates();
    }

    private void setupMyLocationOverlay() {
        myLocationMarker = new Marker(map);
        myLocationMarker.setIcon(androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.ic_my_location_dot, null));
        myLocationMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
        myLocationMarker.setTitle(getString(R.string.map_my_location_title));
    }

    /**
     * Uses the fused provider's cached last fix instead of asking for a new one. When no fix is
     * cached the location is null and only a toast is shown.
     */
    private void zoomToMyLocation() {
        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(requireActivity());
        try {
            client.getLastLocation().addOnSuccessListener(location -> {
                if (location != null) {
                    GeoPoint myPos = new GeoPoint(location.getLatitude(), location.getLongitude());
                    map.getController().animateTo(myPos);
                    map.getController().setZoom(15.0);
                    updateMyLocationMarker(location.getLatitude(), location.getLongitude());
                } else {
                    Toast.makeText(getContext(), R.string.toast_location_not_found, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (SecurityException e) {
            // getLastLocation throws SecurityException at once when location permission is
            // missing.
            Toast.makeText(getContext(), R.string.toast_permissions_denied, Toast.LENGTH_SHORT).show();
        }
    }

    private void updateMyLocationMarker(double lat, double lon) {
        // The contains check keeps repeated taps from adding the same marker to the overlays more
        // than once.
        if (!map.getOverlays().contains(myLocationMarker)) {
            map.getOverlays().add(myLocationMarker);
        }
        myLocationMarker.setPosition(new GeoPoint(lat, lon));
        map.invalidate();
    }

    /**
     * All three event names go to the same listener; onDestroyView must remove exactly these
     * three.
     */
    private void setupSocketUpdates() {
        socketManager.on("locationUpdate", onLocationUpdate);
        socketManager.on("user-location", onLocationUpdate);
        socketManager.on("location-update", onLocationUpdate);
    }

    /**
     * A known id only has its marker moved. A new id gets a marker whose title and icon come from
     * userCache when the REST list had that user, and otherwise an id-based title and the car
     * icon. Example: an update for id 7 that was not in the list creates a marker titled from
     * map_user_id_format with 7.
     */
    private void updateUserMarker(long userId, double lat, double lon) {
        Marker marker = markers.get(userId);
        if (marker == null) {
            marker = new Marker(map);
            marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            
            // Пытаемся взять данные из кеша
            UserProfileResponse cachedUser = userCache.get(userId);
            if (cachedUser != null) {
                marker.setTitle(cachedUser.getName());
                setMarkerIcon(marker, cachedUser);
            } else {
                marker.setTitle(getString(R.string.map_user_id_format, userId));
                marker.setIcon(getResources().getDrawable(R.drawable.ic_car));
            }
            
            markers.put(userId, marker);
            map.getOverlays().add(marker);
        }
        marker.setPosition(new GeoPoint(lat, lon));
        map.invalidate();
    }

    /**
     * Loads the avatar in the background as an 80x80 circular bitmap and swaps it in when it is
     * ready, so until then the marker keeps its current icon. URLs are completed the same way as
     * in the chat list: "http" prefixes are kept, other paths are joined to the API host.
     */
    private void setMarkerIcon(Marker marker, UserProfileResponse user) {
        String url = user.getAvatarUrl();
        if (url != null && !url.isEmpty()) {
            String fullUrl = url.startsWith("http") ? url : "https://api.roadside.example/" + (url.startsWith("/") ? url.substring(1) : url);
            Glide.with(this)
                    .asBitmap()
                    .load(fullUrl)
                    .circleCrop()
                    .into(new CustomTarget<android.graphics.Bitmap>(80, 80) {
                        @Override
                        public void onResourceReady(@NonNull android.graphics.Bitmap resource, @Nullable Transition<? super android.graphics.Bitmap> transition) {
                            // The load can finish after the fragment has left its activity;
                            // isAdded keeps getResources and the map from being used then.
                            if (isAdded()) {
                                android.graphics.Bitmap bitmapWithBorder = addBorderToBitmap(resource);
                                marker.setIcon(new BitmapDrawable(getResources(), bitmapWithBorder));
                                map.invalidate();
                            }
                        }
                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {}
                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            marker.setIcon(getResources().getDrawable(R.drawable.ic_car));
                        }
                    });
        } else {
            marker.setIcon(getResources().getDrawable(R.drawable.ic_car));
        }
    }

    /**
     * Draws a brand-colored disc that extends borderWidth beyond the avatar on every side, then
     * the avatar on top, so a ring shows around the circle-cropped image. For the 80px target,
     * dest is 88x88, the disc has centre and radius 44, and the avatar is drawn at (4,4). Only the
     * width is read, so the source is treated as square.
     */
    private android.graphics.Bitmap addBorderToBitmap(android.graphics.Bitmap src) {
        int w = src.getWidth();
        int borderWidth = 4;
        android.graphics.Bitmap dest = android.graphics.Bitmap.createBitmap(w + 2 * borderWidth, w + 2 * borderWidth, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(dest);
        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getResources().getColor(R.color.brand_primary));
        canvas.drawCircle((w + 2 * borderWidth) / 2f, (w + 2 * borderWidth) / 2f, (w + 2 * borderWidth) / 2f, paint);
        canvas.drawBitmap(src, borderWidth, borderWidth, null);
        return dest;
    }

    /**
     * Fetches the user list once per view creation. Retrofit on Android runs these callbacks on
     * the main thread, so displayMasters can change the map directly.
     */
    private void loadMasters() {
        Log.d("MapFragment", "loadMasters: Start fetching masters...");
        
        ApiClient.user().getMapUsers().enqueue(new Callback<List<UserProfileResponse>>() {
            @Override
            public void onResponse(Call<List<UserProfileResponse>> call, Response<List<UserProfileResponse>> response) {
                Log.d("MapFragment", "onResponse: Code " + response.code());
                // The answer can land after the user has left the map, when the fragment and its
                // map view are gone.
                if (!isAdded() || getView() == null) return;
                
                if (response.isSuccessful() && response.body() != null) {
                    List<UserProfileResponse> users = response.body();
                    Log.d("MapFragment", "Received " + users.size() + " users from API");
                    displayMasters(users);
                } else {
                    String errorMsg = getString(R.string.map_error_api, response.code());
                    Log.e("MapFragment", errorMsg);
                    // The error body is read only to log it; a failure while reading it is
                    // ignored, so the toast still shows.
                    try {
                        if (response.errorBody() != null) {
                            Log.e("MapFragment", "Error body: " + response.errorBody().string());
                        }
                    } catch (Exception e) {}
                    
                    Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Call<List<UserProfileResponse>> call, Throwable t) {
                Log.e("MapFragment", "onFailure: Network error", t);
                // Only isAdded is checked here, because this path uses resources for the toast but
                // never touches the view.
                if (isAdded()) {
                    Toast.makeText(getContext(), getString(R.string.map_error_network, t.getMessage()), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Clears every overlay, marker and cached profile, then rebuilds from the list. Each user is
     * cached, but only users with both coordinates and isActive true get a marker. Example: a list
     * of three where one is inactive and one lacks a latitude caches three profiles, adds one
     * marker and ends with activeCount 1.
     */
    private void displayMasters(List<UserProfileResponse> users) {
        Log.d("MapFragment", "displayMasters: Processing " + users.size() + " users");
        map.getOverlays().clear();
        markers.clear();
        userCache.clear();
        
        // Overlays are drawn in list order, so adding the own-location marker first keeps it
        // beneath the user markers.
        if (myLocationMarker != null) {
            map.getOverlays().add(myLocationMarker);
        }

        int activeCount = 0;
        for (UserProfileResponse user : users) {
            // Caching happens before the filters, so a later socket update for an inactive or
            // unplaced user still gets that user's name and avatar.
            userCache.put(user.getId(), user);
            
            Log.d("MapFragment", "Processing user: ID=" + user.getId() + 
                ", Name=" + user.getName() + 
                ", Active=" + user.isActive() + 
                ", Lat=" + user.getLatitude() + 
                ", Lon=" + user.getLongitude());

            if (user.getLatitude() != null && user.getLongitude() != null) {
                if (!user.isActive()) {
                    Log.d("MapFragment", "User " + user.getId() + " is inactive, skipping");
                    continue;
                }
                
                activeCount++;
                Marker marker = new Marker(map);
                marker.setPosition(new GeoPoint(user.getLatitude(), user.getLongitude()));
                marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                
                String name = user.getName() != null ? user.getName() : getString(R.string.map_master_id_format, user.getId());
                // With role "X" and name "N" the title is "N [X]"; with no role it is "N" followed
                // by a space.
                String role = user.getRole() != null ? "[" + user.getRole() + "]" : "";
                marker.setTitle(name + " " + role);
                marker.setSnippet(user.getPhone() != null ? user.getPhone() : getString(R.string.map_status_active));

                // The marker is added at once with osmdroid's own icon, which the avatar replaces
                // when its load finishes.
                setMarkerIcon(marker, user);
                
                markers.put(user.getId(), marker);
                map.getOverlays().add(marker);
            } else {
                Log.d("MapFragment", "User " + user.getId() + " has no coordinates");
            }
        }
        
        Log.d("MapFragment", "displayMasters: Added " + activeCount + " markers to map");
        map.invalidate();
    }

    @Override
    public void onResume() {
        super.onResume();
        // osmdroid's MapView expects its host to pass on resume and pause, as this method and
        // onPause do.
        map.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        map.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without these calls, events would keep reaching updateUserMarker after the view, and the
        // map it draws on, are gone.
        socketManager.off("locationUpdate", onLocationUpdate);
        socketManager.off("user-location", onLocationUpdate);
        socketManager.off("location-update", onLocationUpdate);
    }
}
