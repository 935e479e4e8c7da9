/*
 * Queries the test server over HTTP as a fixed member. The method name goes into the path and the
 * JSON params into one URL-encoded query parameter, while the member id and an MD5 hex of the
 * password travel as request headers. Only the "data" field of the JSON reply comes back. The
 * server base is read from the zennotia.server system property on every call, and any failure
 * comes back as an IllegalStateException named after the method.
 */
package com.zennotia.mobile.favourites;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Asks the replacement server, as member 1001, what it now holds (what a test's screens changed).
 */
public final class MemberApi {

    private MemberApi() {
    }

    /** The data of method's answer to params (JSON). */
    public static JsonElement call(String method, String params) {
        try {
            URL url = new URL(System.getProperty("zennotia.server") + "/api/" + method + "?params="
                    + URLEncoder.encode(params, "UTF-8"));
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestProperty("X-Member-Id", "1001");
            c.setRequestProperty("X-Member-Pass", md5("ming1234"));
            // HttpURLConnection throws from getInputStream on an error status, so a refused call
            // ends up in the catch below rather than returning data.
            try (InputStream in = c.getInputStream()) {
                JsonObject envelope = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                        .getAsJsonObject();
                // Gson answers null for an absent member, so a reply without "data" returns null
                // rather than failing.
                return envelope.get("data");
            }
        } catch (Exception e) {
            throw new IllegalStateException(method, e);
        }
    }

    static String md5(String s) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            // Each digest byte becomes two lowercase hex digits, with negative bytes formatted
            // unsigned (-1 gives "ff"), so the 16-byte digest yields 32 characters.
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }
}
