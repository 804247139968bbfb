/*
 * Records a watch run as a foreground service. A start intent fixes the match id and picks a plan
 * session. After foreground promotion and a location-permission check, the service starts the
 * interval engine, fused location updates, condition collection and a one-second ticker. Location
 * fixes feed the split recorder, which holds the cumulative distance, and are stored with finished
 * splits in the local database. The ticker passes that distance to the engine, turns engine events
 * into vibrations, and publishes state every tick by broadcast and notification and about every
 * three seconds to the phone. Stopping closes the open split and uploads on a separate scope, then
 * leaves the foreground and stops the service.
 */
package me.minebex.wear.running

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
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.minebex.shared.data.AppSettings
import me.minebex.shared.data.RunSplitEntity
import me.minebex.shared.data.TrackDatabase
import me.minebex.shared.data.TrackPointEntity
import me.minebex.shared.network.ApiClient
import me.minebex.shared.network.ConditionMetric
import me.minebex.shared.network.SplitUpload
import me.minebex.shared.network.TrackPoint
import me.minebex.shared.network.UploadSplitsRequest
import me.minebex.shared.network.UploadTrackRequest
import me.minebex.shared.running.BuiltInPlans
import me.minebex.shared.running.IntervalEngine
import me.minebex.shared.running.RunCoachEvent
import me.minebex.shared.running.RunSession
import me.minebex.shared.running.SplitRecorder
import me.minebex.shared.sync.RunLiveMetrics
import me.minebex.wear.health.ConditionCollector
import me.minebex.wear.sync.PhoneTrackSender
import me.minebex.wear.sync.RetransmitQueue

/**
 * 웨어용 러닝 기록 포그라운드 서비스.
 *
 * FusedLocationProviderClient 로 GPS를 받고, 1초 틱으로 [IntervalEngine]을 굴린다.
 * km 구간은 [SplitRecorder]로 기록해 로컬 DB 에 저장하고, 실시간 상태는
 * [SYNC_INTERVAL_MS] 주기로 폰에 전송한다(RunPhoneBridge).
 * matchId 는 시작 인텐트로 받아 세션 내내 고정 — 궤적/구간/컨디션을 같은 키로 묶는다.
 */
class WearRunService : Service() {

    /**
     * onStartCommand matches the action strings here. Any other action, or no intent at all, takes
     * the start path.
     */
    companion object {
        const val ACTION_START = "me.minebex.wear.run.START"
        const val ACTION_PAUSE = "me.minebex.wear.run.PAUSE"
        const val ACTION_RESUME = "me.minebex.wear.run.RESUME"
        const val ACTION_SKIP = "me.minebex.wear.run.SKIP"
        const val ACTION_STOP = "me.minebex.wear.run.STOP"
        const val ACTION_STATE = "me.minebex.wear.run.STATE" // 앱 내부 상태 브로드캐스트
        const val EXTRA_PLAN_ID = "plan_id"
        const val EXTRA_WEEK = "week"
        const val EXTRA_SESSION = "session"
        const val EXTRA_MATCH_ID = "match_id"
        const val EXTRA_STATE_JSON = "state_json"
        /** true 면 워치 단독 실행 — 웨어가 좌표를 직접 서버에 업로드한다. */
        const val EXTRA_STANDALONE = "standalone"
        /**
         * buildNotification and createChannel share this channel id. onCreate creates the channel
         * before onStartCommand can post the first foreground notification.
         */
        private const val CHANNEL_ID = "footairun_wear_run"
        private const val NOTIF_ID = 3101
        /**
         * lastSyncAt starts at 0, so the first tick always sends. After that, a send needs at
         * least 3000 ms of wall clock since the last one, which is roughly every third one-second
         * tick.
         */
        private const val SYNC_INTERVAL_MS = 3000L

        private const val TAG = "WearRunService"
    }

    /**
     * The ticker, database writes, phone sends and condition collection run here on IO.
     * SupervisorJob keeps one failing child from cancelling the others, and onDestroy cancels the
     * whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * onCreate assigns this, so it is set before any onStartCommand.
     */
    private lateinit var fused: FusedLocationProviderClient
    private val gson = Gson()

    // 세션 내내 고정되는 궤적/구간/컨디션 키. 시작 인텐트로 받는다.
    var matchId: String = ""

    /**
     * This stays null until a start succeeds. Until then, the state, phone and notification
     * helpers return early, and pause or resume only flip the flag.
     */
    private var engine: IntervalEngine? = null
    /**
     * The recorder holds the cumulative distance and the splits. The location callback writes to
     * it on the main looper, and the ticker reads it on an IO thread.
     */
    private val recorder = SplitRecorder()
    private var tickerJob: Job? = null
    /**
     * While this is true, ticks skip the engine and location fixes are dropped, so neither engine
     * time nor distance advances.
     */
    private var paused = false
    /**
     * The collector is created on first use, when applicationContext is available.
     */
    private val condition: ConditionCollector by lazy { ConditionCollector(applicationContext) }
    /**
     * The ticker writes both sensor values on IO. broadcastState and sendMetricsToPhone read them,
     * and pause, resume or stop intents can run those on the main thread.
     */
    @Volatile private var latestHeartRate: Int? = null
    @Volatile private var latestCadence: Double? = null
    /**
     * Only the ticker updates this. Sends from pause, resume and stop leave the throttle
     * untouched.
     */
    private var lastSyncAt = 0L

    // 업로드 전용 스코프 — onDestroy 에서 scope 가 취소돼도 업로드는 끝까지 진행된다.
    private val uploadScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The service is start-only and is driven entirely by intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        fused = LocationServices.getFusedLocationProviderClient(this)
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // With START_STICKY the system may recreate the service with a null intent. That intent
        // falls through to the start path, gets an empty matchId and stops at once.
        when (intent?.action) {
            ACTION_PAUSE -> { doPause(); return START_STICKY }
            ACTION_RESUME -> { doResume(); return START_STICKY }
            ACTION_SKIP -> { doSkip(); return START_STICKY }
            ACTION_STOP -> { doStop(); return START_NOT_STICKY }
        }

        // 시작
        // A missing extra becomes an empty string and is treated as "no match", so the service
        // stops.
        matchId = intent?.getStringExtra(EXTRA_MATCH_ID) ?: ""
        if (matchId.isEmpty()) {
            Log.w(TAG, "matchId 가 없어 러닝을 시작할 수 없습니다.")
            stopSelf()
            return START_NOT_STICKY
        }
        // 워치 단독 실행이면 웨어가 직접 서버에 업로드한다.
        standalone = intent?.getBooleanExtra(EXTRA_STANDALONE, false) ?: false

        // resolveSession always falls back to some plan. It returns null only if that plan has no
        // sessions.
        val session = resolveSession(intent)
        if (session == null) {
            Log.w(TAG, "실행할 러닝 플랜을 찾을 수 없습니다.")
            stopSelf()
            return START_NOT_STICKY
        }

        // 포그라운드 진입 — body sensor 없이도 location 만으로 출발.
        if (!startForegroundSafely(session)) {
            stopSelf()
            return START_NOT_STICKY
        }

        // This check runs after promotion, so a missing permission stops a service that is already
        // in the foreground. Either fine or coarse location is enough.
        if (!hasLocationPermission()) {
            Log.w(TAG, "위치 권한이 없어 러닝을 기록할 수 없습니다.")
            stopSelf()
            return START_NOT_STICKY
        }

        // The engine starts before location updates and the ticker, so the first tick finds a
        // running engine.
        engine = IntervalEngine(session).also { it.start() }
        paused = false
        startLocationUpdates()
        // 컨디션(심박·케이던스 등) 수집을 같은 matchId 로 시작.
        condition.start(scope, matchId, null)
        startTicker()
        return START_STICKY
    }

    // 워치 단독 실행 여부 — true 면 웨어가 좌표를 직접 서버에 올린다. 시작 인텐트로 받는다.
    private var standalone: Boolean = false

    /**
     * A missing plan id becomes "free", an unknown id falls back to freeRun(), and week and
     * session default to 1. If the (week, session) pair is not in the plan, for example week 5 of
     * a two-week plan, the plan's first session is used.
     */
    private fun resolveSession(intent: Intent?): RunSession? {
        val planId = intent?.getStringExtra(EXTRA_PLAN_ID) ?: "free"
        val plan = BuiltInPlans.all().firstOrNull { it.id == planId } ?: BuiltInPlans.freeRun()
        val week = intent?.getIntExtra(EXTRA_WEEK, 1) ?: 1
        val session = intent?.getIntExtra(EXTRA_SESSION, 1) ?: 1
        return plan.sessionOf(week, session) ?: plan.sessions.firstOrNull()
    }

    // --- 1초 틱 루프 ---
    private fun startTicker() {
        // Cancelling the previous job first means a repeated start never leaves two tick loops
        // running.
        tickerJob?.cancel()
        tickerJob = scope.launch {
            while (isActive) {
                // The engine is told one second per tick whatever the real delay was, so its time
                // counts ticks rather than wall-clock time.
                delay(1000)
                // A paused tick skips everything, including broadcasts. doPause has already
                // published the paused state once.
                if (paused) continue
                val eng = engine ?: continue
                // 누적 거리는 recorder 가 단일 진실. 엔진에는 누적 거리를 넘긴다.
                val events = eng.onTick(1, recorder.totalDistanceM)
                events.forEach { handleEvent(it) }

                // 심박/케이던스: ConditionCollector 가 여는 심박·케이던스 구독.
                latestHeartRate = condition.currentHeartRate()
                latestCadence = condition.currentCadence()
                // The recorder gets the latest values every tick, even when they are null.
                recorder.onSensor(latestHeartRate, latestCadence)

                broadcastState()
                updateNotification()
                val now = System.currentTimeMillis()
                // Example: a send at T, then ticks at roughly T+1000, T+2000 and T+3000. The third
                // tick satisfies the check and sends again.
                if (now - lastSyncAt >= SYNC_INTERVAL_MS) {
                    lastSyncAt = now
                    sendMetricsToPhone()   // 거리/페이스/심박만 (브로드캐스트는 매초)
                }

                // doStop runs inside this coroutine. Its upload path later calls stopSelf, and
                // break ends the loop so nothing ticks after the final state.
                if (eng.state.finished) { doStop(); break }
            }
        }
    }

    /**
     * Each listed event gets its own waveform, and other event types are ignored.
     */
    private fun handleEvent(event: RunCoachEvent) {
        when (event) {
            is RunCoachEvent.PhaseChanged -> vibrate(longArrayOf(0, 200, 120, 200))
            is RunCoachEvent.KmSplit -> vibrate(longArrayOf(0, 300))
            is RunCoachEvent.OneMinuteLeft -> vibrate(longArrayOf(0, 120))
            is RunCoachEvent.Finished -> vibrate(longArrayOf(0, 400, 150, 400))
            else -> {}
        }
    }

    /**
     * createWaveform reads the array as alternating off and on durations in ms, and -1 means no
     * repeat. So {0,200,120,200} buzzes 200 ms, pauses 120 ms and buzzes 200 ms. Any failure is
     * swallowed so the tick loop keeps going.
     */
    private fun vibrate(pattern: LongArray) {
        try {
            // API 31 and later get the vibrator through VibratorManager, and older versions use
            // the deprecated service.
            val v: Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (getSystemService(VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                getSystemService(VIBRATOR_SERVICE) as? Vibrator
            }
            v?.vibrate(VibrationEffect.createWaveform(pattern, -1))
        } catch (_: Exception) { /* 진동 실패는 무시 */ }
    }

    // --- pause/resume/skip/stop ---
    private fun doPause() {
        // Repeated pause intents return here without another broadcast or phone send.
        if (paused) return
        paused = true
        engine?.pause()
        broadcastState()
        updateNotification()
        // This sends directly, outside the three-second throttle, so the phone sees the pause
        // right away.
        sendMetricsToPhone()
    }

    private fun doResume() {
        if (!paused) return
        paused = false
        engine?.resume()
        broadcastState()
        updateNotification()
        sendMetricsToPhone()
    }

    /**
     * Events from skipPhase get the same vibrations as ticked events. No phone send happens here,
     * so the next throttled tick carries the new phase.
     */
    private fun doSkip() {
        engine?.skipPhase()?.forEach { handleEvent(it) }
        broadcastState()
        updateNotification()
    }

    /**
     * 정지 — 마지막 구간을 저장하고 엔진·컨디션 수집을 멈춘 뒤,
     * 최종 상태를 알리고 업로드를 시작한다.
     */
    private fun doStop() {
        // 마지막 (진행 중) 구간을 마무리해 기록에 남긴다.
        val lastSplit = recorder.finish(System.currentTimeMillis())?.let { split ->
            scope.launch {
                TrackDatabase.get(applicationContext).runSplitDao().insert(
                    RunSplitEntity(
                        matchId = matchId, splitNo = split.splitNo,
                        distanceM = split.distanceM, durationSec = split.durationSec,
                        paceSecPerKm = split.paceSecPerKm,
                        elevationGainM = split.elevationGainM, avgCadence = split.avgCadence,
                        avgHeartRate = split.avgHeartRate, endedAt = split.endedAtMs,
                    )
                )
            }
        }
        // Location updates keep running until onDestroy removes the callback.
        engine?.stop()
        condition.stop()
        // 최종(정지) 상태를 broadcast 와 폰 전송으로 알린다.
        broadcastState(finishedOverride = true)
        sendMetricsToPhone(finished = true)
        finishAndUpload(lastSplit)
    }

    // ── 업로드 ────────────────────────────────────────────────

    /**
     * 러닝 정지 후 호출된다. 구간은 항상 웨어가 직접 올리고,
     * 좌표는 standalone 일 때만 직접 올린다(아니면 폰이 담당).
     * 끝나면(실패해도) 포그라운드를 내리고 서비스를 종료한다.
     */
    private fun finishAndUpload(lastSplit: Job? = null) {
        // The match id and context are copied before launching, so the coroutine does not read
        // service fields after the service is destroyed.
        val mid = matchId
        val ctx = applicationContext
        if (mid.isEmpty()) { stopForegroundCompat(); stopSelf(); return }
        // The finally block always runs, whether the upload succeeds or throws. It leaves the
        // foreground and stops the service on the main thread.
        uploadScope.launch {
            try {
                // The last split is stored on scope; the upload waits for it so that it is sent too.
                lastSplit?.join()
                uploadSplits(ctx, mid) // 구간은 항상 웨어가 직접
                if (standalone) {
                    uploadTrack(ctx, mid) // 좌표는 웨어 단독 기록일 때만 웨어가 직접
                } else {
                    Log.i(TAG, "폰이 시작한 러닝 → 좌표 업로드는 폰이 담당합니다.")
                }
            } catch (e: Exception) {
                Log.w(TAG, "러닝 저장 실패(로컬 보관됨): ${e.message}")
            } finally {
                withContext(Dispatchers.Main) {
                    stopForegroundCompat()
                    stopSelf()
                }
            }
        }
    }

    /**
     * This reads every stored split for the match, both those written by the location callback and
     * the final one, and maps them one to one. An empty list sends nothing. A network failure is
     * logged and swallowed, and the rows stay in the database, so only database errors reach
     * finishAndUpload's catch.
     */
    private suspend fun uploadSplits(ctx: Context, mid: String) {
        val rows = TrackDatabase.get(ctx).runSplitDao().splitsFor(mid)
        if (rows.isEmpty()) return
        val uploads = rows.map {
            SplitUpload(
                splitNo = it.splitNo, distanceM = it.distanceM, durationSec = it.durationSec,
                paceSecPerKm = it.paceSecPerKm, elevationGainM = it.elevationGainM,
                avgCadence = it.avgCadence, avgHeartRate = it.avgHeartRate,
                endedAtMs = it.endedAt,
            )
        }
        try {
            ApiClient.get(ctx).uploadSplits(mid, UploadSplitsRequest(uploads))
            Log.i(TAG, "구간 ${uploads.size}개를 서버에 업로드했습니다.")
        } catch (e: Exception) {
            Log.w(TAG, "구간 업로드 실패(로컬 보관됨): ${e.message}")
        }
    }

    /**
     * The track tries the phone first, then the server directly, then the retransmit queue. Local
     * points and condition rows are cleared after whichever path completes. The phone path sends
     * no condition metrics.
     */
    private suspend fun uploadTrack(ctx: Context, mid: String) {
        val points = TrackDatabase.get(ctx).trackDao().pointsFor(mid)
        if (points.isEmpty()) {
            Log.w(TAG, "수집된 좌표가 없어 트랙 업로드를 건너뜁니다.")
            return
        }
        val trackPoints = points.map { TrackPoint(it.lat, it.lng, it.t, it.acc, TrackPoint.SRC_WEAR) }
        // 컨디션 기록: 비어 있으면 싣지 않는다.
        val conditionMetrics = TrackDatabase.get(ctx).conditionDao().metricsFor(mid)
            .map { ConditionMetric(it.t, it.heartRate, it.hrv, it.skinTemp, it.cadence, it.steps, it.spo2, it.speedKmh, it.distanceM, it.altitudeM, it.caloriesKcal) }
            .takeIf { it.isNotEmpty() }
        // 1) 폰 전송 먼저 — 성공하면 서버 업로드는 폰이 담당한다.
        if (PhoneTrackSender.send(ctx, mid, trackPoints, 70)) {
            clearLocal(ctx, mid)
            Log.i(TAG, "좌표 ${trackPoints.size}개를 폰으로 보냈습니다(폰이 서버에 저장).")
            return
        }
        // 2) 폰 전송 실패 → 워치가 직접 서버에 업로드한다.
        try {
            ApiClient.get(ctx).uploadTrack(mid, UploadTrackRequest(trackPoints, 70, null, conditionMetrics))
            clearLocal(ctx, mid)
            Log.i(TAG, "폰 미연결 → 워치에서 좌표 ${trackPoints.size}개를 직접 업로드했습니다.")
            return
        } catch (e: Exception) {
            Log.w(TAG, "직접 업로드 실패: ${e.message}")
            // 재전송 큐에 넣는다.
            RetransmitQueue.enqueue(ctx, mid, null, trackPoints, 70, conditionMetrics)
        }
        // 양쪽 다 실패 → 재전송 큐에 넣었으므로 로컬 좌표·컨디션은 비운다.
        clearLocal(ctx, mid)
        Log.i(TAG, "오프라인 저장 — 폰 근처로 가면 자동 전송됩니다.")
    }

    /** 해당 matchId 의 로컬 좌표·컨디션 기록을 지운다. */
    private suspend fun clearLocal(ctx: Context, mid: String) {
        TrackDatabase.get(ctx).trackDao().clear(mid)
        TrackDatabase.get(ctx).conditionDao().clear(mid)
    }

    /**
     * 실시간 러닝 상태(거리/페이스/심박/페이즈)를 RunPhoneBridge 로 폰에 전달한다.
     * 틱 루프에서는 [SYNC_INTERVAL_MS] 마다 한 번만 보낸다.
     * best-effort — 폰이 없거나 못 받아도 러닝은 계속.
     */
    private fun sendMetricsToPhone(finished: Boolean = false) {
        // The current pace comes from the last completed split and is 0 before the first
        // kilometre. A missing remaining time is sent as -1, and phaseNo is one-based.
        val eng = engine ?: return
        val st = eng.state
        val metrics = RunLiveMetrics(
            matchId = matchId,
            distanceM = recorder.totalDistanceM,
            elapsedSec = st.totalElapsedSec,
            avgPaceSecPerKm = st.avgPaceSecPerKm,
            currentPaceSecPerKm = recorder.splits().lastOrNull()?.paceSecPerKm ?: 0,
            heartRate = latestHeartRate,
            cadence = latestCadence,
            phaseLabel = st.currentPhase?.label,
            phaseRemainSec = st.phaseRemainSec ?: -1,
            phaseNo = st.phaseIndex + 1,
            phaseTotal = st.phaseTotal,
            paused = paused,
            finished = finished || st.finished,
            splitCount = recorder.splits().size,
        )
        // The send runs on scope and its errors are discarded, so a missing phone never affects
        // the run.
        scope.launch { try { RunPhoneBridge.sendMetrics(applicationContext, metrics) } catch (_: Exception) {} }
    }

    /** UI 가 갱신할 수 있도록 현재 상태를 JSON 으로 앱 내부에 broadcast. */
    private fun broadcastState(finishedOverride: Boolean = false) {
        val eng = engine ?: return
        val st = eng.state
        val payload = RunLiveMetrics(
            matchId = matchId,
            distanceM = recorder.totalDistanceM,
            elapsedSec = st.totalElapsedSec,
            avgPaceSecPerKm = st.avgPaceSecPerKm,
            heartRate = latestHeartRate,
            cadence = latestCadence,
            phaseLabel = st.currentPhase?.label,
            phaseRemainSec = st.phaseRemainSec ?: -1,
            phaseNo = st.phaseIndex + 1,
            phaseTotal = st.phaseTotal,
            paused = paused,
            finished = finishedOverride || st.finished,
            splitCount = recorder.splits().size,
        )
        val intent = Intent(ACTION_STATE).apply {
            setPackage(packageName)
            putExtra(EXTRA_STATE_JSON, gson.toJson(payload))
        }
        sendBroadcast(intent)
    }

    // --- 포그라운드 알림 ---
    private fun startForegroundSafely(session: RunSession): Boolean {
        val notif = buildNotification(session.title, "러닝을 준비하고 있습니다…")
        val bodySensorsGranted = hasBodySensorsPermission()
        return try {
            var types = ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && bodySensorsGranted) {
                types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH
            }
            startForeground(NOTIF_ID, notif, types)
            true
        } catch (e: Exception) {
            try {
                startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
                true
            } catch (e2: Exception) {
                Log.w(TAG, "포그라운드 승격 실패: ${e2.message}")
                false
            }
        }
    }

    /**
     * Either fine or coarse location permission satisfies this check.
     */
    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    private fun hasBodySensorsPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.BODY_SENSORS) ==
            PackageManager.PERMISSION_GRANTED

    // --- 위치 업데이트 ---
    private fun startLocationUpdates() {
        // The configured GPS interval is capped at 2000 ms. For example, 5000 becomes 2000 and
        // 1000 stays 1000, and the minimum update interval is set to the same value.
        val intervalMs = AppSettings(applicationContext).gpsIntervalMs().coerceAtMost(2_000L)
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, intervalMs)
            .setMinUpdateIntervalMillis(intervalMs)
            .build()
        // Callbacks arrive on the main looper, so the callback's recorder and condition calls run
        // on the main thread.
        fused.requestLocationUpdates(request, callback, mainLooper)
    }

    /** LocationCallback 을 통해 좌표를 받는다 — SplitRecorder 가 구간을 자동 기록한다. */
    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // Only the newest fix in a batch is used. Its time is the wall clock at receipt, not
            // the fix's own timestamp.
            val loc = result.lastLocation ?: return
            if (paused) return
            val t = System.currentTimeMillis()

            // 좌표를 로컬 DB 에 저장
            scope.launch {
                TrackDatabase.get(applicationContext).trackDao().insert(
                    TrackPointEntity(
                        matchId = matchId, lat = loc.latitude, lng = loc.longitude,
                        t = t, acc = loc.accuracy,
                    )
                )
            }
            // 컨디션 수집기에 속도·거리·GPS 고도(있을 때) 샘플을 넘긴다.
            condition.onLocationSample(
                speedKmh = if (loc.hasSpeed()) loc.speed * 3.6 else null,
                distanceM = recorder.totalDistanceM,
                altitudeM = if (loc.hasAltitude()) loc.altitude else null,
            )

            // km 구간 기록 — 구간이 끝나면 저장한다.
            recorder.onLocation(
                lat = loc.latitude, lng = loc.longitude, timeMs = t, accuracyM = loc.accuracy,
                altitudeM = if (loc.hasAltitude()) loc.altitude else null,
            )?.let { split ->
                scope.launch {
                    TrackDatabase.get(applicationContext).runSplitDao().insert(
                        RunSplitEntity(
                            matchId = matchId, splitNo = split.splitNo,
                            distanceM = split.distanceM, durationSec = split.durationSec,
                            paceSecPerKm = split.paceSecPerKm,
                            elevationGainM = split.elevationGainM, avgCadence = split.avgCadence,
                            avgHeartRate = split.avgHeartRate, endedAt = split.endedAtMs,
                        )
                    )
                }
                Log.i(TAG, "구간 ${split.splitNo}: ${split.distanceM}m, 페이스 ${split.paceSecPerKm}초/km")
            }
        }
    }

    /**
     * API 33 and later use STOP_FOREGROUND_REMOVE, and older versions use the boolean form. Both
     * remove the notification, and any exception is ignored.
     */
    internal fun stopForegroundCompat() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                stopForeground(STOP_FOREGROUND_REMOVE)
            } else {
                @Suppress("DEPRECATION") stopForeground(true)
            }
        } catch (_: Exception) {}
    }

    /**
     * uploadScope is not cancelled here, so an upload already in progress keeps running after
     * scope is cancelled.
     */
    override fun onDestroy() {
        tickerJob?.cancel()
        try { fused.removeLocationUpdates(callback) } catch (_: Exception) {}
        condition.stop()
        scope.cancel()
        super.onDestroy()
    }

    // --- 알림 갱신 ---
    private fun updateNotification() {
        val eng = engine ?: return
        val st = eng.state
        val km = recorder.totalDistanceM / 1000.0
        val title = buildString {
            append(st.currentPhase?.label ?: "러닝")
            st.phaseRemainSec?.let { r ->
                if (r > 0) append(" ${r / 60}:${"%02d".format(r % 60)}")
            }
        }
        val body = "%.2fkm · %s%s".format(
            km, IntervalEngine.formatPace(st.avgPaceSecPerKm),
            if (paused) " · 일시정지" else ""
        )
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIF_ID, buildNotification(title, body))
    }

    /**
     * The notification is ongoing and alerts only once, so the per-second updates refresh it
     * without alerting each time.
     */
    private fun buildNotification(title: String, text: String) =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()

    /**
     * Low importance keeps the run notification quiet. onCreate calls this before any
     * startForeground.
     */
    private fun createChannel() {
        val ch = NotificationChannel(
            CHANNEL_ID, "러닝 기록", NotificationManager.IMPORTANCE_LOW
        ).apply { description = "러닝 중 거리·페이스·구간을 표시합니다." }
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(ch)
    }
}
