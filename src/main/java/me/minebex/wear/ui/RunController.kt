/*
 * Runs a foreground run service from the watch and shows its live state to the UI as a StateFlow.
 * startRun creates a match through the API off the main thread, then starts the service with that
 * match id. The service reports back through a state broadcast whose JSON is parsed and merged
 * into the State, so registerReceiver must be called before updates appear. The stored match id is
 * shared between starting and sending commands: while it is null, each command sent is also passed
 * to the phone.
 */
package me.minebex.wear.ui

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import androidx.core.content.ContextCompat

import com.google.gson.Gson

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import me.minebex.shared.data.TokenStore
import me.minebex.shared.network.ApiClient
import me.minebex.shared.network.CreateMatchRequest
import me.minebex.shared.running.BuiltInPlans
import me.minebex.shared.running.IntervalEngine
import me.minebex.shared.sync.RunCommand
import me.minebex.shared.sync.RunLiveMetrics
import me.minebex.wear.running.RunPhoneBridge
import me.minebex.wear.running.WearRunService

/**
 * 워치(Wear OS)의 러닝 제어기.
 * - 포그라운드 서비스(WearRunService)를 start/stop/pause/resume 으로 조종
 * - 서비스의 상태 브로드캐스트를 받아 UI(State)로 노출
 */
class RunController(private val appContext: Context, private val scope: CoroutineScope) {

    /**
     * busy is true while a start or stop is still pending, and phaseRemainSec is -1 when no phase
     * is active.
     */
    data class State(
        val running: Boolean = false,
        val paused: Boolean = false,
        val busy: Boolean = false,
        val distanceKm: Double = 0.0,
        val elapsedSec: Int = 0,
        val paceText: String = "--'--\"",
        val phaseLabel: String = "",
        val phaseRemainSec: Int = -1,
        val phaseNo: Int = 0,
        val phaseTotal: Int = 0,
        val splitCount: Int = 0,
        val heartRate: Int? = null,
        val planName: String = BuiltInPlans.freeRun().name,
        val message: String? = null
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    private val gson = Gson()
    /**
     * Set only after the match is created and cleared when a finished report arrives.
     */
    private var matchId: String? = null

    fun registerReceiver() {
        val f = IntentFilter("me.minebex.wear.run.STATE")
        // Any failure during registration is swallowed, so updates simply never arrive in that
        // case.
        runCatching {
            // The flag overload exists from API 33. RECEIVER_NOT_EXPORTED stops other apps from
            // sending to this receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(receiver, f, Context.RECEIVER_NOT_EXPORTED)
            } else {
                appContext.registerReceiver(receiver, f)
            }
        }
    }

    fun unregisterReceiver() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException.
        // Catching it means a repeated or early call does nothing.
        runCatching { appContext.unregisterReceiver(receiver) }
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A missing extra or JSON that fails to parse is dropped, leaving the state unchanged.
            val json = intent?.getStringExtra("state_json") ?: return
            val m = runCatching { gson.fromJson(json, RunLiveMetrics::class.java) }.getOrNull() ?: return
            applyMetrics(m)
        }
    }

    private fun applyMetrics(m: RunLiveMetrics) {
        val s = _state.value
        // A finished report ends the stop wait by clearing busy. It also clears the phase fields
        // and keeps heartRate and planName from the previous state.
        if (m.finished) {
            matchId = null
            _state.value = s.copy(
                running = false, paused = false, busy = false,
                distanceKm = round2(m.distanceM / 1000.0),
                elapsedSec = m.elapsedSec,
                paceText = IntervalEngine.formatPace(m.avgPaceSecPerKm),
                splitCount = m.splitCount,
                phaseLabel = "", phaseRemainSec = -1, phaseNo = 0, phaseTotal = 0,
                message = "러닝을 저장했습니다."
            )
            return
        }
        // Every report that is not finished sets running to true, so a run this controller did not
        // start still appears. Distance is converted from metres, so 5234 m becomes 5.23 km.
        _state.value = s.copy(
            running = true, paused = m.paused, busy = false,
            distanceKm = round2(m.distanceM / 1000.0),
            elapsedSec = m.elapsedSec,
            paceText = IntervalEngine.formatPace(m.avgPaceSecPerKm),
            phaseLabel = m.phaseLabel.orEmpty(),
            phaseRemainSec = m.phaseRemainSec, phaseNo = m.phaseNo, phaseTotal = m.phaseTotal,
            splitCount = m.splitCount,
            heartRate = m.heartRate,
            message = null
        )
    }

    /** 자유 러닝 시작: 계정에 매치를 만든 뒤 포그라운드 서비스를 시작. */
    fun startRun() {
        // Rejects a second start while one is running or while match creation is still in flight.
        if (_state.value.running || _state.value.busy) return
        if (!TokenStore(appContext).isLoggedIn) {
            _state.value = _state.value.copy(message = "폰 앱에서 먼저 로그인하면 워치로 동기화됩니다.")
            return
        }
        if (!hasLocationPermission()) {
            _state.value = _state.value.copy(message = "위치 권한이 필요합니다. 워치 설정 > 앱 > FootAIRun > 권한에서 위치를 허용해 주세요.")
            return
        }

        // busy is set before the coroutine is launched, so the guard above holds during the
        // network call.
        _state.value = _state.value.copy(busy = true, message = null)
        scope.launch {
            try {
                val plan = BuiltInPlans.freeRun()
                // 계정에 러닝 매치 생성
                val match = withContext(Dispatchers.IO) {
                    val api = ApiClient.get(appContext)
                    api.createMatch(CreateMatchRequest(plan.name + "(워치)", null, SPORT_RUNNING))
                }
                // The match id is kept before the service starts, which marks the run as this
                // controller's own for send.
                matchId = match.matchId

                val intent = Intent(appContext, WearRunService::class.java).apply {
                    action = "me.minebex.wear.run.START"
                    putExtra("match_id", match.matchId)
                    putExtra("plan_id", plan.id)
                    // A free run always uses week 1 and session 1.
                    putExtra("week", 1)
                    putExtra("session", 1)
                    putExtra("standalone", true)
                }
                ContextCompat.startForegroundService(appContext, intent)

                // Shown as running right away, before the service sends its first report.
                _state.value = _state.value.copy(
                    running = true, busy = false, paused = false,
                    distanceKm = 0.0, elapsedSec = 0, splitCount = 0,
                    planName = plan.name, message = null
                )
            } catch (e: Exception) {
                Log.w(TAG, "러닝 시작 실패: ${e.message}")
                // A failure while creating the match or starting the service clears busy so the
                // user can try again.
                _state.value = _state.value.copy(
                    busy = false, running = false,
                    message = "러닝 시작 실패: ${e.message ?: "네트워크 오류"}"
                )
            }
        }
    }

    fun stopRun() {
        if (!_state.value.running) return
        // busy stays true until a finished report arrives or the send fails.
        _state.value = _state.value.copy(busy = true)
        send("me.minebex.wear.run.STOP")
    }

    fun togglePause() {
        if (!_state.value.running) return
        // The local paused flag, which each report refreshes, decides between resume and pause.
        send(if (_state.value.paused) "me.minebex.wear.run.RESUME" else "me.minebex.wear.run.PAUSE")
    }

    private fun send(action: String) {
        runCatching {
            val i = Intent(appContext, WearRunService::class.java).setAction(action)
            ContextCompat.startForegroundService(appContext, i)
        }.onFailure {
            _state.value = _state.value.copy(busy = false, message = "제어 실패: ${it.message}")
        }
        // A run this controller did not start (it holds no match id) is the phone's: the phone
        // hears the same command ("me.minebex.wear.run.PAUSE" gives "PAUSE").
        if (matchId == null) {
            scope.launch { RunPhoneBridge.sendCommand(appContext, RunCommand(action.substringAfterLast('.'))) }
        }
    }

    fun clearMessage() { _state.value = _state.value.copy(message = null) }

    private fun hasLocationPermission(): Boolean {
        val fine = ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // Either fine or coarse location permission is enough to start.
        return fine || coarse
    }

    /**
     * Rounds to two decimals, for example 1.23456 becomes 123.456 after multiplying, rounds to
     * 123, and ends as 1.23.
     */
    private fun round2(v: Double): Double = Math.round(v * 100) / 100.0

    private companion object {
        const val TAG = "RunController"
        const val SPORT_RUNNING = "RUNNING"
    }
}
