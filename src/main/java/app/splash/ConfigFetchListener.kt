/*
 * Runs when the splash screen's remote config fetch finishes, whether or not it succeeded. It
 * saves the fetched app_config string into shared preferences, bumps a stored session counter,
 * then picks the next screen from config values and finishes the splash activity.
 */
package app.splash

import android.content.Context
import android.content.Intent
import android.util.Log
import selreno.vpn.app.ui.activities.LoginActivity
import selreno.vpn.app.ui.activities.MainActivity
import selreno.vpn.app.ui.activities.NeedUpdateActivity
import selreno.vpn.app.ui.activities.SplashActivity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class ConfigFetchListener(private val activity: SplashActivity): OnCompleteListener<Boolean> {
        override fun onComplete(task: Task<Boolean>) {

            // On failure nothing is written here, so the previously saved config stays in place.
            if (task.isSuccessful) {
                val updated = task.result
                val configStore = activity.appStorage
                val appConfig = activity.remoteConfig.getString("app_config")
                val configPrefs = configStore.mCtx.getSharedPreferences(configStore.prefsName, Context.MODE_PRIVATE)
                val configEditor = configPrefs.edit()
                configEditor.putString(configStore.appConfigKey, appConfig)
                configEditor.apply()
                Log.d("FIREBASE_REMOTE", "Config params updated: $updated")
            } else {
                Log.d("FIREBASE_REMOTE", "Config params error")
            }

            println("remoteConfig.getString(\"app_config\") = ${activity.remoteConfig.getString("app_config")}")

            // count this session
            val appStorage = activity.appStorage
            val sharedPrefManager = appStorage.mCtx.getSharedPreferences(appStorage.prefsName, Context.MODE_PRIVATE)
            // A missing count reads as 0, so the first session stores 1.
            val sessionCount = sharedPrefManager.getInt(appStorage.sessionCountKey, 0)
            val editor = sharedPrefManager.edit()
            editor.putInt(appStorage.sessionCountKey, sessionCount + 1)
            editor.apply()

            var intent: Intent? = null

            // Compared with the Boolean true, so any other type or value skips the update check.
            val needUpdateApp = activity.appStorage.getConfigValue("need_update_app")
            if (needUpdateApp == true) {
                // The cast requires the stored value to be an Int; it is checked against the fixed
                // 24, e.g. 25 opens NeedUpdateActivity while 24 falls through to the login check.
                val newVersionCode = activity.appStorage.getConfigValue("app_version_code") as Int
                val oldVersionCode = 24
                if (newVersionCode > oldVersionCode) {
                    intent = Intent(activity, NeedUpdateActivity::class.java)
                    activity.startActivity(intent)
                    activity.finish()
                    // Returning here keeps the code below from starting a second activity.
                    return
                }
            }

            val needLoginAuth = activity.appStorage.getConfigValue("need_login_auth")
            // Unlike need_update_app, this flag is matched as the String "true", so a Boolean true
            // goes to MainActivity.
            if (needLoginAuth == "true") {
                intent = Intent(
                    activity,
                    LoginActivity::class.java
                )
            } else {
                intent = Intent(
                    activity,
                    MainActivity::class.java
                )
            }

            activity.startActivity(intent)
            activity.finish()
        }
    }
