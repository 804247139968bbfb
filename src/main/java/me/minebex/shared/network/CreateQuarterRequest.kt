/*
 * Both label and durationMin default to null, so an empty instance is valid.
 */
package me.minebex.shared.network

public data class CreateQuarterRequest(
    val label: String? = null,
    val durationMin: Int? = null,
)
