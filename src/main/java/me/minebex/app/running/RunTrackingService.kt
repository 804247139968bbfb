package me.minebex.app.running

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.speech.tts.TextToSpeech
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
import com.google.gson.Gson
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.minebex.app.data.AppDatabase
import me.minebex.app.data.TrackPointEntity
import me.minebex.app.sync.MatchEvents
import me.minebex.shared.network.ApiClient
import me.minebex.shared.network.SplitUpload
import me.minebex.shared.network.TrackPoint
import me.minebex.shared.network.UploadSplitsRequest
import me.minebex.shared.network.UploadTrackRequest
import me.minebex.shared.running.BuiltInPlans
import me.minebex.shared.running.IntervalEngine
import me.minebex.shared.running.RunCoachEvent
import me.minebex.shared.running.RunPhase
import me.minebex.shared.running.RunSession
import me.minebex.shared.running.RunSplit
import me.minebex.shared.running.SplitRecorder
import me.minebex.shared.sync.RunLiveMetrics

/**
 * 폰용 러닝 기록 포그라운드 서비스 (가이드 러닝).
 *
 * FusedLocationProviderClient 로 GPS를 받아 로컬 DB 에 저장하고, 1초 틱으로 [IntervalEngine]을 굴린다.
 * km 구간은 [SplitRecorder]로 기록하고, 코치 이벤트는 TextToSpeech 로 안내한다.
 * 상태는 매초 앱 내부에 broadcast 하고([ACTION_STATE]), 정지하면 좌표와 구간을 업로드한다.
 * 워치의 일시정지/재개/건너뛰기/정지는 WearTrackReceiverService 가 같은 액션으로 보낸다.
 */
class RunTrackingService : Service() {

    companion object {
        const val ACTION_START = "me.minebex.run.START"
        const val ACTION_PAUSE = "me.minebex.run.PAUSE"
        const val ACTION_RESUME = "me.minebex.run.RESUME"
        const val ACTION_SKIP = "me.minebex.run.SKIP"
        const val ACTION_STOP = "me.minebex.run.STOP"
        const val ACTION_STATE = "me.minebex.app.RUN_STATE" // 앱 내부 상태 브로드캐스트
        const val EXTRA_MATCH_ID = "match_id"
        const val EXTRA_PLAN_ID = "plan_id"
        const val EXTRA_WEEK = "week"
        const val EXTRA_SESSION = "session"
        /** [ACTION_STATE] 의 RunLiveMetrics JSON. */
        const val EXTRA_STATE_JSON = "state_json"
        /** [ACTION_STATE] 의 닫힌 구간(RunSplit 목록) JSON. */
        const val EXTRA_SPLITS_JSON = "splits_json"
        private const val CHANNEL_ID = "footairun_run"
        private const val NOTIF_ID = 2101
        private const val GPS_INTERVAL_MS = 2_000L
        private const val TAG = "RunTrackingService"
    }

    // 엔진·기록기는 메인 스레드(틱, 위치 콜백, 명령)에서만 만진다. DB·네트워크만 IO.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    // 업로드 전용 스코프 — onDestroy 에서 scope 가 취소돼도 업로드는 끝까지 진행된다.
    private val uploadScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var fused: FusedLocationProviderClient
    private val gson = Gson()

    private var matchId: String = ""
    private var engine: IntervalEngine? = null
    private val recorder = SplitRecorder()
    private var tickerJob: Job? = null
    private var paused = false
    private var stopped = false
    // 좌표 저장 작업 — 업로드 전에 모두 끝날 때까지 기다린다.
    private val writes = mutableListOf<Job>()

    private var tts: TextToSpeech? = null
    private var ttsReady = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        fused = LocationServices.getFusedLocationProviderClient(this)
        createChannel()
        tts = TextToSpeech(this) { status ->
            if (status == TextToSpeech.SUCCESS) {
                tts?.language = Locale.KOREAN
                ttsReady = true
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        if (action != null && action != ACTION_START) {
            // 진행 중인 러닝이 없으면 명령을 버린다(업로드 중이면 그대로 둔다).
            if (stopped) return START_NOT_STICKY
            if (engine == null) { stopSelf(); return START_NOT_STICKY }
            when (action) {
                ACTION_PAUSE -> doPause()
                ACTION_RESUME -> doResume()
                ACTION_SKIP -> doSkip()
                ACTION_STOP -> { doStop(); return START_NOT_STICKY }
            }
            return START_STICKY
        }
        // 이미 달리는 중이면 새 시작은 무시한다.
        if (engine != null) return START_STICKY

        matchId = intent?.getStringExtra(EXTRA_MATCH_ID) ?: ""
        val session = resolveSession(intent)
        if (matchId.isEmpty() || session == null) {
            Log.w(TAG, "matchId 또는 러닝 플랜이 없어 러닝을 시작할 수 없습니다.")
            stopSelf()
            return START_NOT_STICKY
        }
        if (!hasLocationPermission() || !startForegroundSafely(session)) {
            Log.w(TAG, "위치 권한이 없거나 포그라운드 진입에 실패했습니다.")
            stopSelf()
            return START_NOT_STICKY
        }

        val eng = IntervalEngine(session)
        engine = eng
        paused = false
        eng.start().forEach { handleEvent(it) }
        startLocationUpdates()
        startTicker()
        broadcastState()
        return START_STICKY
    }

    private fun resolveSession(intent: Intent?): RunSession? {
        val planId = intent?.getStringExtra(EXTRA_PLAN_ID) ?: "free"
        // 모르는 플랜은 자유 러닝, 없는 주차·회차는 플랜의 첫 세션.
        val plan = BuiltInPlans.all().firstOrNull { it.id == planId } ?: BuiltInPlans.freeRun()
        val week = intent?.getIntExtra(EXTRA_WEEK, 1) ?: 1
        val session = intent?.getIntExtra(EXTRA_SESSION, 1) ?: 1
        return plan.sessionOf(week, session) ?: plan.sessions.firstOrNull()
    }

    // --- 1초 틱 루프 ---
    private fun startTicker() {
        tickerJob?.cancel()
        tickerJob = scope.launch {
            while (isActive) {
                delay(1000)
                if (paused) continue
                val eng = engine ?: break
                // 누적 거리는 recorder 가 단일 진실.
                eng.onTick(1, recorder.totalDistanceM).forEach { handleEvent(it) }
                if (eng.state.finished) { doStop(); break }
                broadcastState()
                updateNotification()
            }
        }
    }

    /** 코치 이벤트를 엔진의 문구로 음성 안내한다. */
    private fun handleEvent(event: RunCoachEvent) {
        when (event) {
            is RunCoachEvent.PhaseChanged -> speak(event.phase.announceText())
            is RunCoachEvent.KmSplit ->
                speak("${event.km}킬로미터, 평균 페이스 ${IntervalEngine.speakPace(event.avgPaceSecPerKm)}")
            is RunCoachEvent.OneMinuteLeft -> speak("1분 남았습니다")
            is RunCoachEvent.TenSecondsLeft -> speak("10초 남았습니다")
            is RunCoachEvent.Paused -> speak("일시정지")
            is RunCoachEvent.Resumed -> speak("다시 시작합니다")
            is RunCoachEvent.Finished -> speak(
                "러닝 종료, ${RunPhase.formatDistance(event.distanceM.toInt())}, " +
                    "평균 페이스 ${IntervalEngine.speakPace(event.avgPaceSecPerKm)}"
            )
            else -> {}
        }
    }

    private fun speak(text: String) {
        if (!ttsReady) return
        tts?.speak(text, TextToSpeech.QUEUE_ADD, null, "run-${System.nanoTime()}")
    }

    // --- pause/resume/skip/stop ---
    private fun doPause() {
        if (paused) return
        paused = true
        engine?.pause()?.forEach { handleEvent(it) }
        broadcastState()
        updateNotification()
    }

    private fun doResume() {
        if (!paused) return
        paused = false
        engine?.resume()?.forEach { handleEvent(it) }
        broadcastState()
        updateNotification()
    }

    private fun doSkip() {
        engine?.skipPhase()?.forEach { handleEvent(it) }
        broadcastState()
        updateNotification()
    }

    /** 정지 — 마지막 구간을 닫고 최종 상태를 알린 뒤 좌표·구간을 업로드한다. */
    private fun doStop() {
        if (stopped) return
        stopped = true
        tickerJob?.cancel()
        try { fused.removeLocationUpdates(callback) } catch (_: Exception) {}
        recorder.finish(System.currentTimeMillis())
        engine?.stop()?.forEach { handleEvent(it) }
        broadcastState(finishedOverride = true)
        val mid = matchId
        val splits = recorder.splits()
        val ctx = applicationContext
        val pending = writes.toList()
        uploadScope.launch {
            try {
                pending.joinAll()
                val trackOk = runCatching { uploadTrack(ctx, mid) }
                    .onFailure { Log.w(TAG, "트랙 업로드 실패(로컬 보관됨): ${it.message}") }.isSuccess
                val splitsOk = runCatching { uploadSplits(ctx, mid, splits) }
                    .onFailure { Log.w(TAG, "구간 업로드 실패: ${it.message}") }.isSuccess
                // 목록 화면이 새 러닝을 불러오도록 알린다.
                if (trackOk && splitsOk) MatchEvents.notifyUploaded(ctx, mid)
            } finally {
                withContext(Dispatchers.Main) {
                    stopForegroundCompat()
                    stopSelf()
                }
            }
        }
    }

    private suspend fun uploadTrack(ctx: Context, mid: String) {
        val dao = AppDatabase.get(ctx).trackDao()
        val points = dao.pointsFor(mid).map { TrackPoint(it.lat, it.lng, it.t, it.acc, TrackPoint.SRC_PHONE) }
        if (points.isEmpty()) {
            Log.w(TAG, "수집된 좌표가 없어 트랙 업로드를 건너뜁니다.")
            return
        }
        ApiClient.get(ctx).uploadTrack(mid, UploadTrackRequest(points, 70))
        // 업로드가 성공한 뒤에만 로컬 좌표를 지운다.
        dao.clear(mid)
    }

    private suspend fun uploadSplits(ctx: Context, mid: String, splits: List<RunSplit>) {
        if (splits.isEmpty()) return
        val uploads = splits.map {
            SplitUpload(
                splitNo = it.splitNo, distanceM = it.distanceM, durationSec = it.durationSec,
                paceSecPerKm = it.paceSecPerKm, elevationGainM = it.elevationGainM,
                avgCadence = it.avgCadence, avgHeartRate = it.avgHeartRate,
                partial = it.partial, endedAtMs = it.endedAtMs,
            )
        }
        ApiClient.get(ctx).uploadSplits(mid, UploadSplitsRequest(uploads))
    }

    /** 화면이 갱신할 수 있도록 현재 상태를 JSON 으로 앱 내부에 broadcast. */
    private fun broadcastState(finishedOverride: Boolean = false) {
        val st = engine?.state ?: return
        val splits = recorder.splits()
        val payload = RunLiveMetrics(
            matchId = matchId,
            distanceM = recorder.totalDistanceM,
            elapsedSec = st.totalElapsedSec,
            avgPaceSecPerKm = st.avgPaceSecPerKm,
            currentPaceSecPerKm = splits.lastOrNull()?.paceSecPerKm ?: 0,
            phaseLabel = st.currentPhase?.label,
            phaseRemainSec = st.phaseRemainSec ?: -1,
            phaseNo = st.phaseIndex + 1,
            phaseTotal = st.phaseTotal,
            paused = paused,
            finished = finishedOverride || st.finished,
            splitCount = splits.size,
        )
        sendBroadcast(Intent(ACTION_STATE).apply {
            // setPackage 로 이 앱 안의 수신자에게만 전달한다.
            setPackage(packageName)
            putExtra(EXTRA_STATE_JSON, gson.toJson(payload))
            putExtra(EXTRA_SPLITS_JSON, gson.toJson(splits))
        })
    }

    // --- 위치 ---
    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    private fun startLocationUpdates() {
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, GPS_INTERVAL_MS)
            .setMinUpdateIntervalMillis(GPS_INTERVAL_MS)
            .build()
        try {
            fused.requestLocationUpdates(request, callback, mainLooper)
        } catch (e: SecurityException) {
            Log.w(TAG, "위치 업데이트 요청 실패: ${e.message}")
        }
    }

    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            val loc = result.lastLocation ?: return
            // 일시정지 중의 좌표는 버린다.
            if (paused || stopped || engine == null) return
            val t = System.currentTimeMillis()
            val mid = matchId
            writes.removeAll { it.isCompleted }
            writes += uploadScope.launch {
                AppDatabase.get(applicationContext).trackDao().insert(
                    TrackPointEntity(matchId = mid, lat = loc.latitude, lng = loc.longitude, t = t, acc = loc.accuracy)
                )
            }
            recorder.onLocation(
                lat = loc.latitude, lng = loc.longitude, timeMs = t, accuracyM = loc.accuracy,
                altitudeM = if (loc.hasAltitude()) loc.altitude else null,
            )
        }
    }

    // --- 포그라운드 알림 ---
    private fun startForegroundSafely(session: RunSession): Boolean = try {
        ServiceCompat.startForeground(
            this, NOTIF_ID, buildNotification(session.title, "러닝을 준비하고 있습니다…"),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
        )
        true
    } catch (e: Exception) {
        Log.w(TAG, "포그라운드 승격 실패: ${e.message}")
        false
    }

    private fun updateNotification() {
        val st = engine?.state ?: return
        val title = st.currentPhase?.label ?: "러닝"
        val body = "%.2fkm · %s%s".format(
            recorder.totalDistanceM / 1000.0, IntervalEngine.formatPace(st.avgPaceSecPerKm),
            if (paused) " · 일시정지" else "",
        )
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIF_ID, buildNotification(title, body))
    }

    private fun buildNotification(title: String, text: String) =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()

    private fun createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val ch = NotificationChannel(CHANNEL_ID, "러닝 기록", NotificationManager.IMPORTANCE_LOW)
            .apply { description = "러닝 중 거리·페이스·구간을 표시합니다." }
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(ch)
    }

    private fun stopForegroundCompat() {
        try {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        } catch (_: Exception) {}
    }

    override fun onDestroy() {
        tickerJob?.cancel()
        try { fused.removeLocationUpdates(callback) } catch (_: Exception) {}
        tts?.shutdown()
        // uploadScope 는 그대로 둬서 진행 중인 업로드가 끝나게 한다.
        scope.cancel()
        super.onDestroy()
    }
}
