/*
 * Checks that the GPS and metric interval settings map each mode to milliseconds, and that unknown
 * stored values fall back to the defaults: 2 s for GPS and 5 s for metrics.
 */
package me.minebex.shared.data

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppSettingsTest {
    @Test fun gpsAndMetricModes() {
        val s = AppSettings(ApplicationProvider.getApplicationContext())
        assertEquals(2_000L, s.gpsIntervalMs())
        assertEquals(5_000L, s.metricIntervalMs())
        s.trackingMode = AppSettings.MODE_ACCURACY
        s.metricSampleMode = AppSettings.METRIC_30S
        assertEquals(1_000L, s.gpsIntervalMs())
        assertEquals(30_000L, s.metricIntervalMs())
        s.trackingMode = "junk"
        s.metricSampleMode = "junk"
        assertEquals(2_000L, s.gpsIntervalMs())
        assertEquals(5_000L, s.metricIntervalMs())
        // The label lookup falls back in the same way and returns the label of the default 5 s
        // mode.
        assertEquals("5초 (균형·권장)", AppSettings.metricModeLabel("junk"))
    }
}
