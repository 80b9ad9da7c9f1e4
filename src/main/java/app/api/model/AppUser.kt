/*
 * Gson model holding the app user's code from a backend reply.
 */
package app.api.model

import com.google.gson.annotations.SerializedName

data class AppUser(
    @SerializedName("code") val code: String
)
