/*
 * Stores small string values in an encrypted SharedPreferences file that is created lazily and
 * cached in a static field guarded by a lock. getPrefs builds it through createEncryptedPrefs. If
 * that throws, clearPrefs deletes both the file and its keystore entry, and creation is tried once
 * more. The public accessors swallow every exception and fall back to a default value or an empty
 * list, so callers never see a failure. Notification ids are kept as one JSON array, newest first,
 * capped at 15 entries.
 */
package so.plotline.insights.Database;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

public class EncryptedPrefs {
    public static final Gson gson = new Gson();
    /**
     * Gson needs this token to rebuild a generic List<String> from JSON, because List.class alone
     * carries no element type.
     */
    public static final Type listType = new TypeToken<List<String>>() {}.getType();
    
    /**
     * Creates the encrypted preferences ahead of their first use, ignoring any failure.
     * 
     * @param context The application context
     */
    public static void initPrefs(Context context) {
        try {
            getPrefs(context);
        } catch (Exception ex) {
            // Ignored; access will be retried later
        }
    }

    /**
     * Opens or creates the master key in the Android keystore under a fixed alias, then opens the
     * prefs file with AES-256-SIV for key names and AES-256-GCM for values. Any keystore or
     * decryption problem surfaces as a thrown exception, which getPrefs handles by clearing and
     * retrying.
     */
    public static SharedPreferences createEncryptedPrefs(Context context) throws Exception {
        MasterKey masterKey = new MasterKey.Builder(context, "_plotline_master_key_")
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build();

        return EncryptedSharedPreferences.create(context, "PlotlineSharedPrefs",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    }

    public static void deletePrefs(Context context) {
        // Context.deleteSharedPreferences exists only from API 24, so older devices remove the
        // backing XML file directly from the app's shared_prefs directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            context.deleteSharedPreferences("PlotlineSharedPrefs");
        else {
            File dir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
            new File(dir, "PlotlineSharedPrefs" + ".xml").delete();
        }
    }

    /**
     * Deletes the file and then the master key, so the next creation starts with neither. A
     * failure in either step is ignored.
     */
    public static void clearPrefs(Context context) {
        try {
            deletePrefs(context);
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            ks.deleteEntry("_plotline_master_key_");
        } catch (Exception ex) {

        }
        // This reset runs even when a deletion threw, so getPrefs rebuilds the instance instead of
        // returning a handle to the deleted data.
        prefs = null;
    }

    /**
     * Cached instance shared by every accessor. Null means it has not been created yet, or it was
     * cleared, or the last creation failed. Only getPrefs and clearPrefs assign it.
     */
    public static SharedPreferences prefs = null;
    public static final Object lock = new Object();

    /**
     * Creation happens under the lock, so only one thread builds the instance. This returns null
     * if the retry also fails, and the callers in this class catch the resulting exception.
     */
    public static SharedPreferences getPrefs(Context context) throws Exception {
        synchronized (lock) {
            if (prefs == null) {
                try {
                    prefs = createEncryptedPrefs(context);
                } catch (Exception ex) {
                    // Try to clear and recreate the prefs
                    try {
                        // clearPrefs also sets prefs to null, so if this second creation throws,
                        // getPrefs returns null.
                        clearPrefs(context);
                        prefs = createEncryptedPrefs(context);
                    } catch (Exception ex2) {
                    }
                }
            }
            return prefs;
        }
    }

    /**
     * Puts id at the front of the stored list and trims from the end. With 15 ids already stored,
     * the new one makes 16 and the loop drops the oldest, leaving 15. An id already in the list is
     * added again rather than moved.
     */
    public static void addNotificationId(Context context, String id) {
        if (context == null) return;

        try {
            SharedPreferences prefs = getPrefs(context);

            // Reads the current list through the same cached prefs instance. When nothing is
            // stored yet, this is an empty list and the new id becomes its only entry.
            List<String> ids = getNotificationIds(context);
            ids.add(0, id);
            while (ids.size() > 15) {
                ids.remove(ids.size() - 1);
            }

            String json = gson.toJson(ids);

            prefs.edit().putString("notificationIds", json).apply();
        } catch (Exception ex) {
        }
    }

    /**
     * Decodes the stored JSON array with Gson. A null context, a missing key or any read or parse
     * failure yields a new empty list instead.
     */
    public static List<String> getNotificationIds(Context context) {
        if (context == null) return new ArrayList<>();

        try {
            SharedPreferences prefs = getPrefs(context);

            String json = prefs.getString("notificationIds", null);
            if (json != null) {
                return gson.fromJson(json, listType);
            }
        } catch (Exception ex) {
        }
        return new ArrayList<>();
    }

    /**
     * A null context, key or value is dropped silently. apply updates the in-memory map at once
     * and writes to disk in the background.
     */
    public static void putPref(Context context, String key, String value) {
        if (context == null || key == null || value == null) return;

        try {
            getPrefs(context).edit().putString(key, value).apply();
        } catch (Exception ex) {
        }
    }

    /**
     * def is returned for a null context or key, for a missing entry and when reading throws.
     */
    public static String getPref(Context context, String key, String def) {
        if (context == null || key == null) return def;

        try {
            return getPrefs(context).getString(key, def);
        } catch (Exception ex) {
        }
        return def;
    }
}
