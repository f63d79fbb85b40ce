/*
 * Stand-in for the game's backend server (the API that connection/client/IQkApiService calls).
 * The real server can't be had on this machine, so this small in-memory server answers every
 * endpoint the client uses, computed from the request and the stored state (ServerState), with
 * the categories and questions of questions.json beside it. Plain JDK (com.sun.net.httpserver)
 * plus Gson; no Android classes, so it runs from a plain `java` command as well as in-process
 * from the tests:
 *
 *   java -cp target/classes:$(cat target/cp.txt) server.StandInServer 8099
 *
 * The hmac header is ignored and push (GCM) is not sent.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInServer {
    public static final int DEFAULT_PORT = 8099;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private static final Pattern GAMES_LOAD = Pattern.compile("games(_\\w+|/\\w+)");
    private static final Pattern ACTIVE_GAMES = Pattern.compile("users/current_user_games(\\w*)");

    private final HttpServer mHttp;
    private final ExecutorService mExecutor;
    private final ServerState mState;
    private final Endpoints mEndpoints;

    private StandInServer(int port) throws IOException {
        mState = new ServerState();
        mEndpoints = new Endpoints(mState);
        mHttp = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        mExecutor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        });
        mHttp.setExecutor(mExecutor);
        mHttp.createContext("/", new com.sun.net.httpserver.HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    /** Starts a server on localhost:port with fresh state. */
    public static StandInServer start(int port) {
        try {
            StandInServer server = new StandInServer(port);
            server.mHttp.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("Stand-in server could not listen on port " + port, e);
        }
    }

    public void stop() {
        mHttp.stop(0);
        mExecutor.shutdownNow();
    }

    public int getPort() {
        return mHttp.getAddress().getPort();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StandInServer server = start(port);
        System.out.println("Stand-in game server listening on http://localhost:" + server.getPort() + "/");
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject body;
        Req req = null;

        try {
            req = Req.parse(exchange);
            synchronized (mState) {
                req.user = mState.userForSession(req.authToken);
                if (req.path.startsWith("images/")) {
                    // Pictures the answers point at (the monthly quiz's card back): a plain placeholder.
                    send(exchange, 200, "image/png", placeholderPng());
                    return;
                }
                if (req.path.isEmpty() || req.path.equals("help")) {
                    send(exchange, 200, "text/html; charset=utf-8", mEndpoints.webPage(req).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                body = route(req);
            }
        } catch (ApiError e) {
            status = e.status;
            body = new JsonObject();
            body.addProperty("popup_title", e.title);
            body.addProperty("popup_mess", e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            body = new JsonObject();
            body.addProperty("popup_title", "Server error");
            body.addProperty("popup_mess", String.valueOf(e));
        }

        if (req != null && req.newSession != null) {
            // No Domain attribute would make java.net.CookieManager file the cookie under
            // "localhost.local"; naming the host keeps the client's base URL check on this host.
            exchange.getResponseHeaders().add("Set-Cookie",
                    "auth=" + req.newSession + "; Domain=" + req.host + "; Path=/");
        }
        send(exchange, status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    /** A small solid-colour PNG. */
    private static byte[] placeholderPng() throws IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(16, 10, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, 0x2E7D32);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private JsonObject route(Req req) throws ApiError {
        String path = req.path;
        mEndpoints.origin = req.origin;
        Endpoints.Endpoint endpoint = mEndpoints.get(path);

        if (endpoint != null) {
            return endpoint.handle(req);
        }

        Matcher active = ACTIVE_GAMES.matcher(path);
        if (active.matches()) {
            return mEndpoints.activeGames(req);
        }

        if (GAMES_LOAD.matcher(path).matches()) {
            return mEndpoints.loadGame(req);
        }

        throw new ApiError(404, "Not found", "No such endpoint: " + path);
    }

    /** An error answer: a non-2xx status with popup_title and popup_mess. */
    static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final String title;

        ApiError(int status, String title, String message) {
            super(message);
            this.status = status;
            this.title = title;
        }
    }

    /** One request: its path, its query and body fields, and the session behind its cookie. */
    static final class Req {
        String path;
        String host;
        /** The Host header, port included: where the client reaches this server. */
        String origin;
        String authToken;
        final Map<String, String> params = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        ServerState.User user;
        String newSession;

        static Req parse(HttpExchange exchange) throws IOException {
            Req req = new Req();
            String rawPath = exchange.getRequestURI().getRawPath();
            // The web links put url_basic (ending in '/') before "/help", so leading slashes may double.
            req.path = decode(rawPath.replaceFirst("^/+", ""));
            if (req.path.length() > 1 && req.path.endsWith("/") && !req.path.equals("quizzes/")) {
                req.path = req.path.substring(0, req.path.length() - 1);
            }
            if (req.path.equals("quizzes")) {
                req.path = "quizzes/";
            }

            String hostHeader = exchange.getRequestHeaders().getFirst("Host");
            req.host = hostHeader == null ? "localhost" : hostHeader.replaceAll(":\\d+$", "");
            req.origin = hostHeader == null ? "localhost:" + exchange.getLocalAddress().getPort() : hostHeader;

            String cookies = exchange.getRequestHeaders().getFirst("Cookie");
            if (cookies != null) {
                for (String part : cookies.split(";")) {
                    String[] kv = part.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals("auth")) {
                        req.authToken = kv[1].replace("\"", "");
                    }
                }
            }

            parseForm(exchange.getRequestURI().getRawQuery(), req.params);
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/")) {
                parseMultipart(body, type, req);
            } else if (body.length > 0) {
                parseForm(new String(body, StandardCharsets.UTF_8), req.params);
            }
            return req;
        }

        String str(String key) {
            String value = params.get(key);
            return value == null || value.isEmpty() ? null : value;
        }

        String need(String key) throws ApiError {
            String value = str(key);
            if (value == null) {
                throw new ApiError(400, "Missing field", "The request has no " + key + ".");
            }
            return value;
        }

        long needLong(String key) throws ApiError {
            try {
                return Long.parseLong(need(key).trim());
            } catch (NumberFormatException e) {
                throw new ApiError(400, "Bad field", key + " is not a number.");
            }
        }

        int intOr(String key, int fallback) {
            try {
                return str(key) == null ? fallback : Integer.parseInt(str(key).trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        ServerState.User me() throws ApiError {
            if (user == null) {
                throw new ApiError(401, "Not logged in", "Please log in again.");
            }
            return user;
        }

        private static void parseForm(String text, Map<String, String> into) {
            if (text == null || text.isEmpty()) {
                return;
            }
            for (String pair : text.split("&")) {
                String[] kv = pair.split("=", 2);
                if (!kv[0].isEmpty()) {
                    into.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
                }
            }
        }

        private static void parseMultipart(byte[] body, String type, Req req) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (!m.find()) {
                return;
            }
            // ISO-8859-1 maps each byte to one char, so offsets stay byte offsets.
            String all = new String(body, StandardCharsets.ISO_8859_1);
            String delimiter = "--" + m.group(1);
            int pos = all.indexOf(delimiter);
            while (pos >= 0) {
                int start = pos + delimiter.length();
                if (all.startsWith("--", start)) {
                    break;
                }
                int next = all.indexOf(delimiter, start);
                if (next < 0) {
                    break;
                }
                String part = all.substring(start, next);
                int headerEnd = part.indexOf("\r\n\r\n");
                if (headerEnd >= 0) {
                    String headers = part.substring(0, headerEnd);
                    String content = part.substring(headerEnd + 4);
                    if (content.endsWith("\r\n")) {
                        content = content.substring(0, content.length() - 2);
                    }
                    Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                    if (name.find()) {
                        byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                        if (headers.contains("filename=")) {
                            req.files.put(name.group(1), bytes);
                        } else {
                            req.params.put(name.group(1), unquote(new String(bytes, StandardCharsets.UTF_8)));
                        }
                    }
                }
                pos = next;
            }
        }

        /** A String part sent through a JSON converter arrives as a JSON string literal. */
        private static String unquote(String value) {
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                try {
                    return GSON.fromJson(value, String.class);
                } catch (RuntimeException ignore) {
                    return value;
                }
            }
            return value;
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                return s;
            }
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
