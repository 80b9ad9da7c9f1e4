/*
 * Singleton over the app_config preferences file. getConfigValue reads the stored JSON string and
 * parses it again on every call, then returns the raw value for one key. The other key names are
 * only declared here, for callers that read and write the same file themselves.
 */
package app.storage;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app_config from Remote Config, the session count and the rate dialog's answers.
 */
public final class AppConfigStore {
    private static volatile AppConfigStore instance = null;

    public final Context mCtx;
    public final String prefsName = "app_config";
    public final String appConfigKey = "app_config";
    public final String sessionCountKey = "session_count";
    public final String ratedKey = "rated";
    public final String notNowKey = "not_now";
    public final String notNowDateKey = "not_now_date";

    private AppConfigStore(Context context) {
        this.mCtx = context;
    }

    /**
     * The first context passed is kept for the life of the process, and later ones are ignored.
     */
    public static synchronized AppConfigStore getInstance(Context context) {
        if (instance == null) {
            instance = new AppConfigStore(context);
        }
        return instance;
    }

    /** The value of key in the stored app_config JSON (Boolean, Integer or String), or null. */
    public Object getConfigValue(String key) {
        String appConfig = mCtx.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(appConfigKey, null);
        try {
            // opt gives null for a missing key, so an absent key, no stored config and unparsable
            // JSON all end as null. A quoted "true" comes back as a String, not a Boolean.
            return appConfig != null ? new JSONObject(appConfig).opt(key) : null;
        } catch (JSONException e) {
            return null;
        }
    }
}
