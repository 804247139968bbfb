/*
 * Carries a single refresh token, which must be a non-null string.
 */
package me.minebex.shared.network

data class RefreshRequest(
    val refreshToken: String
)
