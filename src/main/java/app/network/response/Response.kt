/*
 * Gson envelope carrying data or error; if both stay null, requestWithLiveData posts nothing after
 * LOADING.
 */
package app.network.response

import app.api.model.Error
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Response<T: Any> : Serializable {

    @SerializedName("data") val data: T? = null
    @SerializedName("error") val error: Error? = null
}
