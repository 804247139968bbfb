/*
 * Holds login token fields; each one is nullable, so callers must check for null.
 */
package me.minebex.app.network

data class LoginResponse(
  val accessToken: String?,
  val idToken: String?,
  val refreshToken: String?,
  val expiresIn: Int?,
  val tokenType: String?
)
