/*
 * Wraps a list of match summaries; the list itself cannot be null.
 */
package me.minebex.app.network

data class MatchListResponse(
  val matches: List<MatchSummary>
)
