package app.data.network.viewModel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.model.Error
import app.network.response.Resource
import app.network.response.Response
import app.network.response.Status
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class BaseViewModel : ViewModel() {

    /**
     * Sets LOADING at once, so an observer added after the call sees no earlier outcome, then runs
     * the request on Dispatchers.IO and posts exactly one outcome at most. Callers are on the main
     * thread.
     */
    protected fun <T : Any> requestWithLiveData(
        liveData: MutableLiveData<Resource<T>>,
        request: suspend () -> Response<T>
    ) {
        liveData.value = Resource(Status.LOADING, null, null)

        // postValue is used in this block because it runs off the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = request()

                // A payload takes precedence over error; if both are null, the LiveData stays at
                // LOADING.
                if (response.data != null) {
                    liveData.postValue(Resource(Status.SUCCESS, response.data, null))

                } else if (response.error != null) {
                    liveData.postValue(Resource(Status.ERROR, null, response.error))
                }
            } catch (t: Throwable) {
                // Any thrown failure, including the offline check in the interceptor, becomes an
                // ERROR; a null message is stored as "null".
                liveData.postValue(
                    Resource(
                        Status.ERROR,
                        null,
                        Error(true, t.message.toString(), t.hashCode())
                    )
                )
            }
        }
    }
}
