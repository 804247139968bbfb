package me.minebex.shared.location

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 클라 전용: 주행 중 참고 메트릭.
 *   스프린트 = 25Km/h 이상 ≥ 1초 연속 / HSR = 20Km/h 이상 ≥ 1초 연속
 */
object LiveMetrics {
    const val SPRINT_KMH = 25.0
    const val HSR_KMH = 20.0
    const val RUN_KMH = 12.0
    const val WALK_KMH = 4.0
    const val MIN_HOLD_SEC = 1.0
    private const val MAX_ACCURACY_M = 20f
    private const val MAX_PLAUSIBLE_MS = 12.0   // 12m/s ≈ 43Km/h — 초과는 튐으로 간주·제외
    const val PERSONAL_SPRINT_RATIO = 0.8
    const val PERSONAL_SPRINT_FLOOR_KMH = 15.0

    /** 개인 스프린트 기준 속도: 자신의 최고속도 ×0.8,
     *  소수 첫째 자리 반올림, 15km/h 하한. 최고속도 미상(≤0) = 25km/h. */
    fun personalSprintThresholdKmh(maxSpeedKmh: Double): Double {
        if (maxSpeedKmh <= 0.0) return SPRINT_KMH
        // Example: a 28.3 km/h max gives 22.64, rounded to 22.6; a 15 km/h max gives 12.0, lifted
        // to the 15 floor.
        val rounded = kotlin.math.round(maxSpeedKmh * PERSONAL_SPRINT_RATIO * 10) / 10.0
        return maxOf(PERSONAL_SPRINT_FLOOR_KMH, rounded)
    }

    data class Point(val lat: Double, val lng: Double, val t: Long, val acc: Float)

    data class Result(
        val distanceKm: Double,
        val maxSpeedKmh: Double,
        /** 전체 이동 평균 = distanceKm / durationSec × 3600. */
        val avgSpeedKmh: Double,
        val sprintCount: Int,       // 팀 스프린트(SPRINT_KMH 25km/h)
        val durationSec: Long,
        // HSR·스프린트 거리·개인 스프린트 수치. 기본값은 포인트가 부족할 때 사용.
        val hsrCount: Int = 0,
        val sprintDistanceM: Double = 0.0,
        val hsrDistanceM: Double = 0.0,
        val personalSprintCount: Int = 0,
        val personalSprintDistanceM: Double = 0.0,
        val personalSprintKmh: Double = SPRINT_KMH
    )

    /** 속도(km/h)로 이동 상태 분류. */
    fun classifyMovement(kmh: Double): String = when {
        kmh >= SPRINT_KMH -> "스프린트"
        kmh >= RUN_KMH -> "러닝"
        kmh >= WALK_KMH -> "걷기"
        else -> "정지"
    }

    fun haversine(aLat: Double, aLng: Double, bLat: Double, bLng: Double): Double {
        val r = 6_371_000.0
        val dLat = Math.toRadians(bLat - aLat)
        val dLng = Math.toRadians(bLng - aLng)
        val h = sin(dLat / 2).let { it * it } +
            cos(Math.toRadians(aLat)) * cos(Math.toRadians(bLat)) * sin(dLng / 2).let { it * it }
        // The clamp keeps rounding error above 1 from making asin return NaN.
        return 2 * r * asin(min(1.0, sqrt(h)))
    }

    fun compute(points: List<Point>, personalMaxSpeedKmh: Double = 0.0): Result {
        data class Seg(val dt: Double, val d: Double, val kmh: Double)

        // Points worse than 20 m accuracy are dropped before sorting; fewer than two survivors
        // yield an all-zero Result.
        val sorted = points.filter { it.acc <= MAX_ACCURACY_M }.sortedBy { it.t }
        if (sorted.size < 2) return Result(0.0, 0.0, 0.0, 0, 0L)

        var dist = 0.0
        var max = 0.0
        var sprintRun = 0.0
        var sprints = 0
        var sprintCounted = false
        var sprintDist = 0.0
        var hsrRun = 0.0
        var hsrs = 0
        var hsrCounted = false
        var hsrDist = 0.0
        // 세그먼트별 거리·속도 보관 — 전체 최고속도를 알아야 개인 기준(×0.8)이 정해져서
        // 스프린트 판정을 끝난 뒤 재패스한다.
        val segs = ArrayList<Seg>()
        for (i in 1 until sorted.size) {
            val a = sorted[i - 1]
            val b = sorted[i]
            val dt = (b.t - a.t) / 1000.0
            // Equal timestamps would divide by zero.
            if (dt <= 0) continue
            val d = haversine(a.lat, a.lng, b.lat, b.lng)
            val v = d / dt
            // Skipped jumps add no distance or speed and do not reset a running sprint or HSR
            // streak.
            if (v > MAX_PLAUSIBLE_MS) continue
            dist += d
            if (v > max) max = v
            segs += Seg(dt, d, v * 3.6)
            // 스프린트: 25Km/h 이상 연속 ≥ 1초 횟수 + 그 시간 동안 이동거리
            if (v * 3.6 >= SPRINT_KMH) {
                sprintRun += dt; sprintDist += d
                // A run counts once, when it first reaches 1 s; the flag blocks recounting until
                // speed drops.
                if (!sprintCounted && sprintRun >= MIN_HOLD_SEC) { sprints += 1; sprintCounted = true }
            } else { sprintRun = 0.0; sprintCounted = false }
            // HSR: 20Km/h 이상 연속 ≥ 1초 횟수 + 거리
            if (v * 3.6 >= HSR_KMH) {
                hsrRun += dt; hsrDist += d
                if (!hsrCounted && hsrRun >= MIN_HOLD_SEC) { hsrs += 1; hsrCounted = true }
            } else { hsrRun = 0.0; hsrCounted = false }
        }

        // 개인 스프린트 = 자신의 최고속도 ×0.8 이상 연속 ≥ 1초 횟수 + 거리.
        // 기준은 "전체 최고속도" — 이번 주행 최고가 누적 최고보다 높으면 이번 최고 ×0.8 적용.
        val thisMaxKmh = max * 3.6
        // The higher of the stored and this run's max sets the threshold, so a new best raises it
        // at once.
        val referenceMaxKmh = maxOf(personalMaxSpeedKmh, thisMaxKmh)
        val baseKmh = personalSprintThresholdKmh(referenceMaxKmh)
        var persRun = 0.0; var persCounted = false
        var personalSprints = 0; var personalDist = 0.0
        for ((dt, d, kmh) in segs) {
            if (kmh >= baseKmh) {
                persRun += dt; personalDist += d
                if (!persCounted && persRun >= MIN_HOLD_SEC) { personalSprints += 1; persCounted = true }
            } else { persRun = 0.0; persCounted = false }
        }

        // Whole seconds from the first to the last accepted point, skipped segments included; 1000
        // m over 300 s averages 12 km/h.
        val durationSec = (sorted.last().t - sorted.first().t) / 1000
        val avgKmh = if (durationSec > 0) (dist / durationSec) * 3.6 else 0.0
        return Result(
            distanceKm = round(dist / 1000.0, 3),
            maxSpeedKmh = round(max * 3.6, 2),
            avgSpeedKmh = round(avgKmh, 2),
            sprintCount = sprints,
            durationSec = durationSec,
            hsrCount = hsrs,
            sprintDistanceM = round(sprintDist, 1),
            hsrDistanceM = round(hsrDist, 1),
            personalSprintCount = personalSprints,
            personalSprintDistanceM = round(personalDist, 1),
            personalSprintKmh = baseKmh
        )
    }

    private fun round(v: Double, d: Int): Double {
        val p = 10.0.pow(d)
        // Example: round(1.23456, 3) gives 1.235.
        return Math.round(v * p) / p
    }
}
