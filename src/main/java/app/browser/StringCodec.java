package app.browser;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Reversible text encoding for values the app stores in its database (the member JSON, the
 * realtime-message settings, saved form data): Base64 of the UTF-8 bytes, without line breaks.
 * Null stays null.
 */
public class StringCodec {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        return Base64.encodeToString(text.getBytes(UTF_8), Base64.NO_WRAP);
    }

    /**
     * Throws IllegalArgumentException when the value is not Base64.
     */
    public static String decode(String encoded) {
        if (encoded == null) {
            return null;
        }
        return new String(Base64.decode(encoded, Base64.NO_WRAP), UTF_8);
    }
}
