/*
 * Gson model of a priced plan, nested in both Invoice and Subscription.
 */
package app.api.model

import com.google.gson.annotations.SerializedName

data class Plan(
    @SerializedName("name") val name: String,
    @SerializedName("currency") val currency: String,
    @SerializedName("price") val price: Double
)
