/*
 * Starts the test server once per JVM as a child process running backend.StubBackend on the test
 * classpath, copies the two settings it prints into system properties and registers the admin
 * account. Every request then goes through call, which builds an OkHttp request against the
 * dordavo.api.url property, adds a bearer token when one is given and fails the test on any
 * non-2xx answer. Session keeps the token and user fields of an auth answer, so a test can act as
 * that user over HTTP or over an authenticated Socket.IO connection. start has to run before
 * anything else, because every request reads the URL property it sets.
 */
package com.dordavo.dordavo78.testing;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import io.socket.client.IO;
import io.socket.client.Socket;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The backend stand-in (stubs/server) for the tests: started once per JVM as a child process, with
 * the app's two settings pointed at it, and the admin (user 1) registered first. Other users act
 * through plain HTTP and Socket.IO clients.
 */
public final class Backend {

    public static final String PASSWORD = "secret1";
    public static final String ADMIN_EMAIL = "admin@dordavo.test";
    /**
     * Gives each email that newUser makes its own number within this JVM; System.nanoTime is
     * appended after it as well.
     */
    private static final AtomicInteger counter = new AtomicInteger();
    private static final OkHttpClient http = new OkHttpClient();
    private static final Gson gson = new Gson();

    /** A signed-in user of the stand-in. */
    public static final class Session {
        public final String token, email, name;
        public final long id;

        /**
         * Expects an auth answer shaped as {token, user: {id, email, name}}; if any of these
         * members is missing, construction throws.
         */
        Session(JsonObject auth) {
            token = auth.get("token").getAsString();
            JsonObject user = auth.getAsJsonObject("user");
            id = user.get("id").getAsLong();
            email = user.get("email").getAsString();
            name = user.get("name").getAsString();
        }

        /**
         * Goes through Backend.call with this session's token, so the server treats the request as
         * coming from this user.
         */
        public JsonElement call(String method, String path, Object body) {
            return Backend.call(token, method, path, body);
        }

        /** This user's private messages with the partner, oldest first. */
        public JsonArray privateHistory(Session partner) {
            return call("GET", "chat/private/" + partner.id, null).getAsJsonObject().getAsJsonArray("messages");
        }

        /** The text of the newest of them, or "" before the first. */
        public String lastPrivateText(Session partner) {
            JsonArray all = privateHistory(partner);
            return all.size() == 0 ? "" : all.get(all.size() - 1).getAsJsonObject().get("text").getAsString();
        }

        /** A Socket.IO client authenticated as this user. */
        public Socket socket() throws Exception {
            // The URL comes from the property that start set. The authenticate emit is tied to the
            // connect event, so it is sent only once the connection is up.
            Socket socket = IO.socket(System.getProperty("dordavo.socket.url"), new IO.Options());
            socket.on(Socket.EVENT_CONNECT, args -> {
                try {
                    socket.emit("authenticate", new org.json.JSONObject().put("token", token));
                } catch (org.json.JSONException e) {
                    throw new IllegalStateException(e);
                }
            });
            // The latch and its listener are in place before connect(), so an early
            // "authenticated" answer is not lost; the caller blocks for at most 10 seconds.
            java.util.concurrent.CountDownLatch authenticated = new java.util.concurrent.CountDownLatch(1);
            socket.on("authenticated", args -> authenticated.countDown());
            socket.connect();
            if (!authenticated.await(10, java.util.concurrent.TimeUnit.SECONDS)) throw new AssertionError("socket not authenticated");
            return socket;
        }
    }

    public static synchronized void start() {
        // The API property also marks a server that is already running, so later calls return at
        // once; synchronized stops two threads from starting two processes.
        if (System.getProperty("dordavo.api.url") != null) return;
        try {
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            ProcessBuilder pb = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                    "backend.StubBackend", "0", "0", "--until-stdin-closes");
            // Stderr is discarded, so a chatty child never fills an undrained pipe.
            pb.redirectError(ProcessBuilder.Redirect.DISCARD);
            Process process = pb.start();
            // Destroys the child when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            for (int i = 0; i < 2; i++) {
                String line = out.readLine();
                if (line == null) throw new IllegalStateException("the backend stand-in did not start");
                String[] setting = line.substring(2).split("=", 2);
                System.setProperty(setting[0], setting[1]);
            }
            // Registered right after the server comes up, so it is the first account; admin()
            // later logs in with the same email and PASSWORD.
            register(ADMIN_EMAIL, "Администратор", null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Logs in again on each call instead of keeping a session.
     */
    public static Session admin() {
        Map<String, Object> body = new HashMap<>();
        body.put("email", ADMIN_EMAIL);
        body.put("password", PASSWORD);
        return new Session(call(null, "POST", "auth/login", body).getAsJsonObject());
    }

    /** Registers a new user with a unique email. */
    public static Session newUser(String name) {
        // For example, the third call gives "user3.<nanoTime>@dordavo.test".
        return register("user" + counter.incrementAndGet() + "." + System.nanoTime() + "@dordavo.test", name, null);
    }

    /**
     * The invite code is left out of the body when it is null.
     */
    public static Session register(String email, String name, String inviteCode) {
        Map<String, Object> body = new HashMap<>();
        body.put("email", email);
        body.put("password", PASSWORD);
        if (inviteCode != null) body.put("inviteCode", inviteCode);
        // After registering, the user is renamed, and the "user" member of the auth answer is
        // replaced by the PATCH answer, so Session.name shows the new name.
        JsonObject auth = call(null, "POST", "auth/register", body).getAsJsonObject();
        // Named as the profile screen names a user.
        auth.add("user", call(auth.get("token").getAsString(), "PATCH", "users/me", Map.of("name", name)));
        return new Session(auth);
    }

    public static JsonElement call(String token, String method, String path, Object body) {
        // With no body, GET and DELETE send none and every other method sends an empty body,
        // because OkHttp refuses POST, PUT and PATCH without one; any other body is sent as JSON
        // serialized by Gson.
        RequestBody requestBody = body == null ? (method.equals("GET") || method.equals("DELETE") ? null : RequestBody.create(null, new byte[0]))
                : RequestBody.create(MediaType.get("application/json"), gson.toJson(body));
        Request.Builder request = new Request.Builder().url(System.getProperty("dordavo.api.url") + path).method(method, requestBody);
        if (token != null) request.header("Authorization", "Bearer " + token);
        try (Response response = http.newCall(request.build()).execute()) {
            // An empty answer returns null, so callers that chain getAsJsonObject must only do so
            // for endpoints that answer with content. IO failures become IllegalStateException.
            String text = response.body() != null ? response.body().string() : "";
            if (!response.isSuccessful()) throw new AssertionError(method + " " + path + " -> " + response.code() + " " + text);
            return text.isEmpty() ? null : JsonParser.parseString(text);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Backend() {
    }
}
