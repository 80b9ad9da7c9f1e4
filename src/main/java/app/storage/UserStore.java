/*
 * Singleton over the app_user preferences; it only reads the stored code and never writes it. The
 * same keep-the-first-context rule as the other stores applies.
 */
package app.storage;

import android.content.Context;

/**
 * The app user's code that the backend gave at start (appuser/create).
 */
public final class UserStore {
    private static volatile UserStore instance = null;

    public final Context mCtx;
    public final String prefsName = "app_user";
    public final String codeKey = "code";

    private UserStore(Context context) {
        this.mCtx = context;
    }

    public static synchronized UserStore getInstance(Context context) {
        if (instance == null) {
            instance = new UserStore(context);
        }
        return instance;
    }

    /**
     * Gives an empty string when no code has been stored yet.
     */
    public String getUserCode() {
        return mCtx.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(codeKey, "");
    }
}
