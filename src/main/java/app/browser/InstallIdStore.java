package app.browser;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random id made on the first call after install and kept in the app's SharedPreferences, so it
 * stays the same until the app's data is cleared. The user agent and the realtime service send it.
 */
public class InstallIdStore {

    private static final String PREFS_NAME = "install_id";
    private static final String KEY_INSTALL_ID = "installId";

    public static synchronized String getInstallId(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_INSTALL_ID, null);
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_INSTALL_ID, id).commit();
        }
        return id;
    }
}
