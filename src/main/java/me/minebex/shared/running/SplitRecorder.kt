/*
 * Turns location fixes and sensor readings into RunSplit records, one per splitDistanceM of
 * accumulated distance. Callers feed onLocation for fixes and onSensor for heart rate and cadence.
 * Both accumulate into the open split, and onLocation returns a split once the distance since the
 * last boundary reaches the threshold. finish can close a trailing partial split. closeSplit
 * resets all per-split state, so each new split is measured from the current totals.
 */
package me.minebex.shared.running

import kotlin.math.roundToLong
import me.minebex.shared.location.LiveMetrics

/**
 * 순수 상태기계, 플랫폼 무관.
 * 기준: 1000m 마다 split 닫기, 부족분(≥100m)은 partial split 로 보존.
 *
 * @param maxAccuracyM 정확도 게이트 초과 fix 는 무시(=null 반환).
 */
class SplitRecorder(
    private val splitDistanceM: Double = 1000.0,
    private val maxAccuracyM: Float = 20f,
) {
    var totalDistanceM: Double = 0.0
        private set
    var totalElevationGainM: Double = 0.0
        private set

    private var startedAtMs: Long = 0L
    private var splitStartDistanceM: Double = 0.0
    private var splitStartMs: Long = 0L
    private var splitElevationGainM: Double = 0.0
    private var splitNo: Int = 0
    private val splitCadences = mutableListOf<Double>()
    private val splitHeartRates = mutableListOf<Int>()

    private var lastLat: Double? = null
    private var lastLng: Double? = null
    private var lastAltitude: Double? = null

    private val splits = mutableListOf<RunSplit>()
    fun splits(): List<RunSplit> = splits.toList()

    /** 센서 틱 — 현재 split 구간에 귀속. */
    fun onSensor(heartRate: Int? = null, cadence: Double? = null) {
        if (heartRate != null && heartRate > 0) splitHeartRates.add(heartRate)
        if (cadence != null && cadence > 0) splitCadences.add(cadence)
    }

    /** 위치 샘플 — split 이 닫히면 RunSplit, 아니면 null. 정확도 게이트 초과 시 무시(null). */
    fun onLocation(
        lat: Double,
        lng: Double,
        timeMs: Long,
        accuracyM: Float?,
        altitudeM: Double? = null,
    ): RunSplit? {
        // Gated fixes neither add distance nor move the stored last position or altitude; a null
        // accuracy always passes.
        if (accuracyM != null && accuracyM > maxAccuracyM) return null
        // Zero means "not started", so the first accepted fix sets both the run start and the
        // first split start.
        if (startedAtMs == 0L) {
            startedAtMs = timeMs
            splitStartMs = timeMs
        }
        val pLat = lastLat
        val pLng = lastLng
        if (pLat != null && pLng != null) {
            val d = LiveMetrics.haversine(pLat, pLng, lat, lng)
            // 0~200m 범위 밖 이동은 거리에 더하지 않음.
            if (d in 0.0..200.0) totalDistanceM += d
        }
        // The position advances even when the step was rejected, so one outlier jump drops only
        // that step, not the following one.
        lastLat = lat
        lastLng = lng

        altitudeM?.let { alt ->
            val prev = lastAltitude
            if (prev == null) {
                lastAltitude = alt
            } else {
                val diff = alt - prev
                // Altitude is a ratchet: the reference moves only on changes of at least 3 m. For
                // example, 100→102→104 adds 4 m at 104. Drops of 3 m or more reset the reference
                // without adding gain.
                if (diff >= ELEVATION_STEP_M) {
                    totalElevationGainM += diff
                    splitElevationGainM += diff
                    lastAltitude = alt
                } else if (diff <= -ELEVATION_STEP_M) {
                    lastAltitude = alt
                }
            }
        }

        // Overshoot stays in the closing split. For example, with the boundary at 0 and a total of
        // 1012 m, the split is 1012 m and the next split starts at 1012.
        return if (totalDistanceM - splitStartDistanceM >= splitDistanceM) {
            closeSplit(timeMs, partial = false)
        } else {
            null
        }
    }

    /** 러닝 종료 — 잔여 거리 ≥ minPartialM 이면 부분 split 닫고, 아니면 null. */
    fun finish(timeMs: Long, minPartialM: Double = 100.0): RunSplit? {
        val remain = totalDistanceM - splitStartDistanceM
        if (remain < minPartialM) return null
        return closeSplit(timeMs, partial = true)
    }

    private fun closeSplit(timeMs: Long, partial: Boolean): RunSplit {
        splitNo++
        val dist = totalDistanceM - splitStartDistanceM
        // Whole seconds, at least 1. For example, 300 s over 1000 m gives a pace of 300 s/km.
        val durSec = maxOf(1, ((timeMs - splitStartMs) / 1000).toInt())
        val pace = if (dist > 0) (durSec / dist * 1000).toInt() else 0
        val split = RunSplit(
            splitNo = splitNo,
            distanceM = round1(dist),
            durationSec = durSec,
            paceSecPerKm = pace,
            elevationGainM = round1(splitElevationGainM),
            avgCadence = if (splitCadences.isEmpty()) null else round1(splitCadences.average()),
            avgHeartRate = if (splitHeartRates.isEmpty()) null else splitHeartRates.average().toInt(),
            endedAtMs = timeMs,
            partial = partial,
        )
        splits += split
        // This moves the boundary to the current totals, so the next split counts only what comes
        // after it.
        splitStartDistanceM = totalDistanceM
        splitStartMs = timeMs
        splitElevationGainM = 0.0
        splitCadences.clear()
        splitHeartRates.clear()
        return split
    }

    /** 평균 페이스 초/km — 총 시간/총 거리. */
    fun avgPaceSecPerKm(nowMs: Long): Int {
        // Under 50 m of total distance, or before any fix, the result is 0 instead of an unsteady
        // pace.
        if (totalDistanceM < 50 || startedAtMs == 0L) return 0
        val totalSec = ((nowMs - startedAtMs) / 1000).toInt()
        return if (totalSec > 0) (totalSec / totalDistanceM * 1000).toInt() else 0
    }

    /**
     * Rounds half up to one decimal, e.g. 1012.46 becomes 1012.5.
     */
    private fun round1(v: Double): Double = (v * 10).roundToLong() / 10.0

    companion object {
        // 3m 미만 고도 변화 무시.
        const val ELEVATION_STEP_M = 3.0
    }
}
