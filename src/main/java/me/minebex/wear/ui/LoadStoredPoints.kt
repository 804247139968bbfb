package me.minebex.wear.ui

import me.minebex.shared.data.TrackDatabase
import me.minebex.shared.data.TrackPointEntity

/**
 * Returns stored database entities for this id, not network TrackPoint objects.
 */
internal suspend fun loadStoredPoints(
    state: MatchController,
    id: String,
): List<TrackPointEntity> {
    return TrackDatabase.get(state.appContext).trackDao().pointsFor(id)
}
