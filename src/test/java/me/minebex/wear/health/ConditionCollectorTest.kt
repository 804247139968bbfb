/*
 * Drives a ConditionCollector through Robolectric's shadow sensor manager: it feeds heart-rate
 * events and two location samples, waits for the collector to write a metric row for match m1 from
 * its IO coroutine, then checks that row and that stop() removed every listener. The expected row
 * shows how readings merge: a zero heart rate after 151 keeps 151, and a sample with no altitude
 * keeps the earlier 40.0 while speed and distance take the latest values.
 */
package me.minebex.wear.health

import android.Manifest
import android.hardware.Sensor
import android.hardware.SensorManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import me.minebex.shared.data.AppSettings
import me.minebex.shared.data.TrackDatabase
import me.minebex.wear.app
import me.minebex.wear.grant
import me.minebex.wear.resetState
import me.minebex.wear.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class ConditionCollectorTest {
    @Test fun storesOneRowPerIntervalWithHeartRateAndTheLatestFix() {
        resetState()
        grant(Manifest.permission.BODY_SENSORS) // no activity recognition: steps stay unread
        // The 1-second sample mode is set so a row is due well inside the 4,000 ms wait below.
        AppSettings(app).metricSampleMode = AppSettings.METRIC_1S
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        val heart = ShadowSensor.newInstance(Sensor.TYPE_HEART_RATE).also { sensors.addSensor(it) }
        val steps = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER).also { sensors.addSensor(it) }
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val collector = ConditionCollector(app)
        collector.start(scope, "m1", "q1")
        assertFalse(sensors.hasListener(collector, steps))

        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(heart).setValues(floatArrayOf(151f)).setTimestamp(1).build())
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(heart).setValues(floatArrayOf(0f)).setTimestamp(2).build())
        collector.onLocationSample(speedKmh = 12.0, distanceM = 100.0, altitudeM = 40.0)
        collector.onLocationSample(speedKmh = 13.0, distanceM = 120.0, altitudeM = null)
        val dao = TrackDatabase.get(app).conditionDao()
        // until sleeps 10 ms per round, so 4,000 ms allows 400 rounds of idling the main looper.
        until(4_000) { runBlocking { dao.metricsFor("m1") }.isNotEmpty() }
        collector.stop()
        scope.cancel()

        val row = runBlocking { dao.metricsFor("m1") }.first()
        assertEquals(listOf<Any?>("q1", 151, 13.0, 120.0, 40.0), listOf(row.quarterId, row.heartRate, row.speedKmh, row.distanceM, row.altitudeM))
        assertNull(row.steps)
        assertEquals(151, collector.currentHeartRate())
        // Without a sensor argument this asks whether the collector still listens to any sensor at
        // all.
        assertFalse(sensors.hasListener(collector))
    }
}
