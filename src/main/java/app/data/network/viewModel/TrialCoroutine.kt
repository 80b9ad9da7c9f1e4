/*
 * Suspend extension that starts a trial through repository.startTrial with only the authorization
 * string.
 */
package app.data.network.viewModel

suspend fun TrialViewModel.trialCoroutine(authorization: String) =
    this.repository.startTrial(authorization)
