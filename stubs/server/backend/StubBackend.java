/*
 * Backend stand-in: the app's REST API and Socket.IO server, which cannot be had here, as a small
 * in-memory server for running and testing the app. Not the real service.
 *
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=backend.StubBackend
 *      -Dexec.args="HTTP_PORT SOCKET_PORT"   (0 = any free port)
 * It prints the two URLs to pass to the app as -Ddordavo.api.url= and -Ddordavo.socket.url=.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubBackend {

    /** An answer other than 2xx, sent in the ErrorResponse shape. */
    static class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One request: the path's groups, the query, the body and the signed-in caller. */
    static class Req {
        final Matcher path;
        final Map<String, String> query = new HashMap<>();
        final byte[] body;
        final String contentType;
        Store.User caller;

        Req(Matcher path, String rawQuery, byte[] body, String contentType) {
            this.path = path;
            this.body = body;
            this.contentType = contentType;
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
        }

        long id(int group) {
            return Long.parseLong(path.group(group));
        }

        int intQuery(String key, int fallback) {
            String v = query.get(key);
            return v == null || v.isEmpty() ? fallback : Integer.parseInt(v);
        }

        JsonObject json() {
            if (body.length == 0) return new JsonObject();
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }
    }

    interface Handler {
        Object handle(Req req);
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final boolean open;
        final Handler handler;

        Route(String method, String regex, boolean open, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.open = open;
            this.handler = handler;
        }
    }

    static final Gson GSON = new GsonBuilder().serializeNulls().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private final List<Route> routes = new ArrayList<>();
    private final HttpServer http;
    private final SocketHub sockets;
    final Store store;
    final String apiUrl;
    final String socketUrl;

    public StubBackend(int httpPort, int socketPort) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        apiUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        if (socketPort == 0) {
            try (ServerSocket probe = new ServerSocket(0)) {
                socketPort = probe.getLocalPort();
            }
        }
        socketUrl = "http://127.0.0.1:" + socketPort;
        store = new Store(apiUrl);
        sockets = new SocketHub(store, socketPort);
        store.events = sockets;
        new Routes(this).register();
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newFixedThreadPool(8));
    }

    void route(String method, String regex, Handler handler) {
        routes.add(new Route(method, regex, false, handler));
    }

    void openRoute(String method, String regex, Handler handler) {
        routes.add(new Route(method, regex, true, handler));
    }

    public void start() {
        sockets.start();
        http.start();
    }

    public void stop() {
        http.stop(0);
        sockets.stop();
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            byte[] body = ex.getRequestBody().readAllBytes();
            Route found = null;
            Matcher matcher = null;
            boolean pathKnown = false;
            for (Route r : routes) {
                Matcher m = r.pattern.matcher(path);
                if (m.matches()) {
                    pathKnown = true;
                    if (r.method.equals(ex.getRequestMethod())) {
                        found = r;
                        matcher = m;
                        break;
                    }
                }
            }
            if (found == null) throw new HttpError(pathKnown ? 405 : 404, "Cannot " + ex.getRequestMethod() + " /" + path);
            Req req = new Req(matcher, ex.getRequestURI().getRawQuery(), body,
                    ex.getRequestHeaders().getFirst("Content-Type"));
            Object result;
            synchronized (store) {
                if (!found.open) req.caller = store.authenticate(ex.getRequestHeaders().getFirst("Authorization"));
                result = found.handler.handle(req);
            }
            if (result instanceof Store.Upload) {
                Store.Upload upload = (Store.Upload) result;
                ex.getResponseHeaders().set("Content-Type", upload.contentType);
                send(ex, 200, upload.bytes);
            } else if (result == null) {
                ex.sendResponseHeaders(204, -1);
            } else {
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                send(ex, 200, GSON.toJson(result).getBytes(StandardCharsets.UTF_8));
            }
        } catch (HttpError e) {
            sendError(ex, e.status, e.getMessage());
        } catch (RuntimeException e) {
            sendError(ex, 400, String.valueOf(e.getMessage()));
        } finally {
            ex.close();
        }
    }

    private static void sendError(HttpExchange ex, int status, String message) throws IOException {
        Map<String, Object> error = Store.obj("message", message,
                "error", status == 401 ? "Unauthorized" : status == 403 ? "Forbidden" : status == 404 ? "Not Found" : "Bad Request",
                "statusCode", status);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, status, GSON.toJson(error).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        int socketPort = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        StubBackend backend = new StubBackend(httpPort, socketPort);
        backend.start();
        System.out.println("-Ddordavo.api.url=" + backend.apiUrl);
        System.out.println("-Ddordavo.socket.url=" + backend.socketUrl);
        System.out.flush();
        // A parent process that started this one as a child closes stdin when it ends.
        if (args.length > 2 && args[2].equals("--until-stdin-closes")) {
            while (System.in.read() != -1) { }
            backend.stop();
            System.exit(0);
        }
        Thread.currentThread().join();
    }
}
