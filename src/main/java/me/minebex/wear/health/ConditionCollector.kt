package me.minebex.wear.health

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import me.minebex.shared.data.AppSettings
import me.minebex.shared.data.ConditionMetricEntity
import me.minebex.shared.data.TrackDatabase

/**
 * 워치 센서(심박·걸음)를 읽어 metric 주기([AppSettings.metricIntervalMs])마다
 * ConditionMetricEntity 1건을 저장한다. 위치 서비스가 넘긴 최근 속도·거리·고도를 함께 싣는다.
 * 권한이 없거나 센서가 없으면 그 값만 비운 채 계속 기록한다.
 */
class ConditionCollector(context: Context) : SensorEventListener {

    private val appContext = context.applicationContext
    private val sensors = appContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
    private var job: Job? = null

    @Volatile private var heartRate: Int? = null
    @Volatile private var cadence: Double? = null
    @Volatile private var stepCounter: Float? = null
    @Volatile private var speedKmh: Double? = null
    @Volatile private var distanceM: Double? = null
    @Volatile private var altitudeM: Double? = null

    /** 주기 저장을 시작한다. 주기는 시작 시점의 설정으로 기록 내내 고정된다. */
    fun start(scope: CoroutineScope, matchId: String, quarterId: String?) {
        stop()
        if (granted(Manifest.permission.BODY_SENSORS)) listen(Sensor.TYPE_HEART_RATE)
        if (granted(Manifest.permission.ACTIVITY_RECOGNITION)) listen(Sensor.TYPE_STEP_COUNTER)
        val intervalMs = AppSettings(appContext).metricIntervalMs()
        val dao = TrackDatabase.get(appContext).conditionDao()
        job = scope.launch {
            var lastSteps = stepCounter
            while (isActive) {
                delay(intervalMs)
                // Steps and cadence cover this interval only: counter now minus counter before.
                val now = stepCounter
                val steps = if (now != null && lastSteps != null) (now - lastSteps).toInt() else null
                if (now != null) lastSteps = now
                cadence = steps?.let { it * 60_000.0 / intervalMs }
                dao.insert(
                    ConditionMetricEntity(
                        matchId = matchId, quarterId = quarterId, t = System.currentTimeMillis(),
                        heartRate = heartRate, cadence = cadence, steps = steps,
                        speedKmh = speedKmh, distanceM = distanceM, altitudeM = altitudeM,
                    )
                )
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        sensors?.unregisterListener(this)
    }

    /** 위치 서비스가 fix 마다 넘기는 최근 속도(km/h)·누적 거리(m)·고도(m). */
    fun onLocationSample(speedKmh: Double?, distanceM: Double, altitudeM: Double?) {
        this.speedKmh = speedKmh
        this.distanceM = distanceM
        // A fix without altitude keeps the last known one.
        if (altitudeM != null) this.altitudeM = altitudeM
    }

    fun currentHeartRate(): Int? = heartRate

    fun currentCadence(): Double? = cadence

    override fun onSensorChanged(event: SensorEvent) {
        val v = event.values.firstOrNull() ?: return
        when (event.sensor.type) {
            // 0 means no skin contact: keep the last reading rather than storing it.
            Sensor.TYPE_HEART_RATE -> if (v > 0f) heartRate = v.toInt()
            Sensor.TYPE_STEP_COUNTER -> stepCounter = v
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    private fun granted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED

    private fun listen(type: Int) {
        val sensor = sensors?.getDefaultSensor(type) ?: return
        sensors.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
    }
}
