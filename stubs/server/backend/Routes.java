/*
 * Backend stand-in: every REST endpoint of the app's network/*Api.java interfaces, at the same
 * paths, answering from Store. Not the real service.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static backend.Store.obj;

import backend.Store.ChatMessage;
import backend.Store.Order;
import backend.Store.PrivateMessage;
import backend.Store.Service;
import backend.Store.User;

class Routes {

    private final StubBackend server;
    private final Store store;

    Routes(StubBackend server) {
        this.server = server;
        this.store = server.store;
    }

    private static String str(JsonObject o, String... keys) {
        for (String k : keys) {
            JsonElement e = o.get(k);
            if (e != null && !e.isJsonNull()) return e.getAsString();
        }
        return null;
    }

    private static Double num(JsonObject o, String... keys) {
        String s = str(o, keys);
        return s == null || s.isEmpty() ? null : Double.valueOf(s);
    }

    private static Integer integer(JsonObject o, String key) {
        Double d = num(o, key);
        return d == null ? null : d.intValue();
    }

    private static Long parentId(JsonObject o) {
        Double d = num(o, "parentId");
        return d == null ? null : d.longValue();
    }

    private static <T> List<T> page(List<T> all, int limit, int offset) {
        int from = Math.min(Math.max(offset, 0), all.size());
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + Math.max(limit, 0))));
    }

    /** The newest page (offset counted from the newest), oldest first as a chat shows it. */
    private static <T> List<T> newestPage(java.util.Collection<T> all, StubBackend.Req req) {
        List<T> newestFirst = new ArrayList<>(all);
        java.util.Collections.reverse(newestFirst);
        List<T> page = page(newestFirst, req.intQuery("limit", 50), req.intQuery("offset", 0));
        java.util.Collections.reverse(page);
        return page;
    }

    private Map<String, Object> auth(User u) {
        return obj("token", u.tokens.get(u.tokens.size() - 1), "user", store.userJson(u));
    }

    private List<Map<String, Object>> usersJson(Iterable<User> users) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (User u : users) out.add(store.userJson(u));
        return out;
    }

    /** The first file part of a multipart body, stored and served back under uploads/. */
    private String upload(StubBackend.Req req) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(req.contentType == null ? "" : req.contentType);
        if (!b.find()) throw new StubBackend.HttpError(400, "Ожидается multipart/form-data");
        String body = new String(req.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split("--" + Pattern.quote(b.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split);
            Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) continue;
            Matcher type = Pattern.compile("(?i)Content-Type:\\s*(\\S+)").matcher(headers);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            String fileName = name.group(1).replaceAll("[^A-Za-z0-9._-]", "_");
            String path = "uploads/" + store.nextId() + "-" + (fileName.isEmpty() ? "file" : fileName);
            store.uploads.put(path, new Store.Upload(type.find() ? type.group(1) : "application/octet-stream",
                    content.getBytes(StandardCharsets.ISO_8859_1)));
            return path;
        }
        throw new StubBackend.HttpError(400, "Файл не передан");
    }

    void register() {
        // --- auth ---
        server.openRoute("POST", "auth/register", req -> {
            JsonObject b = req.json();
            return auth(store.register(str(b, "email"), str(b, "password"), str(b, "inviteCode")));
        });
        server.openRoute("POST", "auth/login", req -> {
            JsonObject b = req.json();
            return auth(store.login(str(b, "email"), str(b, "password")));
        });
        server.openRoute("GET", "(uploads/.+)", req -> {
            Store.Upload up = store.uploads.get(req.path.group(1));
            if (up == null) throw new StubBackend.HttpError(404, "Файл не найден");
            return up;
        });

        // --- users ---
        server.route("GET", "users", req -> {
            List<User> all = new ArrayList<>(store.users.values());
            return usersJson(page(all, req.intQuery("limit", 20), req.intQuery("offset", 0)));
        });
        server.route("GET", "users/me", req -> store.userJson(req.caller));
        server.route("PATCH", "users/me", req -> {
            JsonObject b = req.json();
            User u = req.caller;
            if (b.has("name")) u.name = str(b, "name");
            if (b.has("phone")) u.phone = str(b, "phone");
            if (b.has("about")) u.about = str(b, "about");
            if (b.has("requisites")) u.requisites = str(b, "requisites");
            if (b.has("fcmToken") || b.has("fcm_token")) u.fcmToken = str(b, "fcmToken", "fcm_token");
            if (b.has("invite_code")) {
                String code = str(b, "invite_code");
                User owner = code == null ? null : store.byInviteCode(code);
                if (code == null || code.isBlank() || (owner != null && owner != u)) {
                    throw new StubBackend.HttpError(400, "Код приглашения занят");
                }
                u.inviteCode = code.trim();
            }
            Double lat = num(b, "latitude"), lon = num(b, "longitude");
            if (lat != null && lon != null) store.setLocation(u, lat, lon);
            if (b.has("is_active")) {
                boolean active = Boolean.parseBoolean(str(b, "is_active"));
                if (active != u.active) {
                    u.active = active;
                    store.statusChanged(u);
                }
            }
            return store.userJson(u);
        });
        server.route("GET", "users/referrals", req -> {
            List<User> referrals = new ArrayList<>();
            for (User u : store.users.values()) if (u.referrerId != null && u.referrerId == req.caller.id) referrals.add(u);
            return usersJson(referrals);
        });
        server.route("GET", "users/map", req -> {
            List<User> located = new ArrayList<>();
            for (User u : store.users.values()) if (u.latitude != null && u.longitude != null) located.add(u);
            return usersJson(located);
        });
        server.route("POST", "users/me/avatar", req -> {
            req.caller.avatarUrl = store.baseUrl + upload(req);
            return store.userJson(req.caller);
        });
        server.route("PATCH", "users/location", req -> {
            JsonObject b = req.json();
            Double lat = num(b, "lat"), lon = num(b, "lon");
            if (lat == null || lon == null) throw new StubBackend.HttpError(400, "Нужны lat и lon");
            store.setLocation(req.caller, lat, lon);
            return null;
        });
        server.route("POST", "users/me/webhook", req -> {
            String url = str(req.json(), "webhook_url");
            if (url == null || !url.startsWith("http")) throw new StubBackend.HttpError(400, "Некорректный URL");
            req.caller.webhookUrl = url;
            return null;
        });
        server.route("GET", "users/transactions", req -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (int i = store.transactions.size() - 1; i >= 0; i--) {
                Store.Transaction t = store.transactions.get(i);
                if (t.userId == req.caller.id) out.add(store.transactionJson(t));
            }
            return out;
        });
        server.route("GET", "rating/top", req -> {
            List<User> all = new ArrayList<>(store.users.values());
            all.sort(Comparator.comparingDouble((User u) -> -u.rating).thenComparingLong(u -> u.id));
            return usersJson(page(all, req.intQuery("limit", 100), 0));
        });
        // Billing service: never pays here; the refusal also reaches the caller's socket.
        server.route("POST", "subscriptions/pay", req -> {
            String refusal = "Недостаточно средств для оплаты подписки";
            store.events.toUser(req.caller.id, "subscription-alert", obj("message", refusal));
            throw new StubBackend.HttpError(402, refusal);
        });
        server.route("GET", "admin/users", req -> {
            Store.requireAdmin(req.caller);
            return usersJson(store.users.values());
        });
        server.route("DELETE", "admin/users/(\\d+)", req -> {
            Store.requireAdmin(req.caller);
            long id = store.user(req.id(1)).id;
            store.users.remove(id);
            // As a database's cascade would: the user's private messages go too.
            store.privates.values().removeIf(p -> p.fromUserId == id || p.toUserId == id);
            return null;
        });
        server.route("POST", "admin/users/(\\d+)/block", req -> {
            Store.requireAdmin(req.caller);
            User u = store.user(req.id(1));
            if (Store.isAdmin(u)) throw new StubBackend.HttpError(400, "Нельзя заблокировать администратора");
            u.blocked = true;
            return null;
        });

        // --- general chat ---
        server.route("GET", "chat/messages", req -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (ChatMessage m : newestPage(store.chat.values(), req)) out.add(store.chatJson(m, req.caller.id));
            return out;
        });
        server.route("POST", "chat/messages", req -> {
            JsonObject b = req.json();
            return store.chatJson(store.postChat(req.caller, str(b, "text"), parentId(b), Store.metadataOf(b)), req.caller.id);
        });
        server.route("GET", "chat/messages/search", req -> {
            String q = req.query.getOrDefault("search", "").toLowerCase();
            List<ChatMessage> found = new ArrayList<>();
            for (ChatMessage m : store.chat.values()) if (m.text.toLowerCase().contains(q)) found.add(m);
            List<Map<String, Object>> out = new ArrayList<>();
            for (ChatMessage m : page(found, req.intQuery("limit", 50), req.intQuery("offset", 0))) out.add(store.chatJson(m, req.caller.id));
            return obj("messages", out, "total", found.size());
        });
        server.route("GET", "chat/messages/pinned", req -> {
            for (ChatMessage m : store.chat.values()) if (m.pinned) return store.chatJson(m, req.caller.id);
            throw new StubBackend.HttpError(404, "Нет закреплённого сообщения");
        });
        server.route("PUT", "chat/messages/(\\d+)", req -> {
            ChatMessage m = store.chatMessage(req.id(1));
            String text = str(req.json(), "text");
            if (text == null || text.isBlank()) throw new StubBackend.HttpError(400, "Пустое сообщение");
            m.text = text;
            return store.chatJson(m, req.caller.id);
        });
        server.route("DELETE", "chat/messages/(\\d+)", req -> {
            ChatMessage m = store.chatMessage(req.id(1));
            if (m.userId != req.caller.id && !Store.isAdmin(req.caller)) throw new StubBackend.HttpError(403, "Можно удалить только своё сообщение");
            store.chat.remove(m.id);
            return null;
        });
        server.route("POST", "chat/messages/(\\d+)/pin", req -> {
            Store.requireAdmin(req.caller);
            ChatMessage m = store.chatMessage(req.id(1));
            for (ChatMessage other : store.chat.values()) other.pinned = false;
            m.pinned = true;
            store.events.toAll("message_pinned", obj("id", m.id));
            return null;
        });
        server.route("DELETE", "chat/messages/(\\d+)/pin", req -> {
            Store.requireAdmin(req.caller);
            store.chatMessage(req.id(1)).pinned = false;
            store.events.toAll("message_unpinned", obj("id", req.id(1)));
            return null;
        });
        server.route("POST", "chat/upload", req -> obj("url", store.baseUrl + upload(req)));
        server.route("DELETE", "admin/chat/messages/clear", req -> {
            Store.requireAdmin(req.caller);
            store.chat.clear();
            store.events.toAll("chat_cleared", obj());
            return null;
        });

        // --- private messages ---
        server.route("POST", "chat/private", req -> {
            JsonObject b = req.json();
            Double to = num(b, "toUserId");
            if (to == null) throw new StubBackend.HttpError(400, "Не указан получатель");
            PrivateMessage p = store.postPrivate(req.caller, to.longValue(), str(b, "text"), parentId(b), Store.metadataOf(b));
            return store.privateJson(p, req.caller.id);
        });
        server.route("GET", "chat/private/(\\d+)", req -> {
            long other = req.id(1);
            List<PrivateMessage> all = new ArrayList<>();
            for (PrivateMessage p : store.privates.values()) {
                if (store.between(p, req.caller.id, other) && !p.deletedFor.contains(req.caller.id)) all.add(p);
            }
            List<Map<String, Object>> out = new ArrayList<>();
            for (PrivateMessage p : newestPage(all, req)) out.add(store.privateAsChatJson(p, req.caller.id));
            // Opening the dialog reads what the partner sent.
            for (PrivateMessage p : all) if (p.toUserId == req.caller.id) p.read = true;
            return obj("messages", out);
        });
        server.route("DELETE", "chat/private/(\\d+)", req -> {
            for (PrivateMessage p : store.privates.values()) {
                if (store.between(p, req.caller.id, req.id(1))) p.deletedFor.add(req.caller.id);
            }
            return null;
        });
        server.route("DELETE", "admin/chat/private/(\\d+)", req -> {
            Store.requireAdmin(req.caller);
            store.privates.values().removeIf(p -> store.between(p, req.caller.id, req.id(1)));
            return null;
        });
        server.route("GET", "chat/dialogs", req -> {
            long me = req.caller.id;
            Map<Long, PrivateMessage> last = new LinkedHashMap<>();
            Map<Long, Integer> unread = new LinkedHashMap<>();
            for (PrivateMessage p : store.privates.values()) {
                if (p.deletedFor.contains(me) || (p.fromUserId != me && p.toUserId != me)) continue;
                long partner = p.fromUserId == me ? p.toUserId : p.fromUserId;
                last.put(partner, p);
                if (p.toUserId == me && !p.read) unread.merge(partner, 1, Integer::sum);
            }
            List<Map.Entry<Long, PrivateMessage>> rows = new ArrayList<>(last.entrySet());
            rows.sort((a, b) -> Long.compare(b.getValue().id, a.getValue().id));
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map.Entry<Long, PrivateMessage> row : page(rows, req.intQuery("limit", 50), req.intQuery("offset", 0))) {
                User partner = store.users.get(row.getKey());
                PrivateMessage p = row.getValue();
                out.add(obj("userId", row.getKey(), "userName", partner != null ? partner.name : null,
                        "userAvatarUrl", partner != null ? partner.avatarUrl : null, "lastMessage", p.text,
                        "lastMessageTime", p.createdAt, "lastMessageIsMine", p.fromUserId == me,
                        "unreadCount", unread.getOrDefault(row.getKey(), 0)));
            }
            return obj("dialogs", out);
        });
        server.route("GET", "admin/private-messages", req -> {
            Store.requireAdmin(req.caller);
            List<PrivateMessage> all = new ArrayList<>(store.privates.values());
            java.util.Collections.reverse(all);
            List<Map<String, Object>> out = new ArrayList<>();
            for (PrivateMessage p : page(all, req.intQuery("limit", 50), req.intQuery("offset", 0))) out.add(store.privateJson(p, req.caller.id));
            return obj("messages", out, "total", all.size());
        });

        // --- orders ---
        server.route("GET", "orders", req -> {
            String status = req.query.get("status");
            List<Map<String, Object>> all = new ArrayList<>();
            List<Order> newestFirst = new ArrayList<>(store.orders.values());
            java.util.Collections.reverse(newestFirst);
            for (Order o : newestFirst) if (status == null || status.isEmpty() || status.equals(o.status)) all.add(store.orderJson(o));
            return obj("data", page(all, req.intQuery("limit", 20), req.intQuery("offset", 0)), "count", all.size());
        });
        server.route("POST", "orders", req -> {
            JsonObject b = req.json();
            Order o = new Order();
            o.id = store.nextId();
            o.authorId = req.caller.id;
            o.title = str(b, "title");
            o.address = str(b, "address");
            o.description = str(b, "description");
            if (o.address == null || o.address.isBlank()) throw new StubBackend.HttpError(400, "Укажите адрес");
            o.cost = num(b, "cost");
            o.costMax = num(b, "costMax");
            o.priceType = integer(b, "priceType");
            o.isFrom = integer(b, "isFrom");
            o.bid = num(b, "bid");
            o.bidType = integer(b, "bidType");
            o.phone = str(b, "phone");
            o.assignmentStrategy = str(b, "assignment_strategy");
            o.lat = num(b, "lat");
            o.lon = num(b, "lon");
            o.requisites = str(b, "requisites");
            o.status = "NEW";
            o.createdAt = Store.now();
            store.orders.put(o.id, o);
            store.events.toAll("new-order", store.orderJson(o));
            return store.orderJson(o);
        });
        server.route("POST", "orders/(\\d+)/accept", req -> {
            Order o = store.order(req.id(1));
            if (!"NEW".equals(o.status)) throw new StubBackend.HttpError(400, "Заказ уже взят");
            if (o.authorId == req.caller.id) throw new StubBackend.HttpError(400, "Нельзя взять свой заказ");
            o.status = "ASSIGNED";
            o.assignedTo = req.caller.id;
            // The order's bid is what the master owes for it.
            req.caller.bid = o.bid != null ? o.bid : 0;
            return store.orderJson(o);
        });
        server.route("POST", "orders/(\\d+)/complete", req -> {
            Order o = store.order(req.id(1));
            boolean master = o.assignedTo != null && o.assignedTo == req.caller.id;
            if (o.authorId != req.caller.id && !master) throw new StubBackend.HttpError(403, "Закрыть заказ может автор или мастер");
            if ("COMPLETED".equals(o.status) || "ARCHIVED".equals(o.status)) throw new StubBackend.HttpError(400, "Заказ уже закрыт");
            completeOrder(o);
            return store.orderJson(o);
        });
        server.route("DELETE", "orders/(\\d+)", req -> {
            Order o = store.order(req.id(1));
            if (o.authorId != req.caller.id) throw new StubBackend.HttpError(403, "Удалить заказ может только автор");
            store.orders.remove(o.id);
            return null;
        });
        server.route("DELETE", "admin/orders/(\\d+)", req -> {
            Store.requireAdmin(req.caller);
            store.orders.remove(store.order(req.id(1)).id);
            return null;
        });
        server.route("PATCH", "admin/orders/(\\d+)/status", req -> {
            Store.requireAdmin(req.caller);
            Order o = store.order(req.id(1));
            String status = req.query.get("status");
            if (status == null || !List.of("NEW", "ASSIGNED", "COMPLETED", "ARCHIVED").contains(status)) {
                throw new StubBackend.HttpError(400, "Неизвестный статус");
            }
            if ("COMPLETED".equals(status)) {
                completeOrder(o);
            } else {
                o.status = status;
                if ("NEW".equals(status)) {
                    o.assignedTo = null;
                    o.finishedAt = null;
                }
            }
            return store.orderJson(o);
        });

        // --- services ---
        server.route("GET", "services", req -> {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Service s : store.services.values()) out.add(store.serviceJson(s));
            return out;
        });
        server.route("POST", "services", req -> {
            JsonObject b = req.json();
            Service s = new Service();
            s.name = str(b, "name");
            Double base = num(b, "base_price");
            if (s.name == null || s.name.isBlank() || base == null || base < 0) throw new StubBackend.HttpError(400, "Укажите название и цену");
            s.id = store.nextId();
            s.description = str(b, "description");
            s.basePrice = base;
            s.currentFairPrice = base;
            store.services.put(s.id, s);
            return store.serviceJson(s);
        });
        server.route("POST", "services/(\\d+)/vote", req -> {
            Service s = store.services.get(req.id(1));
            if (s == null) throw new StubBackend.HttpError(404, "Услуга не найдена");
            String dir = str(req.json(), "vote");
            if (!"up".equals(dir) && !"down".equals(dir)) throw new StubBackend.HttpError(400, "Голос: up или down");
            if (req.caller.voteTokens <= 0) throw new StubBackend.HttpError(400, "Недостаточно голосов");
            req.caller.voteTokens--;
            s.currentFairPrice = Math.max(0, s.currentFairPrice + ("up".equals(dir) ? s.stepPrice : -s.stepPrice));
            s.totalVotes++;
            return obj("current_fair_price", s.currentFairPrice, "total_votes", s.totalVotes, "vote_tokens", req.caller.voteTokens);
        });
        server.route("GET", "services/user/info", req -> obj("vote_tokens", req.caller.voteTokens, "rating", req.caller.rating));
        server.route("POST", "services/convert-rating", req -> {
            if (req.caller.rating < Store.RATING_PER_VOTE_TOKEN) throw new StubBackend.HttpError(400, "Недостаточно рейтинга");
            req.caller.rating -= Store.RATING_PER_VOTE_TOKEN;
            req.caller.voteTokens++;
            return obj("vote_tokens", req.caller.voteTokens, "rating", req.caller.rating);
        });
    }

    private void completeOrder(Order o) {
        o.status = "COMPLETED";
        o.finishedAt = Store.now();
        User master = o.assignedTo != null ? store.users.get(o.assignedTo) : null;
        if (master != null) {
            master.rating += Store.RATING_PER_ORDER;
            store.events.toUser(master.id, "rating-update",
                    obj("rating", master.rating, "message", "Заказ #" + o.id + " выполнен: рейтинг +" + (int) Store.RATING_PER_ORDER));
        }
    }
}
