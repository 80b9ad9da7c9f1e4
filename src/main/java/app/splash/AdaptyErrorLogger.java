/*
 * Callback that logs the message of a non-null Adapty error at debug level and does nothing for
 * null; the shared INSTANCE is passed to Adapty identify by SplashConfigCallback.
 */
package app.splash;

import android.util.Log;

import com.adapty.api.AdaptyError;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class AdaptyErrorLogger extends Lambda implements Function1 {
    public static final AdaptyErrorLogger INSTANCE = new AdaptyErrorLogger();

    public AdaptyErrorLogger() {
        super(1);
    }

    public Object invoke(Object o) {
        this.invoke((AdaptyError) o);
        return Unit.INSTANCE;
    }

    public final void invoke(AdaptyError error) {
        if (error != null) {
            Log.d("CHEFVPN", error.getMessage());
        }

    }
}
