package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The replacement for the app's backend, which can't be had: one HTTP server on 127.0.0.1 and a
 * free port (the JDK's com.sun.net.httpserver) answering the API methods the app calls
 * (/api/{method} and the /publish/ paths, wire format in stubs/README.md), the image upload endpoint (/upload, /files/),
 * the notice-status URL (/notice/status), the listing photos (/img/), the web pages (/web/), and
 * stand-ins for the SMS and e-mail channels (/outbox/); plus the MQTT broker (see {@link Broker}).
 * {@link #start()} starts both and points the app at them through system properties.
 */
public final class StubServer {
    /** The system property the app reads its base URL from. */
    public static final String SERVER_PROPERTY = "zennotia.server";

    private final HttpServer http;
    private final ExecutorService pool;
    private final Broker broker;
    private final Store store;
    private final Map<String, Call.Api> routes = new LinkedHashMap<>();
    /** Also answers the member web pages' forms (/web/member/...). */
    private final MemberApi memberApi;
    /** Also answers the payment stand-in's pages (/web/pay/..., /web/item/status). */
    private final PublishApi publishApi;
    private final Path files;
    private final String baseUrl;
    private final Map<String, String> previous = new HashMap<>();
    private final Thread hook = new Thread(this::stop, "stubserver-stop");
    private boolean stopped;
    /** The broker's URL, for a handle to a server started in another class loader (else null). */
    private final String remoteBroker;
    /** This class loader's {@link #shared()} server or handle. */
    private static StubServer shared;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    private StubServer() throws Exception {
        remoteBroker = null;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        store = new Store(baseUrl);
        Map<String, String> accounts = new LinkedHashMap<>();
        for (Map.Entry<Long, String> e : store.rmsgPasswords.entrySet()) accounts.put(Store.rmsgUser(e.getKey()), e.getValue());
        files = Files.createTempDirectory("stubserver-files");
        store.files = files;
        try {
            broker = Broker.start(accounts, store.token(16));
        } catch (Exception e) {
            http.stop(0);
            Files.deleteIfExists(files);
            throw e;
        }
        new SearchApi(store).register(routes);
        memberApi = new MemberApi(store);
        memberApi.register(routes);
        new FavApi(store).register(routes);
        new SubscribeApi(store).register(routes);
        new ChatApi(store, broker).register(routes);
        publishApi = new PublishApi(store);
        publishApi.register(routes);
        new MiscApi(store).register(routes);
        pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stubserver-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/api/", this::api);
        http.createContext("/publish/", this::api);
        http.createContext("/upload", this::upload);
        http.createContext("/files/", this::file);
        http.createContext("/img/", ex -> send(ex, 200, "image/png", Png.make(ex.getRequestURI().getPath().substring(5))));
        http.createContext("/notice/status", this::noticeStatus);
        http.createContext("/outbox/", this::outbox);
        http.createContext("/web/", this::web);
        http.createContext("/test/", this::test);
        http.start();
    }

    /** A handle to a server another class loader of this JVM started: {@link #reset()} goes over HTTP. */
    private StubServer(String baseUrl, String brokerUrl) {
        this.baseUrl = baseUrl;
        this.remoteBroker = brokerUrl;
        http = null;
        pool = null;
        broker = null;
        store = null;
        files = null;
        memberApi = null;
        publishApi = null;
    }

    /**
     * Starts the server and the broker, and sets the app's settings: the system property
     * {@code zennotia.server} (the base URL) and javax.net.ssl.trustStore / -Password / -Type (a trust
     * store holding the broker's certificate). {@link #stop()} restores them.
     */
    public static synchronized StubServer start() throws Exception {
        StubServer s = new StubServer();
        Runtime.getRuntime().addShutdownHook(s.hook);
        s.set(SERVER_PROPERTY, s.baseUrl);
        s.set("javax.net.ssl.trustStore", s.broker.trustStore.getAbsolutePath());
        s.set("javax.net.ssl.trustStorePassword", s.broker.trustStorePassword);
        s.set("javax.net.ssl.trustStoreType", "PKCS12");
        return s;
    }

    /**
     * The JVM's one server for tests, started on the first call (see {@link #start()}); later calls
     * return it. The trust store start() sets must stay the same for the whole JVM (its default
     * SSLContext is built once), so tests share this server and call {@link #reset()} instead of
     * starting another. When the class is loaded again by another class loader (a Robolectric
     * sandbox), this finds the server through the zennotia.server property and returns a handle to
     * it. The server stops when the JVM exits; stop() on a handle does nothing.
     */
    public static synchronized StubServer shared() throws Exception {
        if (shared != null && !shared.stopped) return shared;
        String base = System.getProperty(SERVER_PROPERTY);
        String brokerUrl = base == null ? null : ping(base);
        shared = brokerUrl != null ? new StubServer(base, brokerUrl) : start();
        return shared;
    }

    /** The broker URL a server at base answers GET {base}/test/ping with, or null when none answers there. */
    private static String ping(String base) {
        try {
            JsonObject o = JsonParser.parseString(new String(request(base + "/test/ping", "GET"), StandardCharsets.UTF_8)).getAsJsonObject();
            return o.has("broker") ? o.get("broker").getAsString() : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static byte[] request(String url, String method) throws IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        try {
            c.setRequestMethod(method);
            c.setConnectTimeout(2000);
            c.setReadTimeout(30000);
            if (c.getResponseCode() != 200) throw new IOException(method + " " + url + ": HTTP " + c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                return readAll(in);
            }
        } finally {
            c.disconnect();
        }
    }

    /**
     * Back to the data file's state: reloads the data and forgets what earlier calls stored
     * (sessions, favourites, history, subscriptions, messages, edits, SMS codes, tokens, uploaded
     * files …); the data's relative times count from now. Also POST {base}/test/reset.
     */
    public void reset() throws IOException {
        if (store == null) {
            JsonObject o = JsonParser.parseString(new String(request(baseUrl + "/test/reset", "POST"), StandardCharsets.UTF_8)).getAsJsonObject();
            if (!o.get("status").getAsBoolean()) throw new IOException("reset failed: " + o);
            return;
        }
        synchronized (store) {
            store.load();
            try (java.util.stream.Stream<Path> s = Files.list(files)) {
                for (Path f : (Iterable<Path>) s::iterator) Files.deleteIfExists(f);
            }
        }
    }

    /**
     * Moves the server's clock days ahead (the data's relative times stay where reset() put them),
     * e.g. into the data's service notice. reset() puts it back. Also POST {base}/test/clock?days=N.
     */
    public void advanceClock(double days) throws IOException {
        if (store == null) {
            request(baseUrl + "/test/clock?days=" + days, "POST");
            return;
        }
        synchronized (store) {
            store.clockShift += (long) (days * Store.DAY);
        }
    }

    public String baseUrl() {
        return baseUrl;
    }

    /** The broker's URL (ssl://127.0.0.1:port). */
    public String brokerUrl() {
        return broker == null ? remoteBroker : broker.url();
    }

    /** The system properties start() set, for a JVM started apart (the start command). */
    public Map<String, String> properties() {
        Map<String, String> p = new LinkedHashMap<>();
        for (String k : previous.keySet()) p.put(k, System.getProperty(k));
        return p;
    }

    /** Stops the server and the broker (at the latest when the JVM exits). */
    public synchronized void stop() {
        if (stopped || http == null) return;
        stopped = true;
        if (Thread.currentThread() != hook) {
            try {
                Runtime.getRuntime().removeShutdownHook(hook);
            } catch (IllegalStateException e) {
                // the JVM is already shutting down
            }
        }
        http.stop(0);
        pool.shutdownNow();
        broker.stop();
        for (Map.Entry<String, String> e : previous.entrySet()) {
            if (e.getValue() == null) System.clearProperty(e.getKey());
            else System.setProperty(e.getKey(), e.getValue());
        }
        previous.clear();
        try (java.util.stream.Stream<Path> s = Files.walk(files)) {
            s.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            // a temp dir left behind
        }
    }

    private void set(String key, String value) {
        if (!previous.containsKey(key)) previous.put(key, System.getProperty(key));
        System.setProperty(key, value);
    }

    /**
     * The start command's server: starts both, prints the settings as key=value lines (and writes
     * them to the file named by the first argument, if any), then runs until the process is stopped.
     */
    public static void main(String[] args) throws Exception {
        final StubServer s = start();
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : s.properties().entrySet()) sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        sb.append("broker=").append(s.brokerUrl()).append('\n');
        if (args.length > 0) Files.write(new File(args[0]).toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        out.print(sb);
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- /api/{method}

    private void api(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = path.startsWith("/api/") ? path.substring("/api/".length()) : path;
        JsonObject envelope;
        try {
            Map<String, String> form = query(ex.getRequestURI().getRawQuery());
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            String ctype = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (!body.isEmpty()) {
                if (ctype.contains("json")) form.put("params", body);
                else form.putAll(query(body));
            }
            String raw = form.get("params");
            JsonElement p = raw == null || raw.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(raw);
            JsonObject params = p.isJsonObject() ? p.getAsJsonObject() : new JsonObject();
            Call.Api api = routes.get(method);
            if (api == null) throw new Call.Failure(404, "unknown method " + method);
            JsonElement data;
            synchronized (store) {
                // A service under maintenance answers no API call.
                if (store.noticeInForce()) throw new Call.Failure(503, J.s(J.obj(store.root, "serviceNotice"), "message", "busy"));
                JsonObject member = store.memberByCredentials(ex.getRequestHeaders().getFirst("X-Member-Id"),
                        ex.getRequestHeaders().getFirst("X-Member-Pass"));
                data = api.call(new Call(method, params, member, header(ex, "X-Lat"), header(ex, "X-Lng")));
            }
            envelope = J.o("status", true, "statusCode", 0, "message", "", "data", data);
        } catch (Call.Failure f) {
            envelope = J.o("status", false, "statusCode", f.code, "message", f.getMessage(), "data", new JsonPrimitive(f.getMessage()));
        } catch (RuntimeException e) {
            envelope = J.o("status", false, "statusCode", 1, "message", "invalid input: " + e, "data", new JsonPrimitive(String.valueOf(e)));
        }
        if (Boolean.getBoolean("stubserver.trace")) {
            System.out.println("[server] " + method + " -> " + envelope.get("statusCode") + " " + envelope.get("message"));
        }
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(envelope).getBytes(StandardCharsets.UTF_8));
    }

    private static Double header(HttpExchange ex, String name) {
        String v = ex.getRequestHeaders().getFirst(name);
        try {
            return v == null ? null : Double.valueOf(v);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
                String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8");
                out.put(k, v);
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- upload and files

    /** POST /upload: multipart/form-data with one file part (or the file as the whole body). */
    private void upload(HttpExchange ex) throws IOException {
        JsonObject envelope;
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
            envelope = J.o("status", false, "statusCode", 1, "message", "POST a file", "data", "POST a file");
        } else {
            byte[] body = readAll(ex.getRequestBody());
            String ctype = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            String filename = "upload.bin";
            byte[] content = body;
            int b = ctype.indexOf("boundary=");
            if (ctype.startsWith("multipart/") && b >= 0) {
                String boundary = ctype.substring(b + 9).replace("\"", "").split(";")[0].trim();
                Object[] part = filePart(body, boundary);
                if (part != null) {
                    filename = (String) part[0];
                    content = (byte[]) part[1];
                }
            } else if (ctype.startsWith("image/")) {
                filename = "upload." + ctype.substring(6).split(";")[0];
            }
            if (content.length == 0) {
                envelope = J.o("status", false, "statusCode", 1, "message", "empty file", "data", "empty file");
            } else {
                String ext = filename.contains(".") ? filename.substring(filename.lastIndexOf('.')).replaceAll("[^.A-Za-z0-9]", "") : "";
                String name = store.token(8) + ext.toLowerCase();
                Files.write(files.resolve(name), content);
                envelope = J.o("status", true, "statusCode", 0, "message", "",
                        "data", J.o("url", baseUrl + "/files/" + name, "name", name, "size", content.length));
            }
        }
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(envelope).getBytes(StandardCharsets.UTF_8));
    }

    /** {filename, bytes} of the first part with a filename (else the first part), or null. */
    private static Object[] filePart(byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<int[]> parts = new ArrayList<>();
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            parts.add(new int[]{start, next});
            pos = next;
        }
        Object[] first = null;
        for (int[] p : parts) {
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), p[0]);
            if (headEnd < 0 || headEnd > p[1]) continue;
            String head = new String(body, p[0], headEnd - p[0], StandardCharsets.UTF_8);
            int end = p[1] - 2; // the CRLF before the delimiter
            byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, end));
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            Object[] part = {m.find() ? m.group(1) : "upload.bin", data};
            if (m.reset().find()) return part;
            if (first == null) first = part;
        }
        return first;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    private void file(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        Path f = files.resolve(name).normalize();
        if (name.isEmpty() || !f.startsWith(files) || !Files.isRegularFile(f)) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = Files.probeContentType(f);
        send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f));
    }

    // ---------------------------------------------------------------- notice status, outbox, web pages

    /** GET /notice/status?t=...: {title, message, status}, status true while the data's service notice is in force. */
    private void noticeStatus(HttpExchange ex) throws IOException {
        JsonObject n = J.obj(store.root, "serviceNotice");
        JsonObject o = J.o("title", J.s(n, "title", ""), "message", J.s(n, "message", ""), "status", store.noticeInForce());
        ex.getResponseHeaders().add("Cache-Control", "no-cache, no-store, must-revalidate");
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Stand-ins for the channels the real service reaches people by: GET /outbox/sms?tel=N gives the
     * SMS texts sent to N (login codes); GET /outbox/token?member=ID[&referLink=URL] issues a
     * one-time login token for the member, as the e-mail / web login would (used by
     * app.member.applink.token and as an install code by app.member.applink.installcode).
     */
    private void outbox(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String what = ex.getRequestURI().getPath().substring("/outbox/".length());
        JsonObject o;
        synchronized (store) {
            if (what.equals("sms")) {
                String tel = q.getOrDefault("tel", "");
                List<String> texts = store.smsOutbox.getOrDefault(tel, new ArrayList<>());
                o = J.o("tel", tel, "messages", texts, "code", store.smsCodes.get(tel));
            } else if (what.equals("token")) {
                JsonObject m = store.members.get(J.l(J.o("id", q.get("member")), "id", -1));
                if (m == null) {
                    send(ex, 404, "text/plain", "no such member".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String token = store.token(16);
                store.tokens.put(token, J.o("member", m.get("id").getAsLong(), "referLink", q.getOrDefault("referLink", ""),
                        "params", J.o("ehid", q.getOrDefault("ehid", ""))));
                o = J.o("token", token);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * POST /test/reset: {@link #reset()}; POST /test/clock?days=N: {@link #advanceClock} (both the envelope,
     * data true); GET /test/ping: {server, broker}.
     */
    private void test(HttpExchange ex) throws IOException {
        String what = ex.getRequestURI().getPath().substring("/test/".length());
        JsonObject o;
        if (what.equals("reset") && "POST".equalsIgnoreCase(ex.getRequestMethod())) {
            reset();
            o = J.o("status", true, "statusCode", 0, "message", "", "data", true);
        } else if (what.equals("clock") && "POST".equalsIgnoreCase(ex.getRequestMethod())) {
            advanceClock(Double.parseDouble(query(ex.getRequestURI().getRawQuery()).getOrDefault("days", "0")));
            o = J.o("status", true, "statusCode", 0, "message", "", "data", true);
        } else if (what.equals("ping")) {
            o = J.o("server", baseUrl, "broker", brokerUrl());
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The web pages the app opens (/web/...): a page naming what was asked, with a link that closes it. A form
     * posted to a member page (MemberApi.webForm) sends the browser on to the page it leads to (302), or shows
     * what is wrong (400).
     */
    private void web(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
            Map<String, String> form = query(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
            String next;
            try {
                synchronized (store) {
                    String page = path.substring("/web/".length());
                    next = page.startsWith("member/") ? memberApi.webForm(page, form) : publishApi.webForm(page, form);
                }
            } catch (Call.Failure f) {
                send(ex, 400, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body><p id=\"error\">"
                        + esc(f.getMessage()) + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
                return;
            }
            ex.getResponseHeaders().set("Location", next);
            send(ex, 302, "text/plain", new byte[0]);
            return;
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(path) + "</title></head><body>"
                + "<h1>" + esc(path.substring("/web/".length())) + "</h1>"
                + "<p>" + esc(ex.getRequestURI().getQuery() == null ? "" : ex.getRequestURI().getQuery()) + "</p>"
                + "<a id=\"close\" href=\"" + baseUrl + "/mobile-web/close\">close</a></body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
