/*
 * Backend stand-in: the in-memory state of the road-assistance service (users, general chat,
 * private messages, orders, services, transactions, uploads) and the JSON the app reads, in the
 * keys of the app's DTOs. Not the real service.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class Store {

    /** Where the socket events go; SocketHub in a running server. */
    interface Events {
        void chatMessage(ChatMessage message);

        void toUser(long userId, String event, Map<String, Object> payload);

        void toAll(String event, Map<String, Object> payload);
    }

    static final double REFERRAL_REWARD = 100;
    static final double RATING_PER_ORDER = 5;
    static final double RATING_PER_VOTE_TOKEN = 10;

    static class User {
        long id;
        String email, password, name, phone, about, requisites, avatarUrl, inviteCode, webhookUrl, fcmToken;
        /** One token per sign-in, so several devices stay signed in together. */
        final List<String> tokens = new ArrayList<>();
        String createdAt;
        boolean active, blocked;
        Double latitude, longitude;
        double bid, rating, balance;
        int voteTokens = 1;
        Long referrerId;
    }

    static class ChatMessage {
        long id, userId;
        String text, createdAt;
        Long parentId;
        Object metadata;
        boolean pinned;
        final Set<Long> readBy = new HashSet<>();
    }

    static class PrivateMessage {
        long id, fromUserId, toUserId;
        String text, createdAt;
        Long parentId;
        Object metadata;
        boolean read;
        final Set<Long> deletedFor = new HashSet<>();
    }

    static class Order {
        long id, authorId;
        Long assignedTo;
        String title, address, description, phone, assignmentStrategy, requisites, status, createdAt, finishedAt;
        Double cost, costMax, bid, lat, lon;
        Integer priceType, isFrom, bidType;
    }

    static class Service {
        long id;
        String name, description;
        double basePrice, currentFairPrice;
        int totalVotes, stepPrice = 50;
    }

    static class Transaction {
        long id, userId;
        double amount;
        String description, createdAt;
    }

    static class Upload {
        final String contentType;
        final byte[] bytes;

        Upload(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    final String baseUrl;
    Events events;
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<Long, ChatMessage> chat = new LinkedHashMap<>();
    final Map<Long, PrivateMessage> privates = new LinkedHashMap<>();
    final Map<Long, Order> orders = new LinkedHashMap<>();
    final Map<Long, Service> services = new LinkedHashMap<>();
    final List<Transaction> transactions = new ArrayList<>();
    final Map<String, Upload> uploads = new LinkedHashMap<>();
    private long nextId = 1;
    private long nextUserId = 1;

    Store(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    long nextId() {
        return nextId++;
    }

    static String now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
    }

    /** A JSON object from key, value pairs, in that order. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> j = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]);
        return j;
    }

    static boolean isAdmin(User u) {
        return u.id == 1;
    }

    static void requireAdmin(User caller) {
        if (!isAdmin(caller)) throw new StubBackend.HttpError(403, "Доступ только для администратора");
    }

    // --- users ---

    User authenticate(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) throw new StubBackend.HttpError(401, "Unauthorized");
        User u = byToken(authorization.substring(7).trim());
        if (u == null) throw new StubBackend.HttpError(401, "Unauthorized");
        if (u.blocked) throw new StubBackend.HttpError(403, "Пользователь заблокирован");
        return u;
    }

    User byToken(String token) {
        for (User u : users.values()) if (u.tokens.contains(token)) return u;
        return null;
    }

    User byEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    User byInviteCode(String code) {
        for (User u : users.values()) if (code.equalsIgnoreCase(u.inviteCode)) return u;
        return null;
    }

    User user(long id) {
        User u = users.get(id);
        if (u == null) throw new StubBackend.HttpError(404, "Пользователь не найден");
        return u;
    }

    User register(String email, String password, String inviteCode) {
        if (email == null || email.isBlank() || password == null || password.isEmpty()) {
            throw new StubBackend.HttpError(400, "Укажите email и пароль");
        }
        if (byEmail(email) != null) throw new StubBackend.HttpError(400, "Пользователь с таким email уже существует");
        User referrer = null;
        if (inviteCode != null && !inviteCode.isBlank()) {
            referrer = byInviteCode(inviteCode.trim());
            if (referrer == null) throw new StubBackend.HttpError(400, "Неверный код приглашения");
        }
        User u = new User();
        u.id = nextUserId++;
        u.email = email.trim();
        u.password = password;
        u.name = email.split("@")[0];
        u.createdAt = now();
        u.inviteCode = "INV" + u.id + UUID.randomUUID().toString().substring(0, 4).toUpperCase();
        u.tokens.add(UUID.randomUUID().toString());
        users.put(u.id, u);
        if (referrer != null) {
            u.referrerId = referrer.id;
            credit(referrer, REFERRAL_REWARD, "Бонус за приглашение: " + u.name);
        }
        return u;
    }

    User login(String email, String password) {
        User u = email == null ? null : byEmail(email);
        if (u == null) throw new StubBackend.HttpError(401, "Пользователь не найден");
        if (!u.password.equals(password)) throw new StubBackend.HttpError(401, "Неверный пароль");
        if (u.blocked) throw new StubBackend.HttpError(403, "Пользователь заблокирован");
        u.tokens.add(UUID.randomUUID().toString());
        return u;
    }

    void credit(User u, double amount, String description) {
        u.balance += amount;
        Transaction t = new Transaction();
        t.id = nextId();
        t.userId = u.id;
        t.amount = amount;
        t.description = description;
        t.createdAt = now();
        transactions.add(t);
    }

    void setLocation(User u, double lat, double lon) {
        u.latitude = lat;
        u.longitude = lon;
        events.toAll("user-location", obj("userId", u.id, "lat", lat, "lon", lon));
    }

    void statusChanged(User u) {
        events.toAll("user_status_changed", obj("userId", u.id, "is_active", u.active));
    }

    Map<String, Object> userJson(User u) {
        return obj("id", u.id, "name", u.name, "email", u.email, "phone", u.phone, "avatarUrl", u.avatarUrl,
                "role", isAdmin(u) ? "admin" : "master", "is_active", u.active, "latitude", u.latitude,
                "longitude", u.longitude, "bid", u.bid, "about", u.about, "requisites", u.requisites,
                "rating", u.rating, "balance", u.balance, "inviteCode", u.inviteCode, "createdAt", u.createdAt,
                "blocked", u.blocked);
    }

    // --- general chat ---

    ChatMessage postChat(User author, String text, Long parentId, Object metadata) {
        if (text == null || text.isBlank()) throw new StubBackend.HttpError(400, "Пустое сообщение");
        ChatMessage m = new ChatMessage();
        m.id = nextId();
        m.userId = author.id;
        m.text = text;
        m.parentId = parentId;
        m.metadata = metadata;
        m.createdAt = now();
        m.readBy.add(author.id);
        chat.put(m.id, m);
        events.chatMessage(m);
        return m;
    }

    ChatMessage chatMessage(long id) {
        ChatMessage m = chat.get(id);
        if (m == null) throw new StubBackend.HttpError(404, "Сообщение не найдено");
        return m;
    }

    /** An image upload of this server posted as a message is an IMAGE message. */
    private String typeOf(String text) {
        if (text != null && text.startsWith(baseUrl + "uploads/")) {
            Upload up = uploads.get(text.substring(baseUrl.length()));
            if (up != null && up.contentType.startsWith("image")) return "IMAGE";
        }
        return "TEXT";
    }

    Map<String, Object> chatJson(ChatMessage m, long viewer) {
        // My own message counts as read once someone else has read it.
        boolean read = m.userId == viewer ? m.readBy.size() > 1 : m.readBy.contains(viewer);
        return chatShaped(m.id, m.userId, m.text, m.createdAt, viewer, read, m.pinned, m.parentId, m.metadata);
    }

    /** A message in the general chat's keys, the shape private messages take too. */
    private Map<String, Object> chatShaped(long id, long authorId, String text, String createdAt, long viewer,
                                           boolean read, boolean pinned, Long parentId, Object metadata) {
        User author = users.get(authorId);
        return obj("id", id, "userId", authorId, "userName", author != null ? author.name : null,
                "userAvatarUrl", author != null ? author.avatarUrl : null, "text", text, "createdAt", createdAt,
                "isMine", authorId == viewer, "is_read", read, "type", typeOf(text), "pinned", pinned,
                "parentId", parentId, "metadata", metadata);
    }

    // --- private messages ---

    PrivateMessage postPrivate(User from, long toUserId, String text, Long parentId, Object metadata) {
        User to = user(toUserId);
        if (text == null || text.isBlank()) throw new StubBackend.HttpError(400, "Пустое сообщение");
        PrivateMessage p = new PrivateMessage();
        p.id = nextId();
        p.fromUserId = from.id;
        p.toUserId = to.id;
        p.text = text;
        p.parentId = parentId;
        p.metadata = metadata;
        p.createdAt = now();
        privates.put(p.id, p);
        events.toUser(to.id, "private-message", privateAsChatJson(p, to.id));
        return p;
    }

    boolean between(PrivateMessage p, long a, long b) {
        return (p.fromUserId == a && p.toUserId == b) || (p.fromUserId == b && p.toUserId == a);
    }

    Map<String, Object> privateJson(PrivateMessage p, long viewer) {
        User from = users.get(p.fromUserId);
        User to = users.get(p.toUserId);
        return obj("id", p.id, "fromUserId", p.fromUserId, "toUserId", p.toUserId,
                "fromUserName", from != null ? from.name : null, "toUserName", to != null ? to.name : null,
                "fromUserAvatarUrl", from != null ? from.avatarUrl : null, "toUserAvatarUrl", to != null ? to.avatarUrl : null,
                "text", p.text, "createdAt", p.createdAt, "isMine", p.fromUserId == viewer, "parentId", p.parentId,
                "metadata", p.metadata);
    }

    /** A private message in the general chat's keys, as chat/private/{userId} and "private-message" give it. */
    Map<String, Object> privateAsChatJson(PrivateMessage p, long viewer) {
        return chatShaped(p.id, p.fromUserId, p.text, p.createdAt, viewer, p.read, false, p.parentId, p.metadata);
    }

    // --- orders ---

    Order order(long id) {
        Order o = orders.get(id);
        if (o == null) throw new StubBackend.HttpError(404, "Заказ не найден");
        return o;
    }

    Map<String, Object> orderJson(Order o) {
        User author = users.get(o.authorId);
        // A whole amount goes out as an integer, as a money column gives it (1200, not 1200.0).
        Object price = o.cost != null && o.cost % 1 == 0 ? (Object) o.cost.longValue() : o.cost;
        return obj("id", o.id, "title", o.title, "description", o.description, "status", o.status, "lat", o.lat,
                "lon", o.lon, "address", o.address, "phone", o.phone, "price", price, "costMax", o.costMax,
                "priceType", o.priceType, "isFrom", o.isFrom, "bid", o.bid, "bidType", o.bidType,
                "authorId", o.authorId, "authorName", author != null ? author.name : null, "assignedTo", o.assignedTo,
                "assignment_strategy", o.assignmentStrategy, "createdAt", o.createdAt, "finishedAt", o.finishedAt,
                "requisites", o.requisites);
    }

    Map<String, Object> serviceJson(Service s) {
        return obj("id", s.id, "name", s.name, "description", s.description, "base_price", s.basePrice,
                "current_fair_price", s.currentFairPrice, "total_votes", s.totalVotes, "step_price", s.stepPrice);
    }

    Map<String, Object> transactionJson(Transaction t) {
        return obj("id", t.id, "amount", t.amount, "description", t.description, "createdAt", t.createdAt);
    }

    static Object metadataOf(JsonObject body) {
        JsonElement meta = body.get("metadata");
        return meta == null || meta.isJsonNull() ? null : StubBackend.GSON.fromJson(meta, Object.class);
    }
}
