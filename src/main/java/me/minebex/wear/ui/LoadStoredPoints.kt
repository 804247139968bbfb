/*
 * Returns the track point rows stored for one id in the local database, unconverted.
 */
package me.minebex.wear.ui

import me.minebex.shared.data.TrackDatabase
import me.minebex.shared.data.TrackPointEntity

internal suspend fun loadStoredPoints(
    controller: MatchController,
    id: String,
): List<TrackPointEntity> {
    return TrackDatabase.get(controller.appContext).trackDao().pointsFor(id)
}
