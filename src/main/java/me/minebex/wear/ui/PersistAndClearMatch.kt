/*
 * Hands one match's data to the retransmit queue and then drops its local rows.
 */
package me.minebex.wear.ui

import me.minebex.shared.data.TrackDatabase
import me.minebex.shared.network.ConditionMetric
import me.minebex.shared.network.TrackPoint
import me.minebex.wear.sync.RetransmitQueue

/** Enqueues the points for retransmit, then clears the stored track points and condition metrics. */
internal suspend fun persistAndClearMatch(
    controller: MatchController,
    id: String,
    qid: String?,
    points: List<TrackPoint>,
    metrics: List<ConditionMetric> = emptyList(),
) {
    // Empty metrics are sent as null.
    RetransmitQueue.enqueue(
        controller.appContext, id, qid, points,
        weightKg = 70,
        metrics = metrics.ifEmpty { null },
    )
    // Runs only after enqueue returns, so an enqueue that throws leaves the stored rows intact.
    TrackDatabase.get(controller.appContext).trackDao().clear(id)
    TrackDatabase.get(controller.appContext).conditionDao().clear(id)
}
