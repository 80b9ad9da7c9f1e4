/*
 * Gson models: a city's list of servers, each carrying its .ovpn config text.
 */
package app.api.model

import com.google.gson.annotations.SerializedName

data class City(
    @SerializedName("ovpn") val ovpn: List<Ovpn>
)

data class Ovpn(
    @SerializedName("config") val config: String
)
