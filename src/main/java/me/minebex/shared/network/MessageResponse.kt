/*
 * Carries an optional message and an optional user-confirmation flag.
 */
package me.minebex.shared.network

data class MessageResponse(
    val message: String?,
    val userConfirmed: Boolean?
)
