/*
 * Suspend extension that passes the authorization string and request unchanged to
 * repository.subscribeSubscription.
 */
package app.data.network.viewModel

import app.data.network.request.SubscriptionRequest

suspend fun SubscriptionViewModel.subscribeCoroutine(authorization: String, request: SubscriptionRequest) =
    this.repository.subscribeSubscription(authorization, request)
