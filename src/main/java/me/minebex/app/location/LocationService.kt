package me.minebex.app.location

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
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

import me.minebex.app.data.AppDatabase
import me.minebex.app.data.TrackPointEntity
import me.minebex.shared.data.AppSettings

/**
 * 폰 GPS 기록 포그라운드 서비스 (경기 기록용).
 *
 * FusedLocationProviderClient 로 위치를 받아 [AppDatabase] 에 경기(match_id)별로 저장하고,
 * 같은 좌표를 앱 전용 브로드캐스트(me.minebex.app.LOCATION)로 화면에 알린다.
 */
class LocationService : Service() {

    companion object {
        const val ACTION_LOCATION = "me.minebex.app.LOCATION"
        const val EXTRA_LAT = "lat"
        const val EXTRA_LNG = "lng"
        const val EXTRA_T = "t"
        const val EXTRA_ACC = "acc"
        const val EXTRA_MATCH_ID = "match_id"

        private const val TAG = "LocationService"
        private const val CHANNEL_ID = "footairun_phone_tracking"
        private const val NOTIF_ID = 1001
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var fused: FusedLocationProviderClient
    private var matchId: String = ""

    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            val loc = result.lastLocation ?: return
            // One timestamp for the stored row and the broadcast.
            val t = System.currentTimeMillis()
            val id = matchId
            scope.launch {
                AppDatabase.get(applicationContext).trackDao().insert(
                    TrackPointEntity(matchId = id, lat = loc.latitude, lng = loc.longitude, t = t, acc = loc.accuracy),
                )
            }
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

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        matchId = intent?.getStringExtra(EXTRA_MATCH_ID).orEmpty()
        try {
            ServiceCompat.startForeground(
                this, NOTIF_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
            )
        } catch (e: Exception) {
            Log.w(TAG, "포그라운드 시작 실패: ${e.message}")
            stopSelf()
            return START_NOT_STICKY
        }
        if (matchId.isEmpty() || !hasLocationPermission()) {
            Log.w(TAG, "경기 ID 또는 위치 권한이 없어 기록하지 않습니다.")
            stopSelf()
            return START_NOT_STICKY
        }
        val interval = AppSettings(applicationContext).gpsIntervalMs()
        val req = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, interval)
            .setMinUpdateIntervalMillis(interval)
            .build()
        @Suppress("MissingPermission")
        fused.requestLocationUpdates(req, callback, mainLooper)
        // A restart by the system would come without the match id, so none is wanted.
        return START_NOT_STICKY
    }

    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    override fun onDestroy() {
        fused.removeLocationUpdates(callback)
        scope.cancel()
        super.onDestroy()
    }

    private fun buildNotification(): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("경기 기록 중")
            .setContentText("폰 GPS로 이동 경로를 기록하고 있습니다.")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .build()

    private fun createChannel() {
        val ch = NotificationChannel(CHANNEL_ID, "경기 기록", NotificationManager.IMPORTANCE_LOW)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(ch)
    }
}
