package app.network

import android.content.Context
import android.net.ConnectivityManager
import app.error.SignatureException
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.internal.http.RealInterceptorChain

class ConnectivityInterceptor(context: Context) :
    Interceptor {

    /**
     * Holds the application context so the interceptor does not keep an Activity alive.
     */
    private val context: Context = context.applicationContext

    override fun intercept(chain: Interceptor.Chain): Response {
        // Fails the call before it is sent when there is no connected active network.
        if (!isOnline()) {
            throw SignatureException()
        }
        // The cast throws ClassCastException for any other chain implementation.
        val chainImpl = chain as RealInterceptorChain
        return chainImpl.proceed(chainImpl.request())
    }

    private fun isOnline(): Boolean {
        val connectionManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectionManager.activeNetworkInfo
        return (networkInfo != null && networkInfo.isConnected)
    }
}
