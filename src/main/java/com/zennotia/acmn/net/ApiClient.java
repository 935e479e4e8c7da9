package com.zennotia.acmn.net;

import android.content.Context;
import android.location.Location;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zennotia.mobile.data.ItemSearchCondition;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * Sends one API call and reads its envelope (see stubs/README.md, "Wire format"). The calls are
 * synchronous: run them off the main thread, or through an {@link ApiRequest}.
 */
public class ApiClient {

    /** The system property holding the server's base URL, read at each call. */
    static final String SERVER_PROPERTY = "zennotia.server";
    /** Connect and read timeout in milliseconds when the request sets none. */
    static final int DEFAULT_TIMEOUT = 20000;

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private static ApiClient instance;
    private static volatile Provider provider;
    private static volatile Location location;
    /** The location isLocationChanged last answered for; setLocation alone leaves it. */
    private static Location checkedLocation;

    private final Gson gson = new Gson();
    private Context context;

    /**
     * Supplies the app's title and the signed-in member's credentials for each call.
     */
    public interface Provider {
        String getTitle();

        /** The signed-in member, or null when no member is signed in. */
        Credentials id();
    }

    /**
     * A member id and its encoded password, sent as the X-Member-Id / X-Member-Pass headers.
     */
    public static class Credentials {
        private final String id;
        private final String encPass;

        public Credentials(String id, String encPass) {
            this.id = id;
            this.encPass = encPass;
        }

        String getId() {
            return id;
        }

        String getEncPass() {
            return encPass;
        }
    }

    private ApiClient() {
    }

    public static synchronized ApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new ApiClient();
        }
        if (instance.context == null && context != null) {
            instance.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
        return instance;
    }

    public static void setProvider(Provider p) {
        provider = p;
    }

    /**
     * The location sent with each call as X-Lat / X-Lng; null stops sending it.
     */
    public static void setLocation(Location l) {
        location = l;
    }

    /**
     * Whether the given location differs from the one this was last asked about (a location only
     * set with setLocation counts as new). A changed location is also sent with the calls.
     */
    public static synchronized boolean isLocationChanged(Location l) {
        if (l == null) {
            return false;
        }
        Location current = checkedLocation;
        if (current != null
                && current.getLatitude() == l.getLatitude()
                && current.getLongitude() == l.getLongitude()) {
            return false;
        }
        checkedLocation = l;
        location = l;
        return true;
    }

    public ApiResponse request(String method, Map<String, ?> params) {
        return call(method, params, false, DEFAULT_TIMEOUT, null);
    }

    public ApiResponse request(String method, ItemSearchCondition condition) {
        return call(method, condition, false, DEFAULT_TIMEOUT, null);
    }

    /**
     * One call of the API method; never throws. A network failure, a non-200 answer or an envelope
     * that doesn't parse gives a failed response with status code -1.
     */
    ApiResponse call(String method, Object params, boolean post, int timeout, Object stateData) {
        String base = System.getProperty(SERVER_PROPERTY);
        if (base == null || base.trim().isEmpty()) {
            return ApiResponse.failure(method, "system property " + SERVER_PROPERTY + " is not set", stateData);
        }
        HttpURLConnection conn = null;
        try {
            String json = params == null ? "{}" : gson.toJson(params);
            String field = "params=" + URLEncoder.encode(json, "UTF-8");
            String url = buildUrl(base.trim(), method);
            if (!post) {
                url = url + "?" + field;
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept", "application/json");
            addHeaders(conn);
            if (post) {
                byte[] body = field.getBytes(UTF_8);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            } else {
                conn.setRequestMethod("GET");
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return ApiResponse.failure(method, "HTTP " + code + " " + conn.getResponseMessage(), stateData);
            }
            return parseEnvelope(method, readAll(conn.getInputStream()), stateData);
        } catch (Exception e) {
            return ApiResponse.failure(method, e.getMessage() != null ? e.getMessage() : e.toString(), stateData);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * {base}/api/{method}; a method starting with "/" is a path under the base.
     */
    private static String buildUrl(String base, String method) {
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        if (method.startsWith("/")) {
            return base + method;
        }
        return base + "/api/" + method;
    }

    private void addHeaders(HttpURLConnection conn) throws IOException {
        Provider p = provider;
        String title = p != null ? p.getTitle() : null;
        if (title == null && context != null) {
            title = context.getPackageName();
        }
        if (title != null) {
            conn.setRequestProperty("X-App-Title", URLEncoder.encode(title, "UTF-8"));
        }
        Credentials credentials = p != null ? p.id() : null;
        if (credentials != null && credentials.getId() != null) {
            conn.setRequestProperty("X-Member-Id", credentials.getId());
            if (credentials.getEncPass() != null) {
                conn.setRequestProperty("X-Member-Pass", credentials.getEncPass());
            }
        }
        Location l = location;
        if (l != null) {
            conn.setRequestProperty("X-Lat", String.valueOf(l.getLatitude()));
            conn.setRequestProperty("X-Lng", String.valueOf(l.getLongitude()));
        }
    }

    private static String readAll(InputStream in) throws IOException {
        Reader reader = new InputStreamReader(in, UTF_8);
        try {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[4096];
            int n;
            while ((n = reader.read(buf)) != -1) {
                sb.append(buf, 0, n);
            }
            return sb.toString();
        } finally {
            reader.close();
        }
    }

    /**
     * Reads {"status", "statusCode", "message", "data"}. The data is handed on as JSON text, a
     * JSON string as its plain value.
     */
    private static ApiResponse parseEnvelope(String method, String text, Object stateData) {
        JsonElement root = JsonParser.parseString(text);
        if (!root.isJsonObject()) {
            return ApiResponse.failure(method, "answer is not a JSON envelope", stateData);
        }
        JsonObject envelope = root.getAsJsonObject();
        JsonElement statusEl = envelope.get("status");
        if (statusEl == null || !statusEl.isJsonPrimitive() || !statusEl.getAsJsonPrimitive().isBoolean()) {
            return ApiResponse.failure(method, "envelope without a boolean status", stateData);
        }
        boolean status = statusEl.getAsBoolean();

        JsonElement codeEl = envelope.get("statusCode");
        Integer statusCode;
        if (codeEl != null && !codeEl.isJsonNull()) {
            statusCode = codeEl.getAsInt();
        } else {
            statusCode = status ? ApiResponse.STATUS_CODE_OK : ApiResponse.STATUS_CODE_CLIENT_ERROR;
        }

        JsonElement messageEl = envelope.get("message");
        String message = messageEl != null && !messageEl.isJsonNull() ? messageEl.getAsString() : "";

        JsonElement dataEl = envelope.get("data");
        String data;
        if (dataEl == null || dataEl.isJsonNull()) {
            data = null;
        } else if (dataEl.isJsonPrimitive() && dataEl.getAsJsonPrimitive().isString()) {
            data = dataEl.getAsString();
        } else {
            data = dataEl.toString();
        }
        return new ApiResponse(method, status, statusCode, message, data, stateData);
    }
}
