/*
 * Holds a match's splits, empty by default, plus an optional summary.
 */
package me.minebex.shared.network

data class SplitListResponse(
    val matchId: String,
    val splits: List<RunSplitStat> = emptyList(),
    val summary: SplitSummary? = null,
)
