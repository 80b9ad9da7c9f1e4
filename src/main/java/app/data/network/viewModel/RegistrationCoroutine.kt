/*
 * Suspend extension that hands a registration AuthRequest straight to the UserViewModel
 * repository.
 */
package app.data.network.viewModel

import app.data.network.request.AuthRequest

suspend fun UserViewModel.registrationCoroutine(registrationRequest: AuthRequest) =
    this.repository.register(registrationRequest)
