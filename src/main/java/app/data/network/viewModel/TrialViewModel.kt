/*
 * Runs the trial-start call. activateTrial hands trialState and a block calling trialCoroutine to
 * the inherited requestWithLiveData helper.
 */
package app.data.network.viewModel

import androidx.lifecycle.MutableLiveData
import app.api.model.User
import app.network.api.ApiProvider
import app.network.api.ApiService
import app.network.response.Resource

class TrialViewModel : BaseViewModel() {

    val trialState = MutableLiveData<Resource<User>>()

    /**
     * trialCoroutine reads this var on every call, so replacing it redirects later requests.
     */
    var repository: ApiService = ApiProvider.provideApi()

    fun activateTrial(authorization: String) {
        requestWithLiveData(trialState) { trialCoroutine(authorization) }
    }
}
