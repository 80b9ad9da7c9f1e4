/*
 * Gson model naming the store product of a subscription, which may be null.
 */
package app.api.model

import com.google.gson.annotations.SerializedName

data class InnerSubscription(
    @SerializedName("product_id") val productId: String?
)
