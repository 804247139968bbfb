/*
 * Holds one user's rating for a position; advice defaults to an empty list when omitted.
 */
package me.minebex.shared.network

data class PlayerRating(
    val userId: String,
    val name: String?,
    val position: String,
    val positionLabel: String,
    val rating: Double,
    val advice: List<String> = emptyList()
)
