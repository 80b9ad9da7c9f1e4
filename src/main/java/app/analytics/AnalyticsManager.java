package app.analytics;

import android.content.Context;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

import q.d.f0.m;
import q.e.b.c;

/**
 * Process-wide singleton that sends each event to Firebase Analytics, the tracker and AppsFlyer.
 * Get it through Companion.getInstance rather than the constructor.
 */
public final class AnalyticsManager {
    public static final Companion companion = new Companion(null);
    public static volatile AnalyticsManager instance = null;
    public Context context;

    public final FirebaseAnalytics firebaseAnalytics;
    public m tracker;
    public final AppsFlyerLib appsFlyer;

    public AnalyticsManager(Context mCtx) {
        Intrinsics.checkNotNullParameter(mCtx, "mCtx");
        this.context = mCtx;
        // lazily creates the shared Firebase analytics instance
        if (q.e.b.g.b.a.a == null) {
            // Double-checked locking: the second null check stops two threads that both saw null
            // from each creating the instance.
            synchronized (q.e.b.g.b.a.b) {
                if (q.e.b.g.b.a.a == null) {
                    c app = c.b();
                    app.a();
                    q.e.b.g.b.a.a = FirebaseAnalytics.getInstance(app.a_4);
                }
            }
        }
        FirebaseAnalytics analytics = q.e.b.g.b.a.a;
        // If initialisation left the shared instance null, construction fails with a
        // NullPointerException.
        if (analytics == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        this.firebaseAnalytics = analytics;
        this.tracker = m.c(this.context);
        appsFlyer = AppsFlyerLib.getInstance();
    }

    public static final class Companion {

        public Companion(DefaultConstructorMarker marker) {
        }

        /**
         * Double-checked locking on the volatile field, so other threads see a fully built
         * manager. The context is used only on the first call; later calls ignore it.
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

    /**
     * Sends one "choose_plan" event to all three sinks. Firebase and the tracker get the keys
     * "type" and "price"; AppsFlyer gets "af_content_type" and "af_price" with the same values.
     */
    public final void logPlanSelected(String name, String price) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(price, "price");
        Bundle bundle = new Bundle();
        bundle.putString("type", name);
        bundle.putString("price", price);
        this.firebaseAnalytics.a("choose_plan", bundle);
        this.tracker.a_4.d("choose_plan", bundle);
        HashMap<String, Object> map = new HashMap<>();
        map.put("af_content_type", name);
        map.put("af_price", price);
        this.appsFlyer.logEvent(this.context, "choose_plan", map);
    }
}
