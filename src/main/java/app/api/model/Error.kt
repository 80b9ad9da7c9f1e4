/*
 * Gson model of the backend's error body; LoginActivity reads its code, such as 401.
 */
package app.api.model

import com.google.gson.annotations.SerializedName

data class Error(
    @SerializedName("error") val error: Boolean,
    @SerializedName("message") val message: String?,
    @SerializedName("code") val code: Int?
)
