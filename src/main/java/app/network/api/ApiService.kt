/*
 * Retrofit interface of suspend endpoints whose relative paths are sent as GET or POST; each
 * returns a Response envelope, and the view models unwrap its data or error. Authorization goes as
 * a header on every call except createAppUser, register and login. Only subscribe and getCountries
 * also send app_auth. getPayments is the only call with a query parameter.
 */
package app.network.api

import app.api.model.AppUser
import app.api.model.Country
import app.api.model.Invoice
import app.api.model.PaymentMethod
import app.api.model.Subscription
import app.api.model.User
import app.data.network.request.AppUserRequest
import app.data.network.request.AuthRequest
import app.data.network.request.InnerSubscriptionRequest
import app.data.network.request.InvoiceRequest
import app.data.network.request.SubscriptionRequest
import app.network.response.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {

    /** APP USER */
    @POST("appuser/create")
    suspend fun createAppUser(@Body appUser: AppUserRequest): Response<AppUser>

    /**
     * Posts to appuser/subscribe and yields an AppUser, which AppUserViewModel writes into the
     * same LiveData as create.
     */
    @POST("appuser/subscribe")
    suspend fun subscribe(
        @Header("Authorization") authorization: String,
        @Header("app_auth") appAuth: String,
        @Body innerSubscriptionRequest: InnerSubscriptionRequest
    ): Response<AppUser>

    /** AUTH */
    @POST("auth/registration")
    suspend fun register(@Body authRequest: AuthRequest): Response<User>

    /**
     * Takes the same AuthRequest body as register and returns the same User type.
     */
    @POST("auth/login")
    suspend fun login(@Body authRequest: AuthRequest): Response<User>

    /** SUBSCRIPTION/TRIAL */
    @POST("subscription/trial")
    suspend fun startTrial(@Header("Authorization") authorization: String): Response<User>

    /** SUBSCRIPTION/STATUS*/
    @GET("subscription/status")
    suspend fun getStatus(@Header("Authorization") authorization: String): Response<User>

    /** SUBSCRIPTION */
    @POST("subscription/invoice")
    suspend fun createInvoice(
        @Header("Authorization") authorization: String,
        @Body invoice: InvoiceRequest
    ): Response<Invoice>

    /**
     * Posts to subscription/subscribe and yields a Subscription, unlike subscribe above, which
     * yields an AppUser.
     */
    @POST("subscription/subscribe")
    suspend fun subscribeSubscription(
        @Header("Authorization") authorization: String,
        @Body subscription: SubscriptionRequest
    ): Response<Subscription>

    /** CONFIG */
    @GET("config/countries")
    suspend fun getCountries(
        @Header("Authorization") authorization: String,
        @Header("app_auth") appAuth: String
    ): Response<List<Country>>

    /** PAYMENT */
    @GET("payments/get")
    suspend fun getPayments(
        @Header("Authorization") authorization: String,
        @Query("geo") geo: String

    ): Response<List<PaymentMethod>>
}
