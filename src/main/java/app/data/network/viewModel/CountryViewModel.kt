/*
 * Loads the country list, sending both the Authorization and app_auth headers, and publishes
 * LOADING and then the outcome through countries.
 */
package app.data.network.viewModel

import androidx.lifecycle.MutableLiveData
import app.api.model.Country
import app.network.api.ApiProvider
import app.network.response.Resource

class CountryViewModel : BaseViewModel() {

    val countries = MutableLiveData<Resource<List<Country>>>()
    private val api = ApiProvider.provideApi()

    fun countries(authorization: String, appAuth: String) {
        requestWithLiveData(countries) {
            api.getCountries(authorization, appAuth)
        }
    }
}
