/*
 * Configures a Firebase Remote Config settings builder; SplashConfigCallback invokes it on a fresh
 * builder before building the settings.
 */
package app.splash;

import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class RemoteConfigFetchSetter extends Lambda implements Function1 {
    public static final RemoteConfigFetchSetter INSTANCE = new RemoteConfigFetchSetter();

    public RemoteConfigFetchSetter() {
        super(1);
    }

    public Object invoke(Object o) {
        this.invoke((FirebaseRemoteConfigSettings.Builder) o);
        return Unit.INSTANCE;
    }

    public final void invoke(FirebaseRemoteConfigSettings.Builder settingsBuilder) {
        Intrinsics.checkNotNullParameter(settingsBuilder, "$receiver");
        // 12 * 60 * 60 = 43200 seconds, so fetchAndActivate serves cached values until that long
        // has passed since the last successful fetch.
        settingsBuilder.setMinimumFetchIntervalInSeconds(12 * 60L * 60L); // 12 hours
    }

}
