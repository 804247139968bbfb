package me.minebex.wear.ui

import kotlinx.coroutines.CancellationException
import me.minebex.shared.network.ApiClient
import me.minebex.shared.network.ConditionMetric
import me.minebex.shared.network.TrackPoint
import me.minebex.shared.network.UploadTrackRequest

/** Returns true if the upload succeeded, false on any other exception than cancellation. */
internal suspend fun tryUploadTrack(
    controller: MatchController,
    id: String,
    points: List<TrackPoint>,
    qid: String?,
    metrics: List<ConditionMetric> = emptyList(),
): Boolean {
    // Any Exception but cancellation, including network failure, becomes false instead of
    // propagating, so callers can choose a fallback path.
    return try {
        val api = ApiClient.get(controller.appContext)
        // An empty metrics list is sent as null, not as an empty list.
        api.uploadTrack(
            id,
            UploadTrackRequest(
                points,
                70,
                qid,
                metrics.ifEmpty { null },
            ),
        )
        true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        false
    }
}
