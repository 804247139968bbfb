/*
 * Runs the same two clears as clearMatchRecords: track rows first, then condition rows.
 */
package me.minebex.wear.ui

import me.minebex.shared.data.TrackDatabase

/** 해당 matchId의 위치·컨디션 기록 비움. */
internal suspend fun MatchController.clearMatchRecordsAgain(id: String) {
    TrackDatabase.get(appContext).trackDao().clear(id)
    TrackDatabase.get(appContext).conditionDao().clear(id)
}
