/*
 * Drives one match recording on the watch and publishes its progress as a single UiState flow for
 * the UI. A quarter poller feeds coach commands into the state, startMatch picks a match id and
 * starts WearLocationService, and broadcast receivers turn each location fix into live metrics.
 * stopMatch then hands the stored points to the phone, falls back to a direct upload, and
 * otherwise keeps them offline. The matchId and quarterId fields carry the chosen target from
 * startMatch to stopMatch and DONE handling. registerReceiver must run before recording, or
 * location fixes and service errors never reach the state.
 */
package me.minebex.wear.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.minebex.shared.data.AppSettings
import me.minebex.shared.data.TokenStore
import me.minebex.shared.location.LiveMetrics
import me.minebex.shared.network.ActiveQuarterResponse
import me.minebex.shared.network.TrackPoint
import me.minebex.wear.location.WearLocationService
import me.minebex.wear.sync.PhoneMatchState
import me.minebex.wear.sync.QuarterCommandPoller

/**
 * 경기 기록 상태와 위치 업데이트를 담당하는 컨트롤러.
 *
 * 기록 대상 경기 결정:
 *  1) 감독이 할당한 쿼터가 있으면 그 쿼터의 경기로 기록.
 *  2) 폰에 진행 중인 경기 id가 있으면 그 id로 기록 (신규 경기 만들지 않음).
 *  3) 둘 다 없으면 워치에서 새 경기를 생성 (단독 모드).
 */
class MatchController(
    internal val appContext: Context,
    private val scope: CoroutineScope
) {
    /**
     * @param metricSampleMode Settings에서 변경 가능한 모드. recording 시작 전에만 바뀜.
     */
    data class UiState(
        val recording: Boolean = false,
        val distanceKm: Double = 0.0,
        val maxSpeedKmh: Double = 0.0,
        val currentKmh: Double = 0.0,
        val sprintCount: Int = 0,
        val hsrCount: Int = 0,
        val personalSprintCount: Int = 0,
        val durationSec: Long = 0L,
        val movement: String = "정지",
        val message: String? = null,
        val busy: Boolean = false,
        val loggedIn: Boolean = false,
        val assignedQuarter: AssignedQuarter? = null,
        val analysisSummary: String? = null,
        val metricSampleMode: String = "S5"
    )

    data class AssignedQuarter(
        val quarterId: String,
        val matchId: String,
        val label: String?,
        val durationMin: Int?,
        val matchTitle: String?,
        val venueName: String?
    ) {
        /**
         * Joins the known parts with " · " and falls back to "쿼터" for a missing label; e.g. label
         * null, durationMin 10, venueName null gives "쿼터 · 10분".
         */
        fun summary(): String {
            val parts = mutableListOf<String>()
            parts.add(label ?: "쿼터")
            durationMin?.let { parts.add("${it}분") }
            venueName?.let { parts.add(it) }
            return parts.joinToString(" · ")
        }
    }

    /**
     * The target of the current or most recent recording: startMatch sets it, stopMatch reads it
     * to find the points to send, and it is not cleared on stop.
     */
    private var matchId: String? = null
    /**
     * Null when recording follows a phone match or a standalone match; a DONE command only
     * auto-stops when this equals the command's quarter id.
     */
    private var quarterId: String? = null
    /**
     * The initial login flag and sample mode are read from storage once at construction; later
     * changes arrive through authReceiver, registerReceiver and cycleMetricSampleMode.
     */
    internal val _state = MutableStateFlow(
        UiState(
            loggedIn = TokenStore(appContext).isLoggedIn,
            metricSampleMode = AppSettings(appContext).metricSampleMode
        )
    )
    val state: StateFlow<UiState> = _state

    /**
     * Every fix received since the last startMatch, in arrival order; LiveMetrics.compute re-reads
     * the whole list on each fix, and the last entry is the baseline for the instantaneous speed.
     */
    private val livePoints = mutableListOf<LiveMetrics.Point>()

    /** 쿼터 명령을 폴링하는 폴러. */
    private val poller = QuarterCommandPoller(appContext, scope).apply {
        // Evaluated on each call, so the poller always sees the live recording flag rather than
        // the value at construction.
        isRecording = { _state.value.recording }
        onCommand = { cmd -> handleQuarterCommand(cmd) }
    }

    /** 폴러가 받은 RECORDING/DONE 명령을 _state 에 반영. */
    private fun handleQuarterCommand(cmd: ActiveQuarterResponse) {
        // A command missing either id is dropped entirely, and statuses other than RECORDING and
        // DONE fall through the when without effect.
        val qid = cmd.quarterId ?: return
        val mid = cmd.matchId ?: return
        when (cmd.status) {
            "RECORDING" -> {
                // Returning here keeps the quarter being recorded from being replaced by a new
                // assignment mid-recording.
                if (_state.value.recording) return  // 이미 녹화 중
                _state.value = _state.value.copy(
                    assignedQuarter = AssignedQuarter(
                        quarterId = qid, matchId = mid,
                        label = cmd.label, durationMin = cmd.durationMin,
                        matchTitle = cmd.matchTitle, venueName = cmd.venueName
                    ),
                    message = "감독이 ${cmd.label ?: "쿼터"}를 시작했습니다 — 시작 버튼을 누르세요.",
                    analysisSummary = null
                )
            }
            "DONE" -> {
                // 같은 쿼터를 녹화 중이면 자동 종료
                if (_state.value.recording && quarterId == qid) {
                    _state.value = _state.value.copy(message = "감독이 쿼터를 종료했습니다 — 기록을 마무리합니다.")
                    stopMatch(true)
                } else {
                    // DONE for another quarter, or while idle, only withdraws the pending
                    // assignment so the next start does not record into a closed quarter.
                    _state.value = _state.value.copy(assignedQuarter = null)
                }
            }
        }
    }

    /**
     * pollNow is requested right after start so a pending command is checked immediately.
     */
    fun startQuarterPolling() { poller.start(); poller.pollNow() }
    fun stopQuarterPolling() { poller.stop() }

    /** ACCESS_FINE 또는 ACCESS_COARSE 권한 보유 여부. */
    private fun hasLocationPermission(): Boolean {
        val fine = ContextCompat.checkSelfPermission(
            appContext, android.Manifest.permission.ACCESS_FINE_LOCATION
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(
            appContext, android.Manifest.permission.ACCESS_COARSE_LOCATION
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        // Either grant is enough to start; the service gets no hint about which precision was
        // granted.
        return fine || coarse
    }

    private fun classifyMovement(kmh: Double): String = LiveMetrics.classifyMovement(kmh)

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent ?: return
            val lat = intent.getDoubleExtra("lat", 0.0)
            val lng = intent.getDoubleExtra("lng", 0.0)
            val t = intent.getLongExtra("t", 0)
            // Defaults apply when an extra is missing: position 0.0/0.0, time 0 and accuracy 999f.
            val acc = intent.getFloatExtra("acc", 999f)
            val prev = livePoints.lastOrNull()
            var currentKmh = 0.0
            if (prev != null) {
                // Fixes are in milliseconds; a non-positive gap (duplicate or out-of-order time)
                // leaves the speed at 0 but the point is still recorded.
                val dtSec = (t - prev.t).toDouble() / 1000.0
                if (dtSec > 0) {
                    val d = LiveMetrics.haversine(prev.lat, prev.lng, lat, lng)
                    val ms = d / dtSec
                    // The ratio is capped at 12.0 before conversion to km/h; e.g. d 20 over dtSec
                    // 2.0 gives 10.0, which becomes 36.0, while a ratio above 12.0 reports 0
                    // instead of a spike.
                    currentKmh = if (ms <= 12.0) ms * 3.6 else 0.0
                }
            }
            livePoints.add(LiveMetrics.Point(lat, lng, t, acc))
            updateMetrics(currentKmh)
        }
    }

    private val authReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Re-reads TokenStore instead of trusting the intent, so any AUTH_CHANGED broadcast
            // simply resyncs the flag.
            val loggedIn = TokenStore(appContext).isLoggedIn
            _state.value = _state.value.copy(loggedIn = loggedIn)
        }
    }

    /** 현재 샘플링 모드를 다음 값으로 갱신 (기록 중이 아닐 때만). */
    fun cycleMetricSampleMode() {
        // The mode can only change between recordings, matching the rule on
        // UiState.metricSampleMode.
        if (_state.value.recording) {
            _state.value = _state.value.copy(
                message = "기록 중에는 샘플링 주기를 바꿀 수 없습니다. 종료 후 변경해 주세요."
            )
            return
        }
        val settings = AppSettings(appContext)
        val current = settings.metricSampleMode
        val modes = AppSettings.METRIC_MODES
        // An unknown stored mode (indexOf -1) is coerced to 0 and so advances to the second entry;
        // with three modes, index 2 wraps to (2 + 1) % 3 = 0.
        val nextIdx = (modes.indexOf(current).coerceAtLeast(0) + 1) % modes.size
        val next = modes[nextIdx]
        settings.metricSampleMode = next
        _state.value = _state.value.copy(
            metricSampleMode = next,
            message = AppSettings.metricModeHint(next)
        )
    }

    /** BroadcastReceiver를 등록. */
    fun registerReceiver() {
        val locFilter = IntentFilter("me.minebex.wear.LOCATION")
        val errFilter = IntentFilter("me.minebex.wear.TRACK_ERROR")
        // From Android 13 the flagged overload is used; RECEIVER_NOT_EXPORTED keeps other apps
        // from delivering these two actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(receiver, locFilter, Context.RECEIVER_NOT_EXPORTED)
            appContext.registerReceiver(errorReceiver, errFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            appContext.registerReceiver(receiver, locFilter)
            @Suppress("DEPRECATION")
            appContext.registerReceiver(errorReceiver, errFilter)
        }
        // The auth change uses the in-process LocalBroadcastManager, so it needs no export flag
        // and is unregistered separately.
        LocalBroadcastManager.getInstance(appContext)
            .registerReceiver(authReceiver, IntentFilter("me.minebex.wear.AUTH_CHANGED"))
        // Login may have changed while the receivers were unregistered, so the flag is refreshed
        // on every registration.
        val loggedIn = TokenStore(appContext).isLoggedIn
        _state.value = _state.value.copy(loggedIn = loggedIn)

        // 등록 시 미전송 경기 전송 시도
        scope.launch {
            try {
                // Any failure while flushing is swallowed; a message appears only when at least
                // one queued match was sent.
                val sent = withContext(Dispatchers.IO) { flushSentQueue() }
                if (sent > 0) {
                    _state.value = _state.value.copy(message = "미전송 경기 ${sent}건을 전송했습니다.")
                }
            } catch (_: Exception) {}
        }
    }

    /** receiver 해제. */
    fun unregisterReceiver() {
        // Each receiver is released in its own try so that one not registered, which throws, does
        // not prevent releasing the others.
        try { appContext.unregisterReceiver(receiver) } catch (_: Exception) {}
        try { appContext.unregisterReceiver(errorReceiver) } catch (_: Exception) {}
        try {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(authReceiver)
        } catch (_: Exception) {}
    }

    /** 위치 서비스 오류를 받아 사용자에게 알림. */
    private val errorReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Any error from the service ends both busy and recording, so the UI leaves the
            // recording screen even if startMatch had already set it.
            val msg = intent?.getStringExtra("error") ?: "기록을 시작할 수 없습니다."
            _state.value = _state.value.copy(
                busy = false, recording = false, message = msg
            )
        }
    }

    /** 경기/쿼터 기록 시작 (단독 모드 또는 폰 연동 모드 자동 감지). */
    fun startMatch() {
        // Both guards run synchronously before any coroutine, so a refused start never shows busy.
        if (!TokenStore(appContext).isLoggedIn) {
            _state.value = _state.value.copy(message = "폰 앱에서 먼저 로그인하면 워치로 동기화됩니다.")
            return
        }
        // 위치 권한 사전 검사 — 거부 상태면 사용자 안내 후 중단
        if (!hasLocationPermission()) {
            _state.value = _state.value.copy(
                busy = false,
                message = "위치 권한이 필요합니다. 워치 설정 > 앱 > FootAIRun > 권한에서 위치를 허용해 주세요."
            )
            return
        }
        scope.launch {
            _state.value = _state.value.copy(busy = true, message = null, analysisSummary = null)
            try {
                val assigned = _state.value.assignedQuarter
                // 1) 쿼터 할당: 그 쿼터로 기록 (qid 명시)
                // 2) 폰 경기 연동: 폰이 시작한 match_id 재사용 (qid=null)
                // 3) 단독: 워치가 자체 match 새로 생성
                val phoneMatch = PhoneMatchState.activeMatchId()
                // Priority follows the class comment; only the standalone branch creates a match
                // remotely, and its failure lands in the catch below.
                val mid = when {
                    assigned != null -> assigned.matchId
                    phoneMatch != null -> phoneMatch
                    else -> withContext(Dispatchers.IO) { createRemoteMatch() }.matchId
                }
                matchId = mid
                // Taken from the assignment read at launch, so a command arriving during this
                // coroutine does not change the quarter being recorded.
                quarterId = assigned?.quarterId
                // Clears the previous run's fixes so distance and speed start from zero.
                livePoints.clear()

                val intent = Intent(appContext, WearLocationService::class.java).apply {
                    putExtra("match_id", mid)
                    putExtra("quarter_id", quarterId)
                }
                // The service is started before sendStartSignal, so if the signal throws, the
                // catch has to stop the service again.
                ContextCompat.startForegroundService(appContext, intent)

                withContext(Dispatchers.IO) {
                    sendStartSignal(mid)
                }

                val statusMsg = when {
                    assigned != null -> "${assigned.label ?: "쿼터"} 기록 중 — 감독이 종료하면 자동 마감됩니다."
                    phoneMatch != null -> "폰 경기에 연동됨 — 워치 좌표 우선"
                    else -> null
                }
                // recording becomes true only after every step succeeded; until then busy stays
                // true and the receivers already accept fixes.
                _state.value = _state.value.copy(busy = false, recording = true, message = statusMsg)
            } catch (e: Exception) {
                // The location service may already run; it stops with the failed start.
                appContext.stopService(Intent(appContext, WearLocationService::class.java))
                _state.value = _state.value.copy(busy = false, message = "경기 시작 실패: ${e.message}")
            }
        }
    }

    /**
     * @param fetchAnalysis true이면 종료 후 분석 요약을 불러옵니다.
     *   감독 명령(쿼터 DONE)으로 종료된 경우 true로 호출됩니다.
     */
    fun stopMatch(fetchAnalysis: Boolean = false) {
        // Location updates stop first, and the state is reset synchronously so the UI leaves
        // recording even when no match id exists.
        appContext.stopService(Intent(appContext, WearLocationService::class.java))

        val id = matchId
        val qid = quarterId
        // 쿼터 ID가 있으면 항상 분석 요약 조회
        val fetchForQuarter = fetchAnalysis || qid != null
        _state.value = _state.value.copy(recording = false, assignedQuarter = null)
        if (id == null) return

        scope.launch {
            _state.value = _state.value.copy(busy = true)
            try {
                withContext(Dispatchers.IO) { sendStopSignal(id) }
                // The upload uses the points persisted for this match id, not livePoints, and each
                // is tagged with the "wear" source.
                val stored = withContext(Dispatchers.IO) { loadStoredPoints(this@MatchController, id) }
                val points = stored.map { p ->
                    TrackPoint(p.lat, p.lng, p.t, p.acc, "wear")
                }
                if (points.isEmpty()) {
                    _state.value = _state.value.copy(busy = false, message = "수집된 위치가 없습니다.")
                    return@launch
                }

                val storedMetrics = withContext(Dispatchers.IO) {
                    loadConditionMetrics(this@MatchController, id)
                }

                // Three outcomes are tried in order: hand off to the phone, upload directly from
                // the watch, and otherwise persist for later sending by flushSentQueue.
                val sentToPhone = withContext(Dispatchers.IO) {
                    sendToPhone(this@MatchController, id, points)
                }
                if (sentToPhone) {
                    withContext(Dispatchers.IO) { clearMatchRecords(id) }
                    _state.value = _state.value.copy(
                        busy = false,
                        message = "폰으로 전송 완료! 폰이 서버에 저장합니다."
                    )
                    // The summary request waits 4 seconds here, while the direct-upload path asks
                    // immediately.
                    if (fetchForQuarter) loadAnalysisSummary(id, qid, delayMs = 4_000L)
                    return@launch
                }

                val directUploaded = withContext(Dispatchers.IO) {
                    tryUploadTrack(this@MatchController, id, points, qid, storedMetrics)
                }
                if (directUploaded) {
                    withContext(Dispatchers.IO) { clearMatchRecordsAgain(id) }
                    _state.value = _state.value.copy(
                        busy = false,
                        message = "폰 미연결 → 워치에서 직접 업로드 완료!"
                    )
                    if (fetchForQuarter) loadAnalysisSummary(id, qid)
                    return@launch
                }

                withContext(Dispatchers.IO) {
                    persistAndClearMatch(this@MatchController, id, qid, points, storedMetrics)
                }
                _state.value = _state.value.copy(
                    busy = false,
                    message = "오프라인 저장됨 — 폰 근처로 가면 자동 전송됩니다."
                )
            } catch (e: Exception) {
                // Any exception in the chain, including one from the offline fallback, ends busy
                // and shows the error.
                _state.value = _state.value.copy(busy = false, message = "업로드 실패(로컬 보관됨): ${e.message}")
            }
        }
    }

    private fun loadAnalysisSummary(matchId: String, quarterId: String?, delayMs: Long = 0) {
        // Runs in its own coroutine so the stop flow finishes without waiting for the delay or the
        // fetch.
        scope.launch { applyAnalysisSummary(delayMs, matchId, quarterId) }
    }

    private fun updateMetrics(currentKmh: Double = 0.0) {
        val r = LiveMetrics.compute(livePoints)
        _state.value = _state.value.copy(
            distanceKm = r.distanceKm,
            maxSpeedKmh = r.maxSpeedKmh,
            currentKmh = Math.round(currentKmh * 10) / 10.0,
            sprintCount = r.sprintCount,
            hsrCount = r.hsrCount,
            personalSprintCount = r.personalSprintCount,
            durationSec = r.durationSec,
            movement = classifyMovement(currentKmh)
        )
    }

    fun clearMessage() { _state.value = _state.value.copy(message = null) }

    /** 사용자가 위치 권한을 거부한 경우 호출 — 안내 메시지 표시. */
    fun reportPermissionDenied(canAskAgain: Boolean) {
        val msg = if (canAskAgain) {
            "위치 권한을 허용해야 경기를 기록할 수 있습니다. 다시 시작을 눌러 주세요."
        } else {
            "위치 권한이 차단되어 있습니다. 워치 설정 > 앱 > FootAIRun > 권한에서 위치를 허용해 주세요."
        }
        // Also clears busy so a start attempt interrupted by the permission prompt does not leave
        // the UI blocked.
        _state.value = _state.value.copy(busy = false, message = msg)
    }
}
