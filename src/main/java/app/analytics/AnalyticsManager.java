/*
 * Sends app analytics events to Firebase Analytics, Facebook App Events and AppsFlyer through one
 * process-wide manager. Callers get the manager from Companion.getInstance, which builds it once.
 * The constructor shares a single FirebaseAnalytics across instances and also obtains a Facebook
 * logger and the AppsFlyer singleton. Each log method then writes the same event to all three
 * SDKs.
 */
package app.analytics;

import android.content.Context;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

public final class AnalyticsManager {
    public static final Companion companion = new Companion(null);
    /**
     * Set once by Companion.getInstance; volatile so the unsynchronized first read there sees a
     * fully built manager.
     */
    public static volatile AnalyticsManager instance = null;
    public Context context;

    public final FirebaseAnalytics firebaseAnalytics;
    public AppEventsLogger tracker;
    public final AppsFlyerLib appsFlyer;

    private static volatile FirebaseAnalytics sharedAnalytics = null;
    private static final Object analyticsLock = new Object();

    public AnalyticsManager(Context mCtx) {
        Intrinsics.checkNotNullParameter(mCtx, "mCtx");
        this.context = mCtx;
        // lazily creates the shared Firebase analytics instance
        if (sharedAnalytics == null) {
            // The second null check inside the lock stops two threads that both saw null from each
            // creating an instance.
            synchronized (analyticsLock) {
                if (sharedAnalytics == null) {
                    FirebaseApp app = FirebaseApp.getInstance();
                    // Uses the default FirebaseApp's application context rather than mCtx, so the
                    // default app must already be initialized when the first manager is built.
                    sharedAnalytics = FirebaseAnalytics.getInstance(app.getApplicationContext());
                }
            }
        }
        FirebaseAnalytics analytics = sharedAnalytics;
        if (analytics == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        this.firebaseAnalytics = analytics;
        this.tracker = AppEventsLogger.newLogger(this.context);
        appsFlyer = AppsFlyerLib.getInstance();
    }

    public static final class Companion {

        public Companion(DefaultConstructorMarker marker) {
        }

        /**
         * Only the first call's context is used; later calls return the stored manager and ignore
         * their argument.
         */
        public final AnalyticsManager getInstance(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            AnalyticsManager result = instance;
            if (result == null) {
                synchronized (this) {
                    result = instance;
                    if (result == null) {
                        result = new AnalyticsManager(context);
                        instance = result;
                    }
                }
            }
            return result;
        }
    }

    public final void logPlanSelected(String name, String price) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(price, "price");
        Bundle bundle = new Bundle();
        bundle.putString("type", name);
        bundle.putString("price", price);
        this.firebaseAnalytics.logEvent("choose_plan", bundle);
        this.tracker.logEvent("choose_plan", bundle);
        // AppsFlyer receives the same name and price under its own af_ keys, while Firebase and
        // Facebook share the type/price bundle.
        HashMap<String, Object> map = new HashMap<>();
        map.put("af_content_type", name);
        map.put("af_price", price);
        this.appsFlyer.logEvent(this.context, "choose_plan", map);
    }
}
