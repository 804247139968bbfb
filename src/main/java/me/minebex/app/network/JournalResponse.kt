/*
 * Links a match id to its workout journal, which defaults to null when absent.
 */
package me.minebex.app.network

import me.minebex.shared.network.WorkoutJournal

data class JournalResponse(
  val matchId: String,
  val journal: WorkoutJournal? = null
)
