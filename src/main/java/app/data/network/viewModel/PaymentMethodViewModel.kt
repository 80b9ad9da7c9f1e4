/*
 * Fetches payment methods for a geo value, which is sent as a query parameter, and publishes the
 * list or error through payments.
 */
package app.data.network.viewModel

import androidx.lifecycle.MutableLiveData
import app.api.model.PaymentMethod
import app.network.api.ApiProvider
import app.network.response.Resource

class PaymentMethodViewModel : BaseViewModel() {

    val payments = MutableLiveData<Resource<List<PaymentMethod>>>()
    private val api = ApiProvider.provideApi()

    fun payments(authorization: String, geo: String) {
        requestWithLiveData(payments) {
            api.getPayments(authorization, geo)
        }
    }
}
