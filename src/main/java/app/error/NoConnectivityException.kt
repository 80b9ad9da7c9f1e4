package app.error

import java.io.IOException

/**
 * The offline failure: thrown by ConnectivityInterceptor before a call is sent without a network.
 */
class NoConnectivityException : IOException("No network connection")
