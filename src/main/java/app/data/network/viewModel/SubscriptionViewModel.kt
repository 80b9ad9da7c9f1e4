/*
 * Runs a subscription call for the UI. subscribe gives subscriptionState and a block calling
 * subscribeCoroutine to the inherited requestWithLiveData helper.
 */
package app.data.network.viewModel

import androidx.lifecycle.MutableLiveData
import app.api.model.Subscription
import app.data.network.request.SubscriptionRequest
import app.network.api.ApiProvider
import app.network.api.ApiService
import app.network.response.Resource

class SubscriptionViewModel : BaseViewModel() {

    /**
     * Result holder for subscribe calls, typed as Resource of Subscription.
     */
    val subscriptionState = MutableLiveData<Resource<Subscription>>()

    /**
     * A var, so it can be replaced; subscribeCoroutine reads it at each call.
     */
    var repository: ApiService = ApiProvider.provideApi()

    fun subscribe(authorization: String, request: SubscriptionRequest) {
        requestWithLiveData(subscriptionState) { subscribeCoroutine(authorization, request) }
    }
}
