/*
 * OkHttp interceptor that stops a call before it is sent when the device has no connected active
 * network, throwing NoConnectivityException instead of proceeding.
 */
package app.network

import android.content.Context
import android.net.ConnectivityManager
import app.error.NoConnectivityException
import okhttp3.Interceptor
import okhttp3.Response

class ConnectivityInterceptor(context: Context) :
    Interceptor {

    /**
     * Keeps the application context rather than the one passed in, so an Activity is not held
     * alive.
     */
    private val context: Context = context.applicationContext

    override fun intercept(chain: Interceptor.Chain): Response {
        if (!isOnline()) {
            throw NoConnectivityException()
        }
        return chain.proceed(chain.request())
    }

    private fun isOnline(): Boolean {
        val connectionManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null value, meaning no default network, counts as offline.
        val networkInfo = connectionManager.activeNetworkInfo
        return (networkInfo != null && networkInfo.isConnected)
    }
}
