package app.data.network.viewModel

/**
 * Suspends until the repository call returns, so call it from a coroutine.
 */
suspend fun TrialViewModel.trialCoroutine(appsflyerId: String) =
    this.repository.startTrial(appsflyerId)
