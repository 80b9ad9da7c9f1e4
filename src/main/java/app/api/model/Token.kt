/*
 * Gson model of the access token that SessionStore saves for the Bearer header.
 */
package app.api.model

import com.google.gson.annotations.SerializedName

data class Token(
    @SerializedName("access_token") val accessToken: String
)
