/*
 * Pairs an email with a code, both required non-null strings.
 */
package me.minebex.shared.network

public data class ConfirmRequest(val email: String, val code: String)
