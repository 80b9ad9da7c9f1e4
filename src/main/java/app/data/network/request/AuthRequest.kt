/*
 * Gson request body holding email and password, used by both login and registration calls.
 */
package app.data.network.request

import com.google.gson.annotations.SerializedName

data class AuthRequest(
    @SerializedName("email") val email: String,
    @SerializedName("password") val password: String
)
