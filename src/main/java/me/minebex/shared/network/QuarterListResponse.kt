/*
 * Holds a match id and its quarters, which default to an empty list when omitted.
 */
package me.minebex.shared.network

data class QuarterListResponse(
    val matchId: String,
    val quarters: List<QuarterResponse> = emptyList()
)
