/*
 * Describes one quarter: only quarterId is required, durationMin defaults to 25 and every other
 * field to null.
 */
package me.minebex.shared.network

data class QuarterResponse(
    val quarterId: String,
    val matchId: String? = null,
    val label: String? = null,
    val durationMin: Int = 25,
    val status: String? = null,
    val startedAt: String? = null,
    val endedAt: String? = null
)
