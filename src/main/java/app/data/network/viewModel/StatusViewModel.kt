/*
 * Fetches subscription status as a User, sending only the Authorization header, and publishes
 * LOADING and then the outcome through status.
 */
package app.data.network.viewModel

import androidx.lifecycle.MutableLiveData
import app.api.model.User
import app.network.api.ApiProvider
import app.network.response.Resource

class StatusViewModel : BaseViewModel() {

    val status = MutableLiveData<Resource<User>>()
    private val api = ApiProvider.provideApi()

    fun status(authorization: String) {
        requestWithLiveData(status) {
            api.getStatus(authorization)
        }
    }
}
