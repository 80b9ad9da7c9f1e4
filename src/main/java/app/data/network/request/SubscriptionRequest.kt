/*
 * Gson body that SubscriptionViewModel.subscribe sends with a plan id, a payment method and an
 * optional payment type.
 */
package app.data.network.request

import com.google.gson.annotations.SerializedName

/**
 * Leaving paymentType out gives null.
 */
data class SubscriptionRequest(
    @SerializedName("planId") val planId: String,
    @SerializedName("paymentMethod") val paymentMethod: String,
    @SerializedName("paymentType") val paymentType: String? = null
)
