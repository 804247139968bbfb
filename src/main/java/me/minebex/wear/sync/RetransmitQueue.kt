package me.minebex.wear.sync

import android.content.Context
import com.google.android.gms.wearable.Wearable
import com.google.gson.Gson
import kotlinx.coroutines.tasks.await
import me.minebex.shared.data.PendingUploadEntity
import me.minebex.shared.data.TrackDatabase
import me.minebex.shared.network.ApiClient
import me.minebex.shared.network.ConditionMetric
import me.minebex.shared.network.TrackPoint
import me.minebex.shared.network.UploadTrackRequest

/**
 * Durable retransmit queue. Any quarter that fails to reach the server is
 * spooled to Room and re-delivered later.
 */
object RetransmitQueue {

    private val gson = Gson()

    /** Persist a quarter's track for later retransmission. */
    suspend fun enqueue(
        context: Context,
        matchId: String,
        quarterId: String?,
        points: List<TrackPoint>,
        weightKg: Int,
        metrics: List<ConditionMetric>?,
    ) {
        // The API upload uses the quarterId stored in this JSON.
        val json = gson.toJson(Payload(points, weightKg, quarterId, metrics))
        TrackDatabase.get(context).pendingUploadDao().insert(
            PendingUploadEntity(
                matchId = matchId,
                quarterId = quarterId,
                payloadJson = json,
                createdAt = System.currentTimeMillis(),
            ),
        )
    }

    suspend fun pendingCount(context: Context): Int =
        TrackDatabase.get(context).pendingUploadDao().count()

    /** Whether a paired phone is reachable right now, without throwing. */
    private suspend fun phoneConnected(context: Context): Boolean = try {
        Wearable.getNodeClient(context.applicationContext).connectedNodes.await()
            .isNotEmpty()
    } catch (_: Exception) {
        // Any failure counts as no phone, so every row goes straight to the API.
        false
    }

    /**
     * Try to deliver every queued quarter (phone first, API fallback).
     * Returns how many were sent and removed.
     */
    suspend fun flush(context: Context): Int {
        val dao = TrackDatabase.get(context).pendingUploadDao()
        // This is a snapshot, so rows enqueued while the flush runs wait for the next flush.
        val items = dao.all()
        if (items.isEmpty()) return 0
        // Phone reachability is checked once for the whole flush; a row whose
        // phone send fails falls through to the API.
        val hasPhone = phoneConnected(context)
        var sent = 0
        for (item in items) {
            val payload = try {
                gson.fromJson(item.payloadJson, Payload::class.java)
            } catch (_: Exception) {
                // Corrupt row: drop it rather than retrying forever.
                dao.delete(item.id)
                continue
            }
            var ok = false
            if (hasPhone) {
                ok = try {
                    // The phone path sends only points and weight, so quarterId and metrics reach
                    // the server only through the API fallback.
                    PhoneTrackSender.send(context, item.matchId, payload.points, payload.weightKg)
                } catch (_: Exception) {
                    false
                }
            }
            if (!ok) {
                ok = try {
                    ApiClient.get(context).uploadTrack(
                        item.matchId,
                        UploadTrackRequest(
                            payload.points, payload.weightKg, payload.quarterId, payload.metrics,
                        ),
                    )
                    // Returning without an exception counts as delivered.
                    true
                } catch (_: Exception) {
                    false
                }
            }
            // A failed row stays queued and is retried on every later flush, since no attempt
            // count is kept.
            if (ok) {
                dao.delete(item.id)
                sent++
            }
        }
        return sent
    }

    /** Serialized form of a queued quarter. */
    private data class Payload(
        val points: List<TrackPoint>,
        val weightKg: Int,
        val quarterId: String?,
        val metrics: List<ConditionMetric>?,
    )
}
