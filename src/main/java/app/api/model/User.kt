/*
 * Gson-mapped account model from the auth and subscription endpoints; every nested object and both
 * strings may be null, while id and isTrial are plain values.
 */
package app.api.model

import com.google.gson.annotations.SerializedName

data class User(
    @SerializedName("email") val email: String?,
    @SerializedName("id") val id: Int,
    @SerializedName("subscription") val subscription: Subscription?,
    @SerializedName("invoice") val invoice: Invoice?,
    @SerializedName("token") val token: Token?,
    @SerializedName("inner_subscription") val innerSubscription: InnerSubscription?,
    @SerializedName("is_trial") val isTrial: Boolean,
    @SerializedName("trial_expires_in") val trialExpiresIn: String?
)
