/*
 * Singleton holding the preferences file name and key names for the chosen server. It reads and
 * writes nothing itself; callers use mCtx with these names.
 */
package app.storage;

import android.content.Context;

/**
 * The server picked in the list: its .ovpn config, country name and flag path.
 */
public final class CountryConfigStore {
    private static volatile CountryConfigStore instance = null;

    public final Context mCtx;
    public final String prefsName = "country_config";
    public final String configKey = "config";
    public final String countryKey = "country";
    public final String flagKey = "flag";

    private CountryConfigStore(Context context) {
        this.mCtx = context;
    }

    /**
     * Keeps the first context it is given, and later calls get that same instance.
     */
    public static synchronized CountryConfigStore getInstance(Context context) {
        if (instance == null) {
            instance = new CountryConfigStore(context);
        }
        return instance;
    }
}
