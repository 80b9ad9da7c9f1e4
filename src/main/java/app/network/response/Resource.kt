package app.network.response

import app.api.model.Error

/**
 * One state of a request as the screens observe it: the status, with the data on success and the
 * error on failure.
 */
data class Resource<out T>(
    @JvmField val status: Status,
    @JvmField val data: T?,
    @JvmField val error: Error?
)
