/*
 * Keeps one process-wide Socket.IO connection and authenticates it with the stored access token.
 * The first getInstance call creates the socket and starts connecting it. reset() replaces it with
 * a fresh socket so that a changed token takes effect. On each connect event an authenticate event
 * carrying the current token is emitted. Other classes subscribe and send through on, off and
 * emit, which forward to whichever socket object is current.
 */
package com.dordavo.dordavo78.network;

import android.content.Context;
import android.util.Log;

import com.dordavo.dordavo78.data.TokenStore;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;

import org.json.JSONObject;

public class WebSocketManager {

    private static final String TAG = "WebSocketManager";
    private static WebSocketManager instance;

    private Socket socket;
    /**
     * Only the application context is kept, so the singleton never holds on to an Activity.
     */
    private final Context context;

    private WebSocketManager(Context context) {
        this.context = context.getApplicationContext();
        setupSocket();
    }

    /**
     * Synchronized so that concurrent first calls cannot create two sockets; the context passed on
     * later calls is ignored.
     */
    public static synchronized WebSocketManager getInstance(Context context) {
        if (instance == null) {
            instance = new WebSocketManager(context);
        }
        return instance;
    }

    /**
     * Принудительно переподключает сокет с новыми данными (токеном)
     */
    public void reset() {
        // Listeners added through on() stay bound to the old socket object; the new socket starts
        // with only the handlers that setupSocket registers.
        disconnect();
        setupSocket();
        connect();
    }

    private void setupSocket() {
        try {
            String token = TokenStore.getAccessToken(context);
            String url = System.getProperty("dordavo.socket.url", "https://api.roadassist.example/");

            Log.d(TAG, "Connecting to socket: " + url + " | Token: " + (token != null));

            IO.Options options = new IO.Options();
            // forceNew makes the client open a new underlying manager instead of reusing one
            // cached for the same URL, so a reset gets a genuinely new connection.
            options.forceNew = true;
            options.reconnection = true;

            // Создаем сокет
            this.socket = IO.socket(url, options);

            this.socket.on("connect", args -> {
                Log.d(TAG, "Socket.io connected! ✅ Sending auth message...");
                try {
                    // The token is read again here rather than captured at setup, so every
                    // automatic reconnect authenticates with the token stored at that moment.
                    String currentToken = TokenStore.getAccessToken(context);
                    if (currentToken != null) {
                        // Отправляем авторизационное сообщение ПОСЛЕ успешного handshake
                        JSONObject authObj = new JSONObject();
                        authObj.put("action", "authenticate");
                        authObj.put("token", currentToken);
                        this.socket.emit("authenticate", authObj);
                    } else {
                        Log.w(TAG, "Cannot authenticate: Token is null");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Auth emit error", e);
                }
            }).on("authenticated", args -> {
                Log.d(TAG, "Socket Authenticated! 🗝️");
            }).on("disconnect", args -> {
                Log.d(TAG, "Socket disconnected! ❌");
            }).on("connect_error", args -> {
                Log.e(TAG, "Socket error: " + (args.length > 0 ? args[0] : "unknown"));
            });

            this.socket.connect();

        } catch (URISyntaxException e) {
            Log.e(TAG, "WebSocket URL error", e);
        }
    }

    public void connect() {
        if (this.socket != null && !this.socket.connected()) {
            this.socket.connect();
        }
    }

    public void disconnect() {
        if (this.socket != null) {
            this.socket.disconnect();
        }
    }

    public void on(String event, Emitter.Listener listener) {
        if (socket != null) socket.on(event, listener);
    }

    public void off(String event) {
        if (socket != null) socket.off(event);
    }

    public void off(String event, Emitter.Listener listener) {
        if (socket != null) socket.off(event, listener);
    }

    public void emit(String event, Object... args) {
        // Events emitted while the socket is disconnected are dropped, not queued.
        if (socket != null && socket.connected()) {
            socket.emit(event, args);
        }
    }

    public boolean isConnected() {
        return socket != null && socket.connected();
    }
}
