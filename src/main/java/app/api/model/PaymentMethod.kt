/*
 * Gson model of one payment method the backend offers: numeric id, recurrence flag and operator,
 * with an optional method name and logo.
 */
package app.api.model

import com.google.gson.annotations.SerializedName

data class PaymentMethod(
    @SerializedName("id") val id: Int,
    @SerializedName("method") val method: String?,
    @SerializedName("is_recurrent") val isRecurrent: Boolean,
    @SerializedName("operator") val operator: String,
    @SerializedName("logo") val logo: String?
)
