/*
 * Runs as a started foreground service that streams the device location to the server and turns
 * socket events into notifications. onStartCommand promotes the service to the foreground and
 * starts fused location updates. Their callback sends every fix through the socket when it is
 * connected, and through the REST API in every case. onCreate registers the socket listeners, and
 * onDestroy removes them and stops location updates. Sound choices and the on/off switches come
 * from the "notif_prefs" preferences file.
 */
package com.dordavo.dordavo78.network;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.dordavo.dordavo78.R;
import com.dordavo.dordavo78.data.TokenStore;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import io.socket.emitter.Emitter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LocationService extends Service {

    private static final String TAG = "LocationService";
    private static final String CHANNEL_ORDERS_ID = "OrdersChannel";
    private static final String CHANNEL_CHAT_ID = "ChatChannel";
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    private WebSocketManager socketManager;
    /**
     * Set once in onCreate from TokenStore, which returns -1 when no user is stored. The chat
     * listener compares sender IDs against it.
     */
    private long myUserId = 0;
    private static final String CHANNEL_ID = "LocationServiceChannel";

    @Override
    public void onCreate() {
        super.onCreate();
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // A shared socket manager. Listeners attached to it here outlive nothing only because
        // onDestroy detaches the same instances.
        socketManager = WebSocketManager.getInstance(this);
        myUserId = TokenStore.getUserId(this);

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // Each result can batch several fixes, and each one is sent as a separate update.
                if (locationResult == null) return;
                for (Location location : locationResult.getLocations()) {
                    sendLocationToServer(location);
                }
            }
        };

        // On API 26+ the channels must exist before any notification is posted to them. Listeners
        // are registered here rather than in onStartCommand, so repeated start commands do not add
        // them twice.
        createNotificationChannels();
        setupSocketListeners();
    }

    private void setupSocketListeners() {
        // Two event names feed the same handler, so a server that emits both for one message
        // produces two notifications.
        socketManager.on("chat-message", onNewChatMessage);
        socketManager.on("message", onNewChatMessage);
        socketManager.on("private-message", onNewPrivateMessage);
        socketManager.on("order-created", onNewOrder);
        socketManager.on("new-order", onNewOrder);
        socketManager.on("rating-update", onRatingUpdate);
        socketManager.on("subscription-alert", onSubscriptionAlert);
    }

    /**
     * Posts on the low-importance service channel with sound type "system". That sound type reads
     * the "notif_sound_system" key and gets the short vibration pattern.
     */
    private final Emitter.Listener onRatingUpdate = args -> {
        try {
            if (args.length == 0) return;
            // A payload that is not a JSONObject throws ClassCastException, which the catch below
            // logs.
            JSONObject data = (JSONObject) args[0];
            String message = data.optString("message", "Ваш рейтинг обновился!");
            showPushNotification(CHANNEL_ID, "Рейтинг активности", message, "system");
        } catch (Exception e) {
            Log.e(TAG, "Error processing rating-update socket message", e);
        }
    };

    private final Emitter.Listener onSubscriptionAlert = args -> {
        try {
            if (args.length == 0) return;
            JSONObject data = (JSONObject) args[0];
            String message = data.optString("message", "Внимание по подписке!");
            showPushNotification(CHANNEL_ID, "Подписка", message, "system");
        } catch (Exception e) {
            Log.e(TAG, "Error processing subscription-alert socket message", e);
        }
    };

    private final Emitter.Listener onNewChatMessage = args -> {
        try {
            if (args.length == 0) return;
            JSONObject data = (JSONObject) args[0];

            // optLong returns 0 when "userId" is missing. With myUserId at -1 (no stored user),
            // such a message still notifies.
            long senderId = data.optLong("userId");
            // If I am sender, don't notify
            if (senderId == myUserId) return;

            String text = data.optString("text", "");
            // Any positive parentId selects the reply title. The value is not compared with the
            // current user.
            boolean isReplyToMe = data.optLong("parentId", 0) > 0;

            // The own-message check runs first, so the preference file is read only for messages
            // from others. The switch defaults to enabled.
            SharedPreferences prefs = getSharedPreferences("notif_prefs", MODE_PRIVATE);
            boolean enabled = prefs.getBoolean("notif_chat_enabled", true);
            if (!enabled) return;

            String title = getString(isReplyToMe ? R.string.notif_reply_title : R.string.notif_new_message_title);
            showPushNotification(CHANNEL_CHAT_ID, title, text, "chat");
        } catch (Exception e) {
            Log.e(TAG, "Error processing chat socket message", e);
        }
    };

    /**
     * Unlike the general chat handler, this one checks neither the sender nor an enable switch.
     */
    private final Emitter.Listener onNewPrivateMessage = args -> {
        try {
            if (args.length == 0) return;
            JSONObject data = (JSONObject) args[0];
            String text = data.optString("text", "");
            String senderName = data.optString("userName", "Личное сообщение");
            showPushNotification(CHANNEL_CHAT_ID, senderName, text, "chat");
        } catch (Exception e) {
            Log.e(TAG, "Error processing PM socket message", e);
        }
    };

    private final Emitter.Listener onNewOrder = args -> {
        try {
            if (args.length == 0) return;
            JSONObject data = (JSONObject) args[0];
            
            SharedPreferences prefs = getSharedPreferences("notif_prefs", MODE_PRIVATE);
            boolean enabled = prefs.getBoolean("notif_orders_enabled", true);
            if (!enabled) return;

            String title = getString(R.string.notif_new_order_title);
            // The description falls back to "text", then to a fixed placeholder. The order ID
            // below falls back from "id" to "_id", then to an empty string.
            String description = data.optString("description", data.optString("text", "Новый заказ!"));
            String price = data.optString("price", "");
            double distance = data.optDouble("distance", -1);
            String orderId = data.optString("id", data.optString("_id", ""));

            // Example: price "500" and distance 2.36 give "💰 500 | 📍 2.4 км" and a newline before
            // the description. An empty price is dropped, and a missing distance (-1) or a zero
            // distance is dropped. String.format uses the default locale, so the decimal separator
            // can be a comma.
            StringBuilder fullText = new StringBuilder();
            if (!price.isEmpty()) fullText.append("💰 ").append(price).append(" | ");
            if (distance > 0) fullText.append("📍 ").append(String.format("%.1f км", distance)).append("\n");
            fullText.append(description);

            showOrderPushNotification(CHANNEL_ORDERS_ID, title, fullText.toString(), orderId);
        } catch (Exception e) {
            Log.e(TAG, "Error processing order socket message", e);
        }
    };

    /**
     * Builds a maximum-priority order notification whose tap opens HomeActivity with
     * "open_order_id". The fixed ID 200 makes each new order notification replace the previous
     * one.
     */
    private void showOrderPushNotification(String channelId, String title, String text, String orderId) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        SharedPreferences prefs = getSharedPreferences("notif_prefs", MODE_PRIVATE);
        String soundUriStr = prefs.getString("notif_sound_orders", null);
        Uri soundUri = soundUriStr != null ? Uri.parse(soundUriStr) : android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION);

        long[] vibratePattern = new long[]{0, 500, 200, 500, 200, 500}; // Strong vibration for orders

        Intent intent = new Intent(this, com.dordavo.dordavo78.HomeActivity.class);
        intent.putExtra("open_order_id", orderId);
        // NEW_TASK is required to start an activity from a service context. CLEAR_TOP brings an
        // existing HomeActivity to the top instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The truncated current time gives each order a distinct request code, so its own order ID
        // extra is kept rather than overwritten by FLAG_UPDATE_CURRENT. Two calls in the same
        // millisecond would share one code.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_robot)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_EVENT)
                .setSound(soundUri)
                .setVibrate(vibratePattern)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build();

        // On API 26+ the channel settings, not setSound or setVibrate, control the notification's
        // own alert. The direct ringtone and vibration calls below play regardless of the channel.
        // On older versions the builder's sound may play as well.
        manager.notify(200, notification);
        playNotificationSound("orders");
        triggerVibration(vibratePattern);
    }

    /**
     * Posts a high-priority message notification with a time-based ID, so successive notifications
     * stack instead of replacing each other.
     */
    private void showPushNotification(String channelId, String title, String text, String soundType) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        
        SharedPreferences prefs = getSharedPreferences("notif_prefs", MODE_PRIVATE);
        // The preference key is derived from soundType, for example "notif_sound_chat". When the
        // key is absent, the default notification sound is used.
        String soundUriStr = prefs.getString("notif_sound_" + soundType, null);
        Uri soundUri = soundUriStr != null ? Uri.parse(soundUriStr) : android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION);

        long[] vibratePattern;
        // Only "orders" gets the long pattern; "chat" and "system" get the short one.
        if ("orders".equals(soundType)) {
            vibratePattern = new long[]{0, 500, 200, 500, 200, 500}; // Long alert for orders
        } else {
            vibratePattern = new long[]{0, 200, 100, 200}; // Short alert for chat
        }

        Intent intent = new Intent(this, com.dordavo.dordavo78.HomeActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one
        // PendingIntent that carries no extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_robot)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setSound(soundUri)
                .setVibrate(vibratePattern)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        int notifId = (int) System.currentTimeMillis();
        manager.notify(notifId, builder.build());

        playNotificationSound(soundType);
        triggerVibration(vibratePattern);
    }

    /**
     * A repeat index of -1 plays the pattern once. The pattern alternates off and on durations
     * starting with a delay, so {0,200,100,200} means buzz 200 ms, pause 100 ms, buzz 200 ms.
     */
    private void triggerVibration(long[] pattern) {
        android.os.Vibrator v = (android.os.Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (v != null && v.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(android.os.VibrationEffect.createWaveform(pattern, -1));
            } else {
                v.vibrate(pattern, -1);
            }
        }
    }

    /**
     * Plays the ringtone directly, chosen the same way as the notification sound. getRingtone can
     * return null, and any playback exception is swallowed.
     */
    private void playNotificationSound(String type) {
        SharedPreferences prefs = getSharedPreferences("notif_prefs", MODE_PRIVATE);
        String soundUriStr = prefs.getString("notif_sound_" + type, null);
        try {
            Uri soundUri = soundUriStr != null ? Uri.parse(soundUriStr) : android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION);
            android.media.Ringtone r = android.media.RingtoneManager.getRingtone(this, soundUri);
            if (r != null) r.play();
        } catch (Exception ignored) {}
    }

    private void sendLocationToServer(Location location) {
        Log.d(TAG, "Sending location: " + location.getLatitude() + ", " + location.getLongitude());

        try {
            // Пытаемся отправить через WebSocket
            if (socketManager.isConnected()) {
                JSONObject data = new JSONObject();
                data.put("lat", location.getLatitude());
                data.put("lon", location.getLongitude());
                socketManager.emit("locationUpdate", data);
                socketManager.emit("location-update", data); // Try both naming conventions
            }

            // Также отправляем через REST API
            Map<String, Double> locMap = new HashMap<>();
            locMap.put("lat", location.getLatitude());
            locMap.put("lon", location.getLongitude());
            // enqueue runs the request asynchronously. Failures are only logged, and there is no
            // retry.
            ApiClient.user().updateLocation(locMap).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    if (response.isSuccessful()) {
                        Log.d(TAG, "API location update: SUCCESS");
                    } else {
                        Log.e(TAG, "API location update failed: " + response.code());
                        try {
                            // errorBody can be read only once, and reading it here consumes it.
                            if (response.errorBody() != null)
                                Log.e(TAG, "Error body: " + response.errorBody().string());
                        } catch (Exception ignored) {
                        }
                    }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    Log.e(TAG, "API location update error", t);
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "Error processing location data", e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand called");
        try {
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(getString(R.string.notification_title_active))
                    .setContentText(getString(R.string.notification_text_active))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setOngoing(true)
                    .build();

            Log.d(TAG, "Starting foreground with type LOCATION...");
            // API 34+ and API 29+ both pass the location service type, and only versions below 29
            // use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(1, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(1, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(1, notification);
            }
            startLocationUpdates();
        } catch (Exception e) {
            Log.e(TAG, "CRITICAL ERROR: FAILED TO START FOREGROUND SERVICE", e);
            // Fallback if everything crashes
            try {
                Notification n = new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setContentTitle(getString(R.string.app_name))
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .build();
                startForeground(1, n);
                startLocationUpdates();
            } catch (Exception e2) {
                stopSelf();
            }
        }
        return START_STICKY;
    }

    private void startLocationUpdates() {
        Log.d(TAG, "Requesting location updates...");
        // The desired interval is 10 s, and updates may arrive as often as every 5 s when
        // available.
        LocationRequest locationRequest = new LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, 10000)
                .setMinUpdateIntervalMillis(5000)
                .build();

        // The service stops instead of running without fine location permission. The
        // SecurityException catch below covers the permission being revoked between this check and
        // the request.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "ACCESS_FINE_LOCATION permission missing! Cannot start updates.");
            stopSelf();
            return;
        }

        try {
            // Callbacks arrive on the main looper, so sendLocationToServer runs on the main
            // thread. Its network call is enqueued and does not block.
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
            Log.d(TAG, "Location updates requested successfully");
        } catch (SecurityException e) {
            Log.e(TAG, "Location permission missing", e);
            stopSelf();
        }
    }

    private void createNotificationChannels() {
        // Below API 26 no channels are created, and the channel IDs passed to the builders are
        // ignored. Creating an existing channel again does not change its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            
            // System Service Channel (Low Priority)
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Статус активности",
                    NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(serviceChannel);

            // Orders Channel (High Priority - Sound & Vibration)
            NotificationChannel ordersChannel = new NotificationChannel(
                    CHANNEL_ORDERS_ID,
                    getString(R.string.notif_channel_orders),
                    NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(ordersChannel);

            // Chat Channel (High Priority - Sound & Vibration)
            NotificationChannel chatChannel = new NotificationChannel(
                    CHANNEL_CHAT_ID,
                    getString(R.string.notif_channel_chat),
                    NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(chatChannel);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listeners are final fields, so off receives the same instances that on registered
        // and each registration is actually removed.
        fusedLocationClient.removeLocationUpdates(locationCallback);
        socketManager.off("chat-message", onNewChatMessage);
        socketManager.off("message", onNewChatMessage);
        socketManager.off("private-message", onNewPrivateMessage);
        socketManager.off("order-created", onNewOrder);
        socketManager.off("new-order", onNewOrder);
        socketManager.off("rating-update", onRatingUpdate);
        socketManager.off("subscription-alert", onSubscriptionAlert);
    }
}
