package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Part of the replacement backend (stubs/server), standing in for no outside code: the JSON,
 * time and distance helpers its handler classes share.
 */
final class J {
    private J() {
    }

    /** Builds an object from key/value pairs; values go through {@link #el(Object)}. */
    static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            o.add((String) kv[i], el(kv[i + 1]));
        }
        return o;
    }

    static JsonArray a(Collection<?> values) {
        JsonArray a = new JsonArray();
        for (Object v : values) a.add(el(v));
        return a;
    }

    static JsonElement el(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof String) return new JsonPrimitive((String) v);
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Collection) return a((Collection<?>) v);
        return new JsonPrimitive(String.valueOf(v));
    }

    static boolean has(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull();
    }

    /** A value as text: a primitive's string, the first element of an array, or def. */
    static String s(JsonObject o, String k, String def) {
        if (!has(o, k)) return def;
        JsonElement e = o.get(k);
        if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            return a.size() > 0 && a.get(0).isJsonPrimitive() ? text(a.get(0)) : def;
        }
        return e.isJsonPrimitive() ? text(e) : e.toString();
    }

    /** A primitive's text; a whole number without ".0" (the app's Gson may send 3001 as 3001.0). */
    static String text(JsonElement e) {
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isNumber()) {
            double d = p.getAsDouble();
            if (d == Math.rint(d) && Math.abs(d) < 1e15) return String.valueOf((long) d);
        }
        return p.getAsString();
    }

    static String s(JsonObject o, String k) {
        return s(o, k, null);
    }

    static long l(JsonObject o, String k, long def) {
        String v = s(o, k, null);
        if (v == null || v.trim().isEmpty()) return def;
        try {
            return (long) Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static double d(JsonObject o, String k, double def) {
        String v = s(o, k, null);
        if (v == null || v.trim().isEmpty()) return def;
        try {
            return Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static int i(JsonObject o, String k, int def) {
        return (int) l(o, k, def);
    }

    static boolean b(JsonObject o, String k, boolean def) {
        String v = s(o, k, null);
        if (v == null) return def;
        return v.equalsIgnoreCase("true") || v.equals("1") || v.equalsIgnoreCase("y");
    }

    /** A value as a list of texts: an array's elements, a single value, or an empty list. */
    static List<String> list(JsonObject o, String k) {
        List<String> out = new ArrayList<>();
        if (!has(o, k)) return out;
        JsonElement e = o.get(k);
        if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) {
                if (x.isJsonPrimitive()) out.add(text(x));
                else if (!x.isJsonNull()) out.add(x.toString());
            }
        } else if (e.isJsonPrimitive()) {
            String v = text(e);
            if (!v.isEmpty()) out.add(v);
        }
        return out;
    }

    static JsonObject obj(JsonObject o, String k) {
        return has(o, k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : new JsonObject();
    }

    static JsonArray arr(JsonObject o, String k) {
        return has(o, k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }

    static String time(long millis, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return f.format(new Date(millis));
    }

    /** Server time text as the app reads it: "yyyy-MM-dd HH:mm:ss", GMT+8. */
    static String time(long millis) {
        return time(millis, "yyyy-MM-dd HH:mm:ss");
    }

    static String md5(String text) {
        try {
            byte[] h = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte x : h) sb.append(String.format("%02x", x & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** "28,800,000" style grouping. */
    static String group(long n) {
        return String.format("%,d", n);
    }

    static String trimNum(double v) {
        if (v == Math.rint(v)) return String.valueOf((long) v);
        return String.valueOf(Math.round(v * 100) / 100.0);
    }

    /** Great-circle distance in metres. */
    static double meters(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000, p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * r * Math.asin(Math.sqrt(h));
    }
}
