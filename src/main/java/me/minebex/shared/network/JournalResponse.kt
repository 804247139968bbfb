/*
 * Ties a match id to a workout journal, which defaults to null when omitted.
 */
package me.minebex.shared.network

data class JournalResponse(
    val matchId: String,
    val journal: WorkoutJournal? = null,
)
