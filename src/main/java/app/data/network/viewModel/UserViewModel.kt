/*
 * Runs login and registration. Both methods hand the same userState and a block calling their
 * coroutine extension to the inherited requestWithLiveData helper.
 */
package app.data.network.viewModel

import androidx.lifecycle.MutableLiveData
import app.api.model.User
import app.data.network.request.AuthRequest
import app.network.api.ApiProvider
import app.network.api.ApiService
import app.network.response.Resource

class UserViewModel : BaseViewModel() {

    /**
     * Shared by register and login, so a value here does not show which call produced it.
     */
    val userState = MutableLiveData<Resource<User>>()

    /**
     * Both coroutine extensions read this var at call time, so replacing it changes where later
     * requests go.
     */
    var repository: ApiService = ApiProvider.provideApi()

    fun register(registrationRequest: AuthRequest) {
        requestWithLiveData(userState) { registrationCoroutine(registrationRequest) }
    }

    fun login(loginRequest: AuthRequest) {
        requestWithLiveData(userState) { loginCoroutine(loginRequest) }
    }
}
