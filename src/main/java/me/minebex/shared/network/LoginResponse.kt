/*
 * Token fields, all nullable without defaults, so each must be passed explicitly.
 */
package me.minebex.shared.network

data class LoginResponse(
    val accessToken: String?,
    val idToken: String?,
    val refreshToken: String?,
    val expiresIn: Int?,
    val tokenType: String?,
)
