/*
 * Gson request body that carries a single product id under the JSON key product_id.
 */
package app.data.network.request

import com.google.gson.annotations.SerializedName

data class InnerSubscriptionRequest(
    @SerializedName("product_id") val productId: String
)
