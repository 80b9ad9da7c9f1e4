/*
 * Suspend extension that hands a login AuthRequest straight to the UserViewModel repository.
 */
package app.data.network.viewModel

import app.data.network.request.AuthRequest

suspend fun UserViewModel.loginCoroutine(loginRequest: AuthRequest) =
    this.repository.login(loginRequest)
