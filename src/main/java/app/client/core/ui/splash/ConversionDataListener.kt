/*
 * AppsFlyer attribution listener whose four callbacks only log the received map or error string
 * under the AppsFlyer tag. A null argument is logged as the text null, and nothing is stored or
 * forwarded.
 */
package app.client.core.ui.splash

import android.util.Log
import com.appsflyer.AppsFlyerConversionListener

/**
 * Receives AppsFlyer's install attribution; the app only logs it.
 */
class ConversionDataListener : AppsFlyerConversionListener {

    override fun onConversionDataSuccess(data: MutableMap<String, Any>?) {
        Log.d("AppsFlyer", "Conversion data: $data")
    }

    override fun onConversionDataFail(error: String?) {
        Log.d("AppsFlyer", "Conversion data error: $error")
    }

    override fun onAppOpenAttribution(data: MutableMap<String, String>?) {
        Log.d("AppsFlyer", "App open attribution: $data")
    }

    override fun onAttributionFailure(error: String?) {
        Log.d("AppsFlyer", "Attribution error: $error")
    }
}
