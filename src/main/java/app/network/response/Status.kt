/*
 * The three request states that a Resource carries to observing screens.
 */
package app.network.response

enum class Status {
    SUCCESS,
    ERROR,
    LOADING
}
