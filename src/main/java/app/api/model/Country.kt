/*
 * Gson model of one country in the server list; flag and cities may be absent.
 */
package app.api.model

import com.google.gson.annotations.SerializedName

data class Country(
    @SerializedName("name") val name: String,
    @SerializedName("flag") val flag: String?,
    @SerializedName("cities") val cities: List<City>?
)
