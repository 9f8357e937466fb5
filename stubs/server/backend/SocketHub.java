/*
 * Backend stand-in: the Socket.IO side of the service (netty-socketio). A client binds itself to a
 * user with "authenticate" {token}; the server then sends it chat, private-message, order,
 * location, typing and status events. Not the real service.
 */
package backend;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class SocketHub implements Store.Events {

    private final Store store;
    private final SocketIOServer io;
    private final Map<UUID, Long> clientUser = new ConcurrentHashMap<>();

    SocketHub(Store store, int port) {
        this.store = store;
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        io = new SocketIOServer(config);
        // The app sends some events with a Gson JsonObject, which arrives as the string "{}", so
        // every listener takes Object.
        io.addEventListener("authenticate", Object.class, (client, data, ack) -> {
            Object token = map(data).get("token");
            Store.User user;
            synchronized (store) {
                user = token == null ? null : store.byToken(token.toString());
            }
            if (user == null || user.blocked) {
                client.sendEvent("unauthorized", Store.obj("message", "Invalid token"));
                return;
            }
            clientUser.put(client.getSessionId(), user.id);
            client.sendEvent("authenticated", Store.obj("userId", user.id));
            synchronized (store) {
                store.statusChanged(user);
            }
        });
        io.addEventListener("typing", Object.class, (client, data, ack) -> {
            Long userId = clientUser.get(client.getSessionId());
            if (userId == null) return;
            Store.User user;
            synchronized (store) {
                user = store.users.get(userId);
            }
            if (user == null) return;
            for (SocketIOClient other : io.getAllClients()) {
                if (!other.getSessionId().equals(client.getSessionId())) other.sendEvent("typing", Store.obj("userId", userId, "name", user.name));
            }
        });
        for (String event : new String[]{"locationUpdate", "location-update"}) {
            io.addEventListener(event, Object.class, (client, data, ack) -> {
                Long userId = clientUser.get(client.getSessionId());
                Map<String, Object> m = map(data);
                if (userId == null || m.get("lat") == null || m.get("lon") == null) return;
                synchronized (store) {
                    Store.User user = store.users.get(userId);
                    if (user != null) {
                        store.setLocation(user, Double.parseDouble(m.get("lat").toString()), Double.parseDouble(m.get("lon").toString()));
                    }
                }
            });
        }
        io.addEventListener("read_all", Object.class, (client, data, ack) -> {
            Long userId = clientUser.get(client.getSessionId());
            if (userId == null) return;
            synchronized (store) {
                for (Store.ChatMessage m : store.chat.values()) m.readBy.add(userId);
            }
        });
        io.addDisconnectListener(client -> {
            Long userId = clientUser.remove(client.getSessionId());
            if (userId == null) return;
            synchronized (store) {
                Store.User user = store.users.get(userId);
                if (user != null) store.statusChanged(user);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object data) {
        if (data instanceof Map) return (Map<String, Object>) data;
        if (data instanceof String && ((String) data).trim().startsWith("{")) {
            return StubBackend.GSON.fromJson((String) data, Map.class);
        }
        return new LinkedHashMap<>();
    }

    void start() {
        io.start();
    }

    void stop() {
        io.stop();
    }

    /** Each client gets the message with isMine and is_read as its own user sees them. */
    @Override
    public void chatMessage(Store.ChatMessage message) {
        for (SocketIOClient client : io.getAllClients()) {
            Long userId = clientUser.get(client.getSessionId());
            client.sendEvent("chat-message", store.chatJson(message, userId != null ? userId : 0));
        }
    }

    @Override
    public void toUser(long userId, String event, Map<String, Object> payload) {
        for (SocketIOClient client : io.getAllClients()) {
            if (Long.valueOf(userId).equals(clientUser.get(client.getSessionId()))) client.sendEvent(event, payload);
        }
    }

    @Override
    public void toAll(String event, Map<String, Object> payload) {
        io.getBroadcastOperations().sendEvent(event, payload);
    }
}
