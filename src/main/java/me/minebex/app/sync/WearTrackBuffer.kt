package me.minebex.app.sync

import me.minebex.shared.network.TrackPoint
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * Temporary store for raw track chunks that arrive from the watch.
 *
 * Chunks are accumulated per match until the expected number of chunks has been received.
 */
object WearTrackBuffer {

    // matchId → accumulated points
    private val points = ConcurrentHashMap<String, MutableList<TrackPoint>>()

    // matchId → number of chunks received so far
    private val receivedChunks = ConcurrentHashMap<String, Int>()

    // matchId → expected total chunks
    private val expectedChunks = ConcurrentHashMap<String, Int>()

    // matchId → whether a watch recording was started for this match
    private val wearActive = ConcurrentHashMap<String, Boolean>()

    // matchId → weight in kg (from the latest chunk)
    private val weight = ConcurrentHashMap<String, Int>()

    /** Adds a chunk and returns true if this was the last one (all chunks received). */
    fun addChunk(
        matchId: String,
        total: Int,
        weightKg: Int,
        chunk: List<TrackPoint>,
    ): Boolean {
        // The total and weight are overwritten by every chunk, so the latest chunk wins.
        expectedChunks[matchId] = total
        weight[matchId] = weightKg
        points.getOrPut(matchId) { Collections.synchronizedList(mutableListOf()) }
            .addAll(chunk)
        // The count rises by one per call, duplicates included. With total 3 and chunks 1, 1, 2,
        // the buffer reports complete while chunk 3 is missing and chunk 1's points appear twice.
        val received = receivedChunks.merge(matchId, 1) { a, b -> a + b } ?: 1
        // True for every chunk at or past the total, not just once; a total of 0 or less is
        // complete on the first chunk.
        return received >= total
    }

    fun isComplete(matchId: String): Boolean {
        val expected = expectedChunks[matchId] ?: return false
        return (receivedChunks[matchId] ?: 0) >= expected
    }

    /** Returns a snapshot list without clearing the buffer. */
    fun peek(matchId: String): List<TrackPoint> =
        points[matchId]?.let { synchronized(it) { it.toList() } } ?: emptyList()

    /** Returns the full accumulated track and clears the buffer. */
    fun take(matchId: String): List<TrackPoint> {
        // Snapshot and clear are separate steps, so points added between them are discarded.
        val result = peek(matchId)
        clear(matchId)
        return result
    }

    fun weightFor(matchId: String): Int? = weight[matchId]

    /** True if any points have already arrived for this match. */
    fun hasData(matchId: String): Boolean = peek(matchId).isNotEmpty()

    fun clear(matchId: String) {
        points.remove(matchId)
        receivedChunks.remove(matchId)
        expectedChunks.remove(matchId)
        weight.remove(matchId)
        // Dropping wearActive too makes isWearInvolved false once the match is cleared.
        wearActive.remove(matchId)
    }

    fun markWearActive(matchId: String) {
        wearActive[matchId] = true
    }

    fun markWearStopped(matchId: String) {
        // Kept as false rather than removed, so isWearInvolved stays true after a stop.
        wearActive[matchId] = false
    }

    /**
     * True when the watch has been marked active or stopped for this match, or when
     * track points for it have already arrived.
     */
    fun isWearInvolved(matchId: String): Boolean =
        wearActive.containsKey(matchId) || hasData(matchId)
}
