package me.minebex.shared.network

/**
 * matches cannot be null, so having no matches can only be an empty list.
 */
data class MatchListResponse(val matches: List<MatchSummary>)
