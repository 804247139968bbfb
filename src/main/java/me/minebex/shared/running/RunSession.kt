/*
 * Derives totals from a session's phases, and summary joins the nonzero total time, total distance
 * and RUN time with a dot, or returns empty.
 */
package me.minebex.shared.running

/**
 * 1주 1세션.
 */
data class RunSession(
    val week: Int,
    val session: Int,
    val title: String,
    val phases: List<RunPhase>,
) {
    val totalTimeSec: Int get() = phases.sumOf { it.durationSec ?: 0 }
    val totalDistanceM: Int get() = phases.sumOf { it.distanceM ?: 0 }

    fun summary(): String {
        val parts = mutableListOf<String>()
        if (totalTimeSec > 0) parts.add("총 ${RunPhase.formatMinSec(totalTimeSec)}")
        if (totalDistanceM > 0) parts.add("총 ${RunPhase.formatDistance(totalDistanceM)}")
        // Only RUN phases count here, and distance-only runs add nothing.
        val runSec = phases.filter { it.kind == PhaseKind.RUN }.sumOf { it.durationSec ?: 0 }
        if (runSec > 0) parts.add("달리기 ${RunPhase.formatMinSec(runSec)}")
        return parts.joinToString(" · ")
    }
}
