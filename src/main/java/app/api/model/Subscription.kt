/*
 * Gson model of the user's subscription, shaped like Invoice; SessionStore keeps its status and
 * expires strings.
 */
package app.api.model

import com.google.gson.annotations.SerializedName

data class Subscription(
    @SerializedName("approval_link") val approvalLink: String?,
    @SerializedName("status") val status: String?,
    @SerializedName("expires") val expires: String?,
    @SerializedName("plan") val plan: Plan?
)
