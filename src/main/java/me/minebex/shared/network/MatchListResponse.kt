/*
 * Wraps a list of match summaries whose element type lives in another package.
 */
package me.minebex.shared.network

import me.minebex.app.network.MatchSummary

data class MatchListResponse(val matches: List<MatchSummary>)
