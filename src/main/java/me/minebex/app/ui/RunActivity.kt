package me.minebex.app.ui

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.launch
import me.minebex.app.R
import me.minebex.app.databinding.ActivityRunBinding
import me.minebex.app.running.RunTrackingService
import me.minebex.app.running.RunWearBridge
import me.minebex.app.sync.WearTrackReceiverService
import me.minebex.shared.network.ApiClient
import me.minebex.shared.network.CreateMatchRequest
import me.minebex.shared.running.BuiltInPlans
import me.minebex.shared.running.IntervalEngine
import me.minebex.shared.running.RunPlan
import me.minebex.shared.running.RunSession
import me.minebex.shared.running.RunSplit
import me.minebex.shared.sync.RunLiveMetrics

/**
 * 가이드 러닝 화면.
 *  - 설정: 플랜(자유 러닝 / 30분 도전 / 10K)과 주차·회차를 고르고 세션 요약을 보여 준다.
 *  - 시작: RUNNING 매치를 만들고 RunTrackingService 를 시작한 뒤 워치에 알린다(RunWearBridge).
 *  - 진행: 서비스의 상태 브로드캐스트로 구간·거리·시간·페이스·스플릿을 표시하고,
 *    워치가 보내는 러닝 메트릭도 받아 보여 준다.
 */
class RunActivity : AppCompatActivity() {

    private lateinit var binding: ActivityRunBinding
    private val gson = Gson()

    private var plan: RunPlan = BuiltInPlans.freeRun()
    private var matchId: String? = null
    private var running = false
    private var paused = false
    private var busy = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            intent ?: return
            when (intent.action) {
                RunTrackingService.ACTION_STATE -> {
                    val json = intent.getStringExtra(RunTrackingService.EXTRA_STATE_JSON) ?: return
                    val m = runCatching { gson.fromJson(json, RunLiveMetrics::class.java) }.getOrNull() ?: return
                    val splits: List<RunSplit> = runCatching {
                        gson.fromJson<List<RunSplit>>(
                            intent.getStringExtra(RunTrackingService.EXTRA_SPLITS_JSON),
                            object : TypeToken<List<RunSplit>>() {}.type,
                        )
                    }.getOrNull().orEmpty()
                    applyState(m, splits)
                }
                WearTrackReceiverService.ACTION_WEAR_RUN_METRICS -> {
                    val json = intent.getStringExtra(WearTrackReceiverService.EXTRA_RUN_METRICS_JSON) ?: return
                    val m = runCatching { gson.fromJson(json, RunLiveMetrics::class.java) }.getOrNull() ?: return
                    showWearMetrics(m)
                }
            }
        }
    }

    private val permLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { res ->
        if (res[Manifest.permission.ACCESS_FINE_LOCATION] == true) startRun()
        else binding.tvMessage.text = "위치 권한이 필요합니다."
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRunBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.groupPlan.setOnCheckedChangeListener { _, checkedId ->
            selectPlan(
                when (checkedId) {
                    R.id.radioRun30 -> BuiltInPlans.run30Challenge()
                    R.id.radioTenK -> BuiltInPlans.tenK()
                    else -> BuiltInPlans.freeRun()
                }
            )
        }
        binding.spinnerWeek.onItemSelectedListener = onSelected { fillSessions() }
        binding.spinnerSession.onItemSelectedListener = onSelected { showSummary() }
        selectPlan(plan)

        binding.btnToggle.setOnClickListener { if (!running) requestAndStart() else stopRun() }
        binding.btnPause.setOnClickListener {
            if (paused) control(RunTrackingService.ACTION_RESUME) { RunWearBridge.resume(this, it) }
            else control(RunTrackingService.ACTION_PAUSE) { RunWearBridge.pause(this, it) }
        }
        binding.btnSkip.setOnClickListener {
            control(RunTrackingService.ACTION_SKIP) { RunWearBridge.skip(this, it) }
        }
        showRunning()
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter(RunTrackingService.ACTION_STATE).apply {
            addAction(WearTrackReceiverService.ACTION_WEAR_RUN_METRICS)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag") registerReceiver(receiver, filter)
        }
    }

    override fun onPause() {
        super.onPause()
        try { unregisterReceiver(receiver) } catch (_: Exception) {}
    }

    // --- 설정 ---
    private fun selectPlan(p: RunPlan) {
        plan = p
        // 플랜에 있는 주차만 고를 수 있다.
        val weeks = p.sessions.map { it.week }.distinct()
        binding.spinnerWeek.adapter = adapterOf(weeks.map { getString(R.string.run_week_item, it) })
        binding.spinnerWeek.tag = weeks
        fillSessions()
    }

    private fun fillSessions() {
        val week = selectedOf(binding.spinnerWeek) ?: return
        val sessions = plan.sessions.filter { it.week == week }.map { it.session }
        binding.spinnerSession.adapter = adapterOf(sessions.map { getString(R.string.run_session_item, it) })
        binding.spinnerSession.tag = sessions
        showSummary()
    }

    private fun showSummary() {
        val s = selectedSession() ?: return
        binding.tvPlanSummary.text = "${plan.description}\n\n${s.title}\n${s.summary()}"
    }

    private fun selectedSession(): RunSession? {
        val week = selectedOf(binding.spinnerWeek) ?: return null
        val session = selectedOf(binding.spinnerSession) ?: return null
        return plan.sessionOf(week, session)
    }

    @Suppress("UNCHECKED_CAST")
    private fun selectedOf(spinner: Spinner): Int? =
        (spinner.tag as? List<Int>)?.getOrNull(spinner.selectedItemPosition.coerceAtLeast(0))

    private fun adapterOf(items: List<String>) =
        ArrayAdapter(this, android.R.layout.simple_spinner_item, items).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

    private fun onSelected(block: () -> Unit) = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = block()
        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }

    // --- 시작/정지 ---
    private fun requestAndStart() {
        val perms = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        // 위치 권한만 확인하고, 요청은 알림 권한까지 함께 한다.
        val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        if (granted) startRun() else permLauncher.launch(perms.toTypedArray())
    }

    private fun startRun() {
        val session = selectedSession() ?: return
        if (busy) return
        busy = true
        binding.btnToggle.isEnabled = false
        binding.tvMessage.text = ""
        val p = plan
        lifecycleScope.launch {
            try {
                val res = ApiClient.get(this@RunActivity)
                    .createMatch(CreateMatchRequest(p.name, null, MainActivity.SPORT_RUNNING))
                matchId = res.matchId
                val i = Intent(this@RunActivity, RunTrackingService::class.java).apply {
                    action = RunTrackingService.ACTION_START
                    putExtra(RunTrackingService.EXTRA_MATCH_ID, res.matchId)
                    putExtra(RunTrackingService.EXTRA_PLAN_ID, p.id)
                    putExtra(RunTrackingService.EXTRA_WEEK, session.week)
                    putExtra(RunTrackingService.EXTRA_SESSION, session.session)
                }
                ContextCompat.startForegroundService(this@RunActivity, i)
                running = true; paused = false
                binding.tvSplits.text = ""
                showRunning()
                if (!RunWearBridge.start(this@RunActivity, res.matchId, p.id, session.week, session.session)) {
                    binding.tvMessage.text = "연결된 워치가 없어 폰으로만 기록합니다."
                }
            } catch (e: Exception) {
                binding.tvMessage.text = AuthErrors.message(e, "러닝 시작 실패")
            } finally {
                busy = false
                binding.btnToggle.isEnabled = true
            }
        }
    }

    private fun stopRun() {
        control(RunTrackingService.ACTION_STOP) { RunWearBridge.stop(this, it) }
        running = false
        showRunning()
    }

    /** 서비스에 명령을 보내고, 같은 명령을 워치에도 전한다. */
    private fun control(action: String, toWatch: suspend (String) -> Boolean) {
        val id = matchId ?: return
        runCatching { startService(Intent(this, RunTrackingService::class.java).setAction(action)) }
            .onFailure { binding.tvMessage.text = "제어 실패: ${it.message}" }
        lifecycleScope.launch { toWatch(id) }
    }

    // --- 표시 ---
    private fun showRunning() {
        binding.boxSetup.visibility = if (running) View.GONE else View.VISIBLE
        binding.boxLive.visibility = if (running) View.VISIBLE else View.GONE
        binding.btnToggle.setText(if (running) R.string.run_stop else R.string.run_start)
        binding.btnPause.setText(if (paused) R.string.run_resume else R.string.run_pause)
    }

    private fun applyState(m: RunLiveMetrics, splits: List<RunSplit>) {
        if (m.finished) {
            running = false; paused = false
            binding.tvMessage.text = "러닝을 종료했습니다. 기록을 저장합니다."
        } else {
            // 화면을 다시 열어도 진행 중인 러닝을 이어서 보여 준다.
            running = true; paused = m.paused; matchId = m.matchId
        }
        showRunning()
        binding.tvPhase.text = m.phaseLabel.orEmpty() +
            if (m.phaseRemainSec >= 0) " · ${ResultActivity.formatDuration(m.phaseRemainSec)}" else ""
        binding.tvPhaseNo.text = "${m.phaseNo}/${m.phaseTotal}"
        // 구간이 하나뿐인 자유 러닝은 구간 표시와 건너뛰기가 필요 없다.
        binding.boxStage.visibility = if (m.phaseTotal > 1) View.VISIBLE else View.GONE
        binding.btnSkip.visibility = binding.boxStage.visibility
        binding.tvDistance.text = "%.2f km".format(m.distanceM / 1000.0)
        binding.tvElapsed.text = ResultActivity.formatDuration(m.elapsedSec)
        binding.tvPace.text = "${IntervalEngine.formatPace(m.avgPaceSecPerKm)} /km"
        binding.tvSplits.text = splits.joinToString("\n") {
            "${it.splitNo}. %.2f km · %s · %s/km".format(
                it.distanceM / 1000.0, ResultActivity.formatDuration(it.durationSec), IntervalEngine.formatPace(it.paceSecPerKm),
            )
        }
    }

    private fun showWearMetrics(m: RunLiveMetrics) {
        binding.tvMessage.text = buildString {
            append("⌚ 워치 %.2f km · %s · %s".format(
                m.distanceM / 1000.0, ResultActivity.formatDuration(m.elapsedSec), IntervalEngine.formatPace(m.avgPaceSecPerKm),
            ))
            m.heartRate?.let { append(" · ♥ $it") }
        }
    }
}
