/*
 * Pairs a match id with its analytics, while the quarter id and condition summary default to null.
 */
package me.minebex.shared.network

data class UploadTrackResponse(
    val matchId: String,
    val quarterId: String? = null,
    val analytics: Analytics,
    val conditionSummary: ConditionSummary? = null,
)
