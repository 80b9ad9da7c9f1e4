/*
 * Gson invoice body; the Kotlin field paymentMethod is an Int serialized as paymentMethodId.
 */
package app.data.network.request

import com.google.gson.annotations.SerializedName

data class InvoiceRequest(
    @SerializedName("planId") val planId: String,
    @SerializedName("paymentMethodId") val paymentMethod: Int
)
