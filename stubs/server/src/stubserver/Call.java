package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

/**
 * One API call as the replacement backend sees it (stands in for the backend's request context):
 * the method name, the params JSON the app's client sent, the signed-in member the
 * X-Member-Id / X-Member-Pass headers name, and the X-Lat / X-Lng location.
 */
final class Call {
    /** An error the server reports in the envelope: status false, a non-zero statusCode, a message. */
    static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One API method. */
    interface Api {
        JsonElement call(Call c);
    }

    final String method;
    final JsonObject params;
    final JsonObject member;
    final Double lat;
    final Double lng;

    Call(String method, JsonObject params, JsonObject member, Double lat, Double lng) {
        this.method = method;
        this.params = params;
        this.member = member;
        this.lat = lat;
        this.lng = lng;
    }

    /** The signed-in member, or a 401 failure. */
    JsonObject member() {
        if (member == null) throw new Failure(401, "請先登入會員");
        return member;
    }

    long uid() {
        return member().get("id").getAsLong();
    }

    String s(String k) {
        return J.s(params, k);
    }

    String s(String k, String def) {
        return J.s(params, k, def);
    }

    /** A required text param, or a status-1 failure naming it. */
    String need(String k) {
        String v = J.s(params, k);
        if (v == null || v.trim().isEmpty()) throw new Failure(1, "缺少參數 " + k);
        return v.trim();
    }

    long l(String k, long def) {
        return J.l(params, k, def);
    }

    int i(String k, int def) {
        return J.i(params, k, def);
    }

    boolean b(String k, boolean def) {
        return J.b(params, k, def);
    }

    List<String> list(String k) {
        return J.list(params, k);
    }

    static void put(Map<String, Api> routes, Api api, String... names) {
        for (String n : names) routes.put(n, api);
    }
}
