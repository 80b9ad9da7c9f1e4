/*
 * Creates an invoice from an InvoiceRequest, sending only the Authorization header, and publishes
 * LOADING and then the resulting Invoice or error through invoice.
 */
package app.data.network.viewModel

import androidx.lifecycle.MutableLiveData
import app.api.model.Invoice
import app.network.api.ApiProvider
import app.data.network.request.InvoiceRequest
import app.network.response.Resource

class InvoiceViewModel : BaseViewModel() {

    val invoice = MutableLiveData<Resource<Invoice>>()
    private val api = ApiProvider.provideApi()

    fun invoice(authorization: String, invoiceRequest: InvoiceRequest) {
        requestWithLiveData(invoice) {
            api.createInvoice(authorization, invoiceRequest)
        }
    }
}
