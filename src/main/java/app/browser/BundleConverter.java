package app.browser;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Turns a map parsed from page JSON into a Bundle of event parameters. Strings, booleans and
 * numbers keep their type (whole numbers as long, others as double), a nested map becomes a nested
 * Bundle, a list becomes a String list, and a null value is left out.
 */
public class BundleConverter {

    public static Bundle toBundle(Map<String, ?> data) {
        Bundle bundle = new Bundle();
        if (data == null) {
            return bundle;
        }
        for (Map.Entry<String, ?> entry : data.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (key == null || value == null) {
                continue;
            }
            if (value instanceof String) {
                bundle.putString(key, (String) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Number) {
                double d = ((Number) value).doubleValue();
                if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < Long.MAX_VALUE) {
                    bundle.putLong(key, (long) d);
                } else {
                    bundle.putDouble(key, d);
                }
            } else if (value instanceof Map) {
                bundle.putBundle(key, toBundle((Map<String, ?>) value));
            } else if (value instanceof Collection) {
                ArrayList<String> list = new ArrayList<>();
                for (Object o : (Collection<?>) value) {
                    list.add(String.valueOf(o));
                }
                bundle.putStringArrayList(key, list);
            } else {
                bundle.putString(key, String.valueOf(value));
            }
        }
        return bundle;
    }
}
