/*
 * Records location fixes for a match as a foreground service. Each fix is written to the track
 * database on an IO coroutine, added to a running distance when it is accurate enough, handed to
 * ConditionCollector, and broadcast to receivers in this app only. onCreate sets up the fused
 * client and the notification channel. onStartCommand then reads matchId and quarterId, enters the
 * foreground, checks location permission, and only after that requests updates and starts the
 * collector. If startup fails, an ACTION_ERROR broadcast is sent and the service stops itself.
 * onDestroy stops updates, stops the collector and cancels the scope.
 */
package me.minebex.wear.location

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import me.minebex.shared.data.AppSettings
import me.minebex.shared.data.TrackDatabase
import me.minebex.shared.data.TrackPointEntity
import me.minebex.shared.location.LiveMetrics
import me.minebex.wear.health.ConditionCollector

/**
 * 워치 GPS 기록 포그라운드 서비스.
 *
 * - FusedLocationProviderClient로 위치 수신 → Room에 즉시 기록하고
 *   좌표를 전용 브로드캐스트로 전달한다.
 * - 누적 거리와 속도·고도를 ConditionCollector에 넘겨 센서 메트릭을 수집한다.
 */
class WearLocationService : Service() {

    /**
     * ACTION_LOCATION carries EXTRA_LAT, EXTRA_LNG, EXTRA_T and EXTRA_ACC. ACTION_ERROR carries
     * EXTRA_ERROR. EXTRA_MATCH_ID and EXTRA_QUARTER_ID are read from the start intent.
     */
    companion object {
        const val ACTION_LOCATION = "me.minebex.wear.LOCATION"
        const val ACTION_ERROR = "me.minebex.wear.TRACK_ERROR"
        const val EXTRA_ERROR = "error"
        const val EXTRA_LAT = "lat"
        const val EXTRA_LNG = "lng"
        const val EXTRA_T = "t"
        const val EXTRA_ACC = "acc"
        const val EXTRA_MATCH_ID = "match_id"
        const val EXTRA_QUARTER_ID = "quarter_id"

        private const val CHANNEL_ID = "footairun_wear_tracking"
        private const val NOTIF_ID = 2001
        /**
         * This is an accuracy radius in meters. A fix above it is still stored, broadcast and
         * passed to the collector, but it is left out of the distance sum.
         */
        private const val MAX_ACCURACY_M = 20f
    }

    /**
     * The SupervisorJob keeps one failed insert from cancelling sibling inserts or the collector's
     * work, which is launched in this same scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var fused: FusedLocationProviderClient
    /**
     * matchId is empty when the start intent lacks the extra. Points are then saved with an empty
     * matchId, and the collector is not started.
     */
    private var matchId: String = ""
    private var quarterId: String? = null

    /**
     * This is the anchor for distance, meaning the last fix that passed the accuracy check.
     * Distance only grows between consecutive accepted fixes.
     */
    private var lastLocForDistance: Location? = null
    private var cumulativeDistanceM: Double = 0.0

    /**
     * Because this is lazy, the first access builds the collector. If it was never used before
     * onDestroy, the call to condition.stop() creates it there.
     */
    private val condition by lazy { ConditionCollector(applicationContext) }

    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            val loc = result.lastLocation ?: return
            // The timestamp is the wall-clock time when the callback runs, not the fix's own time.
            // The same t is both stored and broadcast.
            val t = System.currentTimeMillis()
            // The insert runs on IO without being awaited, so the rest of this callback continues
            // at once on the main looper.
            scope.launch {
                TrackDatabase.get(applicationContext).trackDao().insert(
                    TrackPointEntity(
                        matchId = matchId,
                        quarterId = quarterId,
                        lat = loc.latitude,
                        lng = loc.longitude,
                        t = t,
                        acc = loc.accuracy,
                    ),
                )
            }
            // 정확도가 MAX_ACCURACY_M 이내인 샘플만 누적 거리에 반영한다.
            if (loc.accuracy <= MAX_ACCURACY_M) {
                // The first accepted fix only sets the anchor. Example: with A and B both
                // accepted, the distance grows by haversine(A, B). A following fix at 35 m
                // accuracy neither adds distance nor moves the anchor, so the next good fix is
                // measured from B.
                lastLocForDistance?.let {
                    cumulativeDistanceM += LiveMetrics.haversine(
                        it.latitude, it.longitude, loc.latitude, loc.longitude,
                    )
                }
                lastLocForDistance = loc
            }
            // Speed is converted from m/s to km/h, so 5 m/s becomes 18.0. This call happens for
            // every fix, including inaccurate ones, and passes the current cumulative total.
            condition.onLocationSample(
                speedKmh = if (loc.hasSpeed()) loc.speed * 3.6 else null,
                distanceM = cumulativeDistanceM,
                altitudeM = if (loc.hasAltitude()) loc.altitude else null,
            )
            // setPackage limits delivery to this app's receivers.
            sendBroadcast(
                Intent(ACTION_LOCATION).setPackage(packageName).apply {
                    putExtra(EXTRA_LAT, loc.latitude)
                    putExtra(EXTRA_LNG, loc.longitude)
                    putExtra(EXTRA_T, t)
                    putExtra(EXTRA_ACC, loc.accuracy)
                },
            )
        }
    }

    override fun onCreate() {
        super.onCreate()
        fused = LocationServices.getFusedLocationProviderClient(this)
        createChannel()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Each start command overwrites both ids. A later start without a quarter extra resets
     * quarterId to null.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        matchId = intent?.getStringExtra(EXTRA_MATCH_ID).orEmpty()
        quarterId = intent?.getStringExtra(EXTRA_QUARTER_ID)
        // Foreground is entered before the permission check. If both foreground attempts fail, the
        // error is broadcast and the service stops.
        if (!startForegroundSafely()) {
            reportError("기록을 시작할 수 없습니다. 워치 설정에서 위치·센서 권한을 확인해 주세요.")
            stopSelf()
            return START_NOT_STICKY
        }
        if (!hasLocationPermission()) {
            reportError("위치 권한이 없어 기록을 시작할 수 없습니다. 워치 설정 > 앱 > FootAIRun > 권한에서 위치를 허용해 주세요.")
            // The service is already in the foreground here, so its notification is removed before
            // stopSelf.
            stopForegroundCompat()
            stopSelf()
            return START_NOT_STICKY
        }
        startLocationUpdates()
        // matchId가 있을 때만 센서 메트릭 수집을 시작한다.
        if (matchId.isNotEmpty()) {
            Log.i(
                "WearLocationService",
                "센서 메트릭 수집 시작 (match=$matchId, " +
                    "심박권한=${hasBodySensorsPermission()}, " +
                    "주기=${AppSettings(applicationContext).metricIntervalMs()}ms)",
            )
            // The collector shares this scope, so the scope.cancel() in onDestroy also ends its
            // coroutines.
            condition.start(scope, matchId, quarterId)
        }
        // START_REDELIVER_INTENT restarts a killed service with this same intent, so points keep
        // their matchId and quarterId.
        return START_REDELIVER_INTENT
    }

    /**
     * Android 14+에서 BODY_SENSORS 권한이 있으면 HEALTH 타입을 함께 지정하고,
     * 실패하면 LOCATION 전용으로 한 번 더 시도한다.
     */
    private fun startForegroundSafely(): Boolean {
        // One notification is built and reused for both foreground attempts.
        val notif = buildNotification()
        val base = ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        val type = if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
            hasBodySensorsPermission()
        ) {
            // On API 34 or later with BODY_SENSORS granted, the type is LOCATION combined with
            // HEALTH. Otherwise it is LOCATION alone.
            base or ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH
        } else {
            base
        }
        return try {
            startForeground(NOTIF_ID, notif, type)
            true
        } catch (e: Exception) {
            // 최후 폴백: LOCATION 전용으로 한 번 더 시도, 그래도 실패하면 포기.
            try {
                // This is the second attempt, using the LOCATION type only. A second failure
                // returns false, which makes onStartCommand abort.
                startForeground(NOTIF_ID, notif, base)
                true
            } catch (e2: Exception) {
                false
            }
        }
    }

    /** 정밀·대략 위치 권한 중 하나라도 있어야 GPS 기록을 시작한다. */
    private fun hasLocationPermission(): Boolean {
        val fineOk = ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        val coarseOk = ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_COARSE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        // Coarse permission alone is enough to pass this check.
        return fineOk || coarseOk
    }

    /** 심박 등 신체 센서 권한 보유 여부 — 거부돼도 위치 추적만으로 기록을 계속한다. */
    private fun hasBodySensorsPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.BODY_SENSORS) ==
            PackageManager.PERMISSION_GRANTED

    private fun reportError(msg: String) {
        sendBroadcast(
            Intent(ACTION_ERROR).setPackage(packageName).putExtra(EXTRA_ERROR, msg),
        )
    }

    /**
     * Exceptions are swallowed so that stopSelf still runs after this call.
     */
    private fun stopForegroundCompat() {
        try {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (_: Exception) {
        }
    }

    private fun startLocationUpdates() {
        // The same value serves as both the desired and the minimum interval, so updates are not
        // delivered faster than the configured GPS interval.
        val interval = AppSettings(applicationContext).gpsIntervalMs()
        val req = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, interval)
            .setMinUpdateIntervalMillis(interval)
            .build()
        // 위치 권한은 onStartCommand에서 이미 확인했다.
        @Suppress("MissingPermission")
        fused.requestLocationUpdates(req, callback, mainLooper)
    }

    override fun onDestroy() {
        // Updates are removed first so that no new callback launches work into the scope.
        // Cancelling the scope next also cancels inserts that have not yet finished.
        fused.removeLocationUpdates(callback)
        condition.stop()
        scope.cancel()
        super.onDestroy()
    }

    /**
     * The notification is ongoing, so the user cannot swipe it away while recording runs.
     */
    private fun buildNotification(): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("FootAIRun 경기 기록 중")
            .setContentText("워치 GPS·심박으로 활동을 수집하고 있습니다.")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .build()

    /**
     * This runs in onCreate, before any startForeground call uses CHANNEL_ID. Creating an existing
     * channel again does not duplicate it.
     */
    private fun createChannel() {
        val ch = NotificationChannel(
            CHANNEL_ID,
            "경기 기록",
            NotificationManager.IMPORTANCE_LOW,
        )
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
            .createNotificationChannel(ch)
    }
}
