/*
 * Creates an app user or subscribes one, and reports the AppUser outcome of either call through
 * the one result LiveData, starting with LOADING through requestWithLiveData.
 */
package app.data.network.viewModel

import androidx.lifecycle.MutableLiveData
import app.api.model.AppUser
import app.network.api.ApiProvider
import app.data.network.request.AppUserRequest
import app.data.network.request.InnerSubscriptionRequest
import app.network.response.Resource

class AppUserViewModel : BaseViewModel() {

    /**
     * Shared by create and subscribe, so an observer cannot tell which call produced a given
     * value.
     */
    val result = MutableLiveData<Resource<AppUser>>()
    private val api = ApiProvider.provideApi()

    fun create(appUser: AppUserRequest) {
        requestWithLiveData(result) {
            api.createAppUser(appUser)
        }
    }

    fun subscribe(
        authorization: String,
        appAuth: String,
        innerSubscriptionRequest: InnerSubscriptionRequest
    ) {
        requestWithLiveData(result) {
            api.subscribe(authorization, appAuth, innerSubscriptionRequest)
        }
    }
}
