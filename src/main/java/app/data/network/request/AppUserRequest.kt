/*
 * Gson request body that sends one id string under the JSON key appsflyer_id.
 */
package app.data.network.request

import com.google.gson.annotations.SerializedName

data class AppUserRequest(
    @SerializedName("appsflyer_id") val appsflyerId: String
)
