package me.minebex.shared.location

import org.junit.Assert.assertEquals
import org.junit.Test

class LiveMetricsTest {
    /** One point a second along a meridian, moving the given metres each second. */
    private fun track(vararg steps: Double): List<LiveMetrics.Point> {
        var lat = 37.0
        val out = mutableListOf(LiveMetrics.Point(lat, 127.0, 0L, 5f))
        steps.forEachIndexed { i, m ->
            lat += Math.toDegrees(m / 6_371_000.0)
            out += LiveMetrics.Point(lat, 127.0, (i + 1) * 1000L, 5f)
        }
        return out
    }

    @Test fun sprintAndHsrHoldsJumpFilterAndPersonalThreshold() {
        // 27 km/h twice, 23.4 km/h twice, then a 144 km/h jump that is left out.
        val points = track(2.0, 7.5, 7.5, 2.0, 6.5, 6.5, 2.0, 40.0, 2.0) +
            LiveMetrics.Point(38.0, 127.0, 500L, 50f) // inaccurate: dropped
        val r = LiveMetrics.compute(points)
        assertEquals(0.036, r.distanceKm, 1e-9)
        assertEquals(27.0, r.maxSpeedKmh, 1e-9)
        assertEquals(1, r.sprintCount)
        assertEquals(15.0, r.sprintDistanceM, 1e-9)
        assertEquals(2, r.hsrCount)
        assertEquals(28.0, r.hsrDistanceM, 1e-9)
        assertEquals(21.6, r.personalSprintKmh, 1e-9)
        assertEquals(2, r.personalSprintCount)
        assertEquals(9L, r.durationSec)
        // A higher stored best raises the personal threshold above this run.
        assertEquals(0, LiveMetrics.compute(points, personalMaxSpeedKmh = 40.0).personalSprintCount)
        // A single 27 km/h second counts: the hold is 1 s.
        assertEquals(1, LiveMetrics.compute(track(2.0, 7.5, 2.0)).sprintCount)
        assertEquals(0, LiveMetrics.compute(track(2.0, 6.5, 2.0)).sprintCount)
    }

    @Test fun personalThresholdRounding() {
        assertEquals(22.6, LiveMetrics.personalSprintThresholdKmh(28.3), 1e-9)
        assertEquals(15.0, LiveMetrics.personalSprintThresholdKmh(15.0), 1e-9)
        assertEquals(25.0, LiveMetrics.personalSprintThresholdKmh(0.0), 1e-9)
        assertEquals("러닝", LiveMetrics.classifyMovement(12.0))
    }
}
