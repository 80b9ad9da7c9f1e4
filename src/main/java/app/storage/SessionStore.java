/*
 * Singleton over the session preferences file. saveUser writes the email and token, then hands the
 * same User to updateSubscription, which overwrites the subscription, invoice and trial keys.
 * isLoggedIn and getAuthorizationHeader read only the token, and clear wipes every key. Writes use
 * apply, so reads see them at once while the disk write happens later.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

import app.api.model.Invoice;
import app.api.model.Subscription;
import app.api.model.User;

/**
 * The signed-in account: email, token, subscription, invoice and trial, in one preferences file.
 * The context is kept as given and used only when the preferences are read.
 */
public final class SessionStore {
    private static volatile SessionStore instance = null;

    public final Context mCtx;
    public final String prefsName = "session";
    public final String emailKey = "email";
    public final String tokenKey = "token";
    public final String subscriptionStatusKey = "subscription_status";
    public final String subscriptionExpiresKey = "subscription_expires";
    public final String invoiceStatusKey = "payment_status";
    public final String invoiceExpiresKey = "payment_expires";
    public final String isTrialKey = "is_trial";
    public final String trialExpiresKey = "trial_expires";

    private SessionStore(Context context) {
        this.mCtx = context;
    }

    /**
     * Synchronized lazy creation; the first caller's context is the one kept.
     */
    public static synchronized SessionStore getInstance(Context context) {
        if (instance == null) {
            instance = new SessionStore(context);
        }
        return instance;
    }

    /**
     * The preferences are looked up on every call rather than held in a field.
     */
    private SharedPreferences preferences() {
        return mCtx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * On Android a null putString removes the key, so a user without a token leaves isLoggedIn
     * false.
     */
    public void saveUser(User user) {
        preferences().edit()
                .putString(emailKey, user.getEmail())
                .putString(tokenKey, user.getToken() != null ? user.getToken().getAccessToken() : null)
                .apply();
        updateSubscription(user);
    }

    /** Takes the subscription, invoice and trial of the user as the backend returned them. */
    public void updateSubscription(User user) {
        // A missing subscription or invoice removes both of its keys, so values from an earlier
        // user do not survive.
        Subscription subscription = user.getSubscription();
        Invoice invoice = user.getInvoice();
        preferences().edit()
                .putString(subscriptionStatusKey, subscription != null ? subscription.getStatus() : null)
                .putString(subscriptionExpiresKey, subscription != null ? subscription.getExpires() : null)
                .putString(invoiceStatusKey, invoice != null ? invoice.getStatus() : null)
                .putString(invoiceExpiresKey, invoice != null ? invoice.getExpires() : null)
                .putBoolean(isTrialKey, user.isTrial())
                .putString(trialExpiresKey, user.getTrialExpiresIn())
                .apply();
    }

    /**
     * True whenever any token string is stored; the token is not checked with the backend here.
     */
    public boolean isLoggedIn() {
        return preferences().getString(tokenKey, null) != null;
    }

    /** The Authorization header value, empty when nobody is signed in. */
    public String getAuthorizationHeader() {
        String token = preferences().getString(tokenKey, null);
        // For example, the stored token abc gives "Bearer abc"; with no token the result is empty
        // rather than null.
        return token != null ? "Bearer " + token : "";
    }

    public void clear() {
        // Removes every key in the file, trial and invoice state included.
        preferences().edit().clear().apply();
    }
}
