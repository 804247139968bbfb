/*
 * Request body pairing an email with a password for signing in.
 */
package me.minebex.shared.network

data class LoginRequest(val email: String, val password: String)
