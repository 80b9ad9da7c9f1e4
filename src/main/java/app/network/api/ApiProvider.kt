/*
 * Builds a Retrofit ApiService with Gson conversion over an OkHttp client whose only interceptor
 * is the connectivity check. The base URL is read from the system property each time a service is
 * built, so a property set beforehand takes effect on the next build. context must be assigned
 * first, because the interceptor is built from it and reading an unset lateinit throws.
 */
package app.network.api

import android.content.Context
import app.network.ConnectivityInterceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the backend's ApiService. The base URL comes from the system property "app.api.baseUrl",
 * which points the app at another server; without it the app's own URL is used.
 */
object ApiProvider {

    const val BASE_URL_PROPERTY = "app.api.baseUrl"

    /** Set by the Application at start; ConnectivityInterceptor needs it. */
    lateinit var context: Context

    val baseUrl: String
        get() = System.getProperty(BASE_URL_PROPERTY, "https://tunnel-service.example/api/")

    /**
     * Makes a new client and service on every call; nothing is cached between calls.
     */
    fun provideApi(): ApiService {
        val client = OkHttpClient.Builder()
            .addInterceptor(ConnectivityInterceptor(context))
            .build()
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
