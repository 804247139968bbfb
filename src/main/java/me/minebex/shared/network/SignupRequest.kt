package me.minebex.shared.network

/**
 * Sign-up body; the account is unusable until the mailed code is confirmed.
 */
data class SignupRequest(val email: String, val password: String, val name: String)
