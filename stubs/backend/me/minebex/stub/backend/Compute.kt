// Backend stand-in: the numbers it answers with, all computed from the uploaded points, metrics and
// splits. Distance, speeds, sprints, HSR and personal sprints come from the project's LiveMetrics.
package me.minebex.stub.backend

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.roundToInt
import me.minebex.shared.location.LiveMetrics
import me.minebex.shared.network.Analytics
import me.minebex.shared.network.ConditionMetric
import me.minebex.shared.network.ConditionSummary
import me.minebex.shared.network.HeatCell
import me.minebex.shared.network.MinuteMarker
import me.minebex.shared.network.RunSplitStat
import me.minebex.shared.network.SpeedZone
import me.minebex.shared.network.SplitSummary
import me.minebex.shared.network.SplitUpload
import me.minebex.shared.network.TrackPoint

internal object Compute {
    /** Heatmap grid step in degrees (about 11 m north-south). */
    private const val CELL_DEG = 0.0001
    /** kcal per kg per km of running. */
    private const val KCAL_PER_KG_KM = 1.036
    private const val DEFAULT_WEIGHT_KG = 70
    private val ZONES = listOf(
        Triple("stand", "정지", 0.0), Triple("walk", "걷기", LiveMetrics.WALK_KMH), Triple("run", "러닝", LiveMetrics.RUN_KMH),
        Triple("hsr", "고속", LiveMetrics.HSR_KMH), Triple("sprint", "스프린트", LiveMetrics.SPRINT_KMH),
    )

    fun round(v: Double, d: Int) = 10.0.pow(d).let { Math.round(v * it) / it }

    private fun toLivePoints(ps: List<TrackPoint>) = ps.map { LiveMetrics.Point(it.lat, it.lng, it.t, it.acc ?: 0f) }

    /** The segments LiveMetrics counts: (seconds, metres) between accurate points, without zero-time steps and GPS jumps. */
    private fun segments(ps: List<TrackPoint>) = ps.filter { (it.acc ?: 0f) <= 20f }.sortedBy { it.t }.zipWithNext()
        .map { (a, b) -> (b.t - a.t) / 1000.0 to LiveMetrics.haversine(a.lat, a.lng, b.lat, b.lng) }
        .filter { (dt, d) -> dt > 0 && d / dt <= 12.0 }

    /**
     * Each upload (a quarter, or the whole match) is measured on its own and the results summed, so
     * the break between quarters adds neither distance nor time.
     */
    fun analytics(ups: List<Upload>, userBestKmh: Double): Analytics {
        val topKmh = ups.maxOfOrNull { LiveMetrics.compute(toLivePoints(it.points)).maxSpeedKmh } ?: 0.0
        val personalMax = maxOf(userBestKmh, topKmh)
        val rs = ups.map { LiveMetrics.compute(toLivePoints(it.points), personalMax) }
        val distM = rs.sumOf { it.distanceKm } * 1000
        val dur = rs.sumOf { it.durationSec }.toDouble()
        val sprintM = rs.sumOf { it.sprintDistanceM }
        val hsrM = rs.sumOf { it.hsrDistanceM }
        fun perMin(v: Double) = if (dur > 0) round(v / (dur / 60), 1) else 0.0
        val metrics = ups.flatMap { it.metrics }
        val cond = condition(metrics)
        return Analytics(
            totalDistanceKm = round(distM / 1000, 3),
            durationSec = dur,
            avgSpeedKmh = if (dur > 0) round(distM / dur * 3.6, 2) else 0.0,
            maxSpeedKmh = topKmh,
            sprintCount = rs.sumOf { it.sprintCount },
            calories = round(ups.indices.sumOf { (ups[it].weightKg ?: DEFAULT_WEIGHT_KG) * rs[it].distanceKm * KCAL_PER_KG_KM }, 1),
            pointCount = ups.sumOf { it.points.size },
            heatmap = heatmap(ups.flatMap { it.points }),
            sprintDistanceM = round(sprintM, 1),
            hsrCount = rs.sumOf { it.hsrCount },
            hsrDistanceM = round(hsrM, 1),
            hsrPortion = if (distM > 0) round(hsrM / distM, 3) else 0.0,
            personalSprintCount = rs.sumOf { it.personalSprintCount },
            personalSprintDistanceM = round(rs.sumOf { it.personalSprintDistanceM }, 1),
            personalSprintKmhThreshold = LiveMetrics.personalSprintThresholdKmh(personalMax),
            personalMaxSpeedKmh = personalMax,
            dpm = perMin(distM), hpm = perMin(hsrM), spm = perMin(sprintM),
            speedZones = zones(ups.flatMap { segments(it.points) }),
            conditionSummary = cond,
            hasConditionMetrics = cond != null,
        )
    }

    /** Time and distance in each speed band; portion is the share of the moving time. */
    private fun zones(segs: List<Pair<Double, Double>>): List<SpeedZone> {
        val total = segs.sumOf { it.first }
        return ZONES.mapIndexed { i, (key, label, min) ->
            val max = ZONES.getOrNull(i + 1)?.third
            val inZone = segs.filter { (dt, d) -> (d / dt * 3.6).let { it >= min && (max == null || it < max) } }
            val t = inZone.sumOf { it.first }
            SpeedZone(key, label, min, max, round(inZone.sumOf { it.second }, 1), round(t, 1), if (total > 0) round(t / total, 3) else 0.0)
        }
    }

    /** Points counted per grid cell, each cell at its centre. */
    private fun heatmap(ps: List<TrackPoint>) = ps.groupingBy { floor(it.lat / CELL_DEG) to floor(it.lng / CELL_DEG) }.eachCount()
        .map { (c, n) -> HeatCell(round((c.first + 0.5) * CELL_DEG, 6), round((c.second + 0.5) * CELL_DEG, 6), n) }

    fun condition(ms: List<ConditionMetric>): ConditionSummary? {
        if (ms.isEmpty()) return null
        val s = ms.sortedBy { it.t }
        val hr = s.mapNotNull { it.heartRate }
        val cad = s.mapNotNull { it.cadence }
        fun avg(v: List<Double>) = if (v.isEmpty()) null else round(v.average(), 1)
        return ConditionSummary(
            samples = s.size,
            sampleIntervalSec = if (s.size > 1) round((s.last().t - s.first().t) / 1000.0 / (s.size - 1), 1) else null,
            avgHeartRate = if (hr.isEmpty()) null else hr.average().roundToInt(),
            maxHeartRate = hr.maxOrNull(), minHeartRate = hr.minOrNull(),
            avgCadence = avg(cad), maxCadence = cad.maxOrNull(),
            avgSpo2 = avg(s.mapNotNull { it.spo2 }), avgSkinTemp = avg(s.mapNotNull { it.skinTemp }),
            totalSteps = s.mapNotNull { it.steps }.takeIf { it.isNotEmpty() }?.sum(),
            caloriesKcal = s.mapNotNull { it.caloriesKcal }.takeIf { it.isNotEmpty() }?.let { round(it.sum(), 1) },
        )
    }

    /** max points evenly spread over the track, first and last kept. */
    fun downsample(ps: List<TrackPoint>, max: Int): List<TrackPoint> =
        if (max == 1) listOf(ps.first()) else (0 until max).map { ps[(it.toLong() * (ps.size - 1) / (max - 1)).toInt()] }

    /** One marker per full minute after the first point, at the nearest point, with the nearest condition metrics. */
    fun minuteMarkers(ps: List<TrackPoint>, ms: List<ConditionMetric>): List<MinuteMarker> {
        if (ps.size < 2) return emptyList()
        val t0 = ps.first().t
        return (1..((ps.last().t - t0) / 60_000).toInt()).map { minute ->
            val t = t0 + minute * 60_000L
            val i = ps.indices.minBy { abs(ps[it].t - t) }
            val p = ps[i]
            val c = ms.minByOrNull { abs(it.t - t) }
            val a = ps[maxOf(i - 1, 0)]
            val b = ps[minOf(i + 1, ps.lastIndex)]
            val kmh = if (b.t > a.t) round(LiveMetrics.haversine(a.lat, a.lng, b.lat, b.lng) / ((b.t - a.t) / 1000.0) * 3.6, 1) else null
            MinuteMarker(minute, p.lat, p.lng, p.t, c?.heartRate, c?.hrv, c?.skinTemp, c?.cadence, c?.steps, c?.spo2,
                c?.speedKmh ?: kmh, c?.altitudeM, c?.caloriesKcal)
        }
    }

    /** Splits in order with running totals, speed, the change against the previous split, and a summary. */
    fun splits(list: List<SplitUpload>): Pair<List<RunSplitStat>, SplitSummary?> {
        var cumM = 0.0
        var cumSec = 0
        var prevKmh: Double? = null
        val stats = list.sortedBy { it.splitNo }.map { s ->
            cumM += s.distanceM; cumSec += s.durationSec
            val kmh = if (s.durationSec > 0) s.distanceM / s.durationSec * 3.6 else 0.0
            val pace = if (s.paceSecPerKm > 0) s.paceSecPerKm else if (s.distanceM > 0) (s.durationSec * 1000 / s.distanceM).roundToInt() else 0
            RunSplitStat(s.splitNo, s.distanceM, round(cumM, 1), round(cumM / 1000, 3), s.durationSec, cumSec, pace,
                round(kmh, 2), round(kmh - (prevKmh ?: kmh), 2), s.elevationGainM, s.avgCadence, s.avgHeartRate, s.partial)
                .also { prevKmh = kmh }
        }
        if (stats.isEmpty()) return stats to null
        // A partial last split is ranked only when there is no full one.
        val ranked = stats.filter { !it.partial && it.paceSecPerKm > 0 }.ifEmpty { stats.filter { it.paceSecPerKm > 0 } }
        val fast = ranked.minByOrNull { it.paceSecPerKm }
        val slow = ranked.maxByOrNull { it.paceSecPerKm }
        return stats to SplitSummary(stats.size, round(cumM, 1), cumSec, if (cumM > 0) (cumSec * 1000 / cumM).roundToInt() else 0,
            fast?.splitNo, fast?.paceSecPerKm, slow?.splitNo, slow?.paceSecPerKm)
    }
}
