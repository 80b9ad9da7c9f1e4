/*
 * Handles the splash screen's user-config result and starts Remote Config once it succeeds. On a
 * SUCCESS resource it saves the user's code in UserStore preferences, identifies that code with
 * Adapty, and shows the Firebase status text. It then gives the activity a Remote Config instance,
 * applies a minimum fetch interval, loads defaults parsed from the bundled remote_config_defaults
 * XML, and fetches and activates, handing completion to ConfigFetchListener. Any other status is
 * ignored.
 */
package app.splash;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.adapty.Adapty;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;
import java.util.HashMap;

import selreno.vpn.app.R;
import selreno.vpn.app.ui.activities.SplashActivity;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.storage.UserStore;
import app.api.model.AppUser;
import app.network.response.Resource;
import app.network.response.Status;

public final class SplashConfigCallback implements Observer<Resource> {
    public final SplashActivity activity;

    public SplashConfigCallback(SplashActivity activity) {
        this.activity = activity;
    }

    public void onChanged(Resource resource) {
        if (resource.status == Status.SUCCESS) {
            UserStore userStore = UserStore.getInstance(this.activity);
            Object data = resource.data;
            // checkNotNull throws if a successful resource carries no data, before anything is
            // written.
            Intrinsics.checkNotNull(data);
            String code = ((AppUser) data).getCode();
            SharedPreferences userPreferences = userStore.mCtx.getSharedPreferences(userStore.prefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = userPreferences.edit();
            editor.putString(userStore.codeKey, code);
            // apply is asynchronous; the code passed to Adapty is taken straight from the
            // resource, not read back from preferences.
            editor.apply();
            Adapty.Companion adapty = Adapty.Companion;
            Object userData = resource.data;
            Intrinsics.checkNotNull(userData);
            adapty.identify(((AppUser) userData).getCode(), AdaptyErrorLogger.INSTANCE);

            TextView statusView = (TextView) this.activity.findViewById(R.id.tv_welcome_status);
            Intrinsics.checkNotNullExpressionValue(statusView, "tv_welcome_status");
            statusView.setText(this.activity.getResources().getString(R.string.splash_view_status_firebase));
            this.activity.remoteConfig = FirebaseRemoteConfig.getInstance();
            RemoteConfigFetchSetter init = RemoteConfigFetchSetter.INSTANCE;
            FirebaseRemoteConfigSettings.Builder settingsBuilder = new FirebaseRemoteConfigSettings.Builder();
            init.invoke(settingsBuilder);
            FirebaseRemoteConfigSettings settings = settingsBuilder.build();
            FirebaseRemoteConfig remoteConfig = this.activity.remoteConfig;
            // setConfigSettingsAsync, setDefaultsAsync and fetchAndActivate are issued back to
            // back without waiting on each other's tasks.
            remoteConfig.setConfigSettingsAsync(settings);

            // reads the default values from the remote config defaults XML
            remoteConfig = this.activity.remoteConfig;
            Context configContext = this.activity;
            HashMap<String, String> defaults = new HashMap<>();
            try {
                Resources resources = configContext.getResources();
                if (resources == null) {
                    Log.e("FirebaseRemoteConfig", "Could not find the resources of the current context while trying to set defaults from an XML.");
                } else {
                    // The expected shape is entry elements each holding key and value children;
                    // currentTag remembers the most recently opened tag so each TEXT event can be
                    // routed to key or value.
                    XmlResourceParser xmlParser = resources.getXml(R.xml.remote_config_defaults);
                    int type = xmlParser.getEventType();
                    String currentTag = null;
                    String key = null;
                    String value = null;
                    while (type != XmlPullParser.END_DOCUMENT) {
                        if (type == XmlPullParser.START_TAG) {
                            currentTag = xmlParser.getName();
                        } else if (type == XmlPullParser.END_TAG) {
                            // Closing an entry commits its pair and resets key and value, so a tag
                            // missing in one entry never pairs with text from another. Example: an
                            // entry whose key text is a and value text is b puts a mapped to b; an
                            // entry missing its value is logged and skipped.
                            if (xmlParser.getName().equals("entry")) {
                                if (key != null && value != null) {
                                    defaults.put(key, value);
                                } else {
                                    Log.w("FirebaseRemoteConfig", "An entry in the defaults XML has an invalid key and/or value tag.");
                                }

                                key = null;
                                value = null;
                            }

                            // Any end tag clears currentTag, so text that follows a closed key or
                            // value is not taken as part of it.
                            currentTag = null;
                        } else if (type == XmlPullParser.TEXT && currentTag != null) {
                            if (currentTag.equals("key")) {
                                key = xmlParser.getText();
                            } else if (currentTag.equals("value")) {
                                value = xmlParser.getText();
                            } else {
                                Log.w("FirebaseRemoteConfig", "Encountered an unexpected tag while parsing the defaults XML.");
                            }
                        }

                        type = xmlParser.next();
                    }
                    xmlParser.close();
                }
            } catch (XmlPullParserException | IOException e) {
                // On a parse error the pairs already collected are kept, since the defaults are
                // still set below.
                Log.e("FirebaseRemoteConfig", "Encountered an error while parsing the defaults XML file.", e);
            }

            remoteConfig.setDefaultsAsync(new HashMap<>(defaults));

            // fetches and activates the remote config, then reports back to the splash screen
            remoteConfig = this.activity.remoteConfig;
            // Registering with the activity scopes the listener to it, so it is removed when the
            // activity stops.
            remoteConfig.fetchAndActivate()
                    .addOnCompleteListener(this.activity, new ConfigFetchListener(this.activity));
        }
    }
}
