package me.minebex.app.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.tabs.TabLayout

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import me.minebex.app.R
import me.minebex.app.data.TokenStore
import me.minebex.app.databinding.ActivityMainBinding
import me.minebex.shared.network.ApiClient
import me.minebex.app.network.MatchSummary

/**
 * 경기 목록 + 측정 시작 버튼 (메인 화면).
 *
 * 업로드 브로드캐스트(MATCH_UPLOADED)와 20초 폴링으로 목록을 갱신하고,
 * 최신 10개만 표시한다.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private val items = mutableListOf<MatchSummary>()
    private var loading = false
    private var lastSignature: String? = null

    // 현재 종목 탭: SOCCER 또는 RUNNING
    private var currentSport = SPORT_SOCCER

    companion object {
        const val MAX_ITEMS = 10
        const val SPORT_RUNNING = "RUNNING"
        const val SPORT_SOCCER = "SOCCER"

        // 자동 새로고침 간격 (20초)
        private const val POLL_INTERVAL_MS = 20_000L
    }

    private var pollJob: Job? = null

    private val uploadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            loadMatches(silentOnError = true, announceNew = true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.recycler.layoutManager = LinearLayoutManager(this)
        binding.recycler.adapter = MatchAdapter(items) { m ->
            startActivity(
                Intent(this, ResultActivity::class.java).apply {
                    putExtra("matchId", m.matchId)
                    putExtra("sport", m.sport)
                },
            )
        }

        // 종목 탭 구성 (축구 / 러닝)
        binding.sportTabs.addTab(binding.sportTabs.newTab().setText("⚽ 축구"))
        binding.sportTabs.addTab(binding.sportTabs.newTab().setText("🏃 러닝"))
        binding.sportTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // 두 번째 탭 = 러닝, 그 외 = 축구
                currentSport = if (tab.position == 1) SPORT_RUNNING else SPORT_SOCCER
                // 목록을 비우고 새 종목으로 즉시 재로딩
                items.clear()
                binding.recycler.adapter?.notifyDataSetChanged()
                // Forces the next load to replace the list, even if the new sport's data happens
                // to match the old signature.
                lastSignature = null
                applyEmptyText()
                applyStartButton()
                loadMatches(silentOnError = true, announceNew = false)
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        // 당겨서 새로고침
        binding.swipeRefresh.setColorSchemeColors(getColor(R.color.green))
        binding.swipeRefresh.setOnRefreshListener { loadMatches(silentOnError = false, announceNew = true) }

        applyStartButton()
        binding.btnStart.setOnClickListener {
            val target = if (currentSport == SPORT_RUNNING) RunActivity::class.java else MatchActivity::class.java
            startActivity(Intent(this, target))
        }
        binding.btnLogout.setOnClickListener {
            TokenStore(this).clear()
            startActivity(Intent(this, LoginActivity::class.java))
            // Finishing removes this screen from the back stack, so Back from login cannot return
            // to it.
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        registerUploadReceiver()
        // onResume에서는 announceNew = false → '새 경기 기록' 알림 없이 조용히 갱신
        loadMatches(silentOnError = false, announceNew = false)
        startPolling()
    }

    override fun onPause() {
        super.onPause()
        stopPolling()
        // unregisterReceiver throws if the receiver is not registered; that case is ignored.
        try { unregisterReceiver(uploadReceiver) } catch (_: Exception) {}
    }

    // 업로드 브로드캐스트 리시버를 등록한다 (Android 13+는 RECEIVER_NOT_EXPORTED로 등록).
    private fun registerUploadReceiver() {
        val filter = IntentFilter("me.minebex.app.MATCH_UPLOADED")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Other apps cannot deliver this action to the receiver.
            registerReceiver(uploadReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(uploadReceiver, filter)
        }
    }

    // 가벼운 폴링 시작: 앱이 화면에 있을 때 20초마다 목록을 새로고침한다.
    private fun startPolling() {
        // Cancels any earlier loop first, so repeated resumes never leave two pollers running.
        stopPolling()
        pollJob = lifecycleScope.launch {
            while (isActive) {
                // Delays before the first request because onResume has already loaded once.
                delay(POLL_INTERVAL_MS)
                // 폴링은 조용히 — 새 기록이 생긴 경우에만 상단 알림
                loadMatches(silentOnError = true, announceNew = true)
            }
        }
    }

    private fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
    }

    /**
     * 경기 목록을 불러온다.
     * @param silentOnError true면 네트워크 오류를 조용히 무시한다 (폴링/업로드 후)
     * @param announceNew true면 새 기록 추가 시 상단 알림을 표시한다 (당겨서 새로고침/폴링)
     */
    private fun loadMatches(silentOnError: Boolean, announceNew: Boolean) {
        // Calls made while a load is running are dropped, not queued, so polling, the upload
        // broadcast and a refresh cannot run overlapping requests; a tab switch loads once it ends.
        if (loading) return
        loading = true
        val sport = currentSport
        lifecycleScope.launch {
            try {
                // The server's order is not relied on; the result is sorted and trimmed here.
                val res = ApiClient.get(this@MainActivity).listMatches(sport, MAX_ITEMS)
                // The tab changed meanwhile: this sport's list is dropped, and finally loads anew.
                if (sport != currentSport) return@launch
                // 최신순 정렬 (MatchTimeFormat.sortKey 기준) → 상위 10개만
                val newList = res.matches
                    .sortedByDescending { MatchTimeFormat.sortKey(it) }
                    .take(MAX_ITEMS)

                // The signature also covers distance, top speed, sprint count and end time, so an
                // updated match redraws the list even when no ids change; such updates give
                // addedCount 0 and no notice.
                val newSig = signatureOf(newList)
                if (newSig != lastSignature) {
                    // Taken before items is cleared, so the count compares against the list as
                    // shown.
                    val oldIds = items.map { it.matchId }.toSet()
                    val addedCount = newList.count { it.matchId !in oldIds }

                    // The first load after the signature is cleared (startup or tab switch) fills
                    // the list without scrolling or announcing, so existing records are never
                    // reported as new.
                    val wasFirst = (lastSignature == null)
                    lastSignature = newSig
                    items.clear()
                    items.addAll(newList)
                    binding.recycler.adapter?.notifyDataSetChanged()

                    if (addedCount > 0 && !wasFirst) {
                        // 갱신 후 최신(맨 위)로 스크롤 + 상단 알림 (새 기록 개수 포함)
                        binding.recycler.scrollToPosition(0)
                        if (announceNew) {
                            showRefreshInfo("새 경기 기록 ${addedCount}건을 불러왔습니다.")
                        }
                    }
                }
                // Runs even when nothing changed, but not on error, where the list keeps its
                // previous contents.
                applyEmptyText()
            } catch (e: Exception) {
                if (!silentOnError) {
                    Toast.makeText(
                        this@MainActivity,
                        AuthErrors.message(e, "경기 이력을 불러오지 못했습니다."),
                        Toast.LENGTH_LONG,
                    ).show()
                }
            } finally {
                // Reset in finally so that a failed request neither blocks every later load nor
                // leaves the pull-to-refresh spinner turning.
                loading = false
                binding.swipeRefresh.isRefreshing = false
                if (sport != currentSport) loadMatches(silentOnError = true, announceNew = false)
            }
        }
    }

    private fun applyEmptyText() {
        binding.tvEmpty.text = if (currentSport == SPORT_RUNNING) {
            "아직 러닝 기록이 없습니다.\n위의 [＋ 러닝 시작]으로 달려 보세요!\n(워치에서 시작해도 기록됩니다)"
        } else {
            "아직 기록된 경기가 없습니다.\n새 경기를 시작해 보세요!\n(아래로 당기면 새로고침)"
        }
        binding.tvEmpty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun applyStartButton() {
        binding.btnStart.text = if (currentSport == SPORT_RUNNING) {
            "＋ 러닝 시작"
        } else {
            "＋ 새 경기 시작"
        }
    }

    /** 목록 변경 감지용 시그니처 (재갱신 판단용) */
    private fun signatureOf(list: List<MatchSummary>): String =
        list.joinToString("|") { "${it.matchId}:${it.distanceKm}:${it.maxSpeedKmh}:${it.sprintCount}:${it.trackEndAt ?: it.endedAt ?: ""}" }

    // 상단 새로고침 알림을 숨긴다.
    private val hideRefreshInfo = Runnable { binding.tvRefreshInfo.visibility = View.GONE }

    /** 상단에 잠깐 알림을 띄우고 3초 뒤 자동으로 숨긴다. */
    private fun showRefreshInfo(text: String) {
        binding.tvRefreshInfo.text = text
        binding.tvRefreshInfo.visibility = View.VISIBLE
        // Drops any pending hide so a new notice stays for its full three seconds.
        binding.tvRefreshInfo.removeCallbacks(hideRefreshInfo)
        binding.tvRefreshInfo.postDelayed(hideRefreshInfo, 3000L)
    }
}
