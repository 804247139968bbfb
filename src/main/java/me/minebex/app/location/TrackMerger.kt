package me.minebex.app.location

import me.minebex.shared.network.TrackPoint

/**
 * 워치 배치와 폰 GPS 를 하나의 트랙으로 합친다. 워치 좌표가 우선:
 * 워치 점은 모두 쓰고, 폰 점은 워치 점이 [COVER_MS] 안에 없는 시간대만 채운다.
 */
object TrackMerger {

    data class Result(
        val points: List<TrackPoint>,
        val usedWear: Boolean,
        val wearCount: Int,
        val phoneCount: Int,
    )

    /** A phone fix this close in time to a watch fix is dropped in favour of the watch. */
    private const val COVER_MS = 5_000L

    fun merge(wear: List<TrackPoint>, phone: List<TrackPoint>): Result {
        if (wear.isEmpty()) return Result(phone.sortedBy { it.t }, false, 0, phone.size)
        val wearTimes = wear.map { it.t }.sorted()
        val fill = phone.filter { !covered(wearTimes, it.t) }
        return Result((wear + fill).sortedBy { it.t }, true, wear.size, fill.size)
    }

    private fun covered(sortedTimes: List<Long>, t: Long): Boolean {
        // Binary search gives the insertion point; only its two neighbours can be the nearest.
        val i = sortedTimes.binarySearch(t).let { if (it >= 0) return true else -it - 1 }
        return (i < sortedTimes.size && sortedTimes[i] - t <= COVER_MS) ||
            (i > 0 && t - sortedTimes[i - 1] <= COVER_MS)
    }
}
