/*
 * Shows the post-match analysis screen for the match ID passed in the launching intent. Three
 * independent coroutines fetch analytics, the track and the split laps, and each fills its own
 * text views. Map data is kept in pending fields because the map may become ready before or after
 * any of the three loads. drawPending runs after every load and again when the map attaches, and
 * it rebuilds all overlays from that stored data. The checkboxes only show or hide overlays that
 * already exist, and the map-type button switches between Hybrid and Basic.
 */
package me.minebex.app.ui

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.naver.maps.geometry.LatLng
import com.naver.maps.map.NaverMap
import com.naver.maps.map.overlay.CircleOverlay
import com.naver.maps.map.overlay.Marker
import com.naver.maps.map.overlay.PathOverlay
import kotlinx.coroutines.launch
import me.minebex.app.databinding.ActivityResultBinding
import me.minebex.shared.network.ApiClient
import me.minebex.shared.network.HeatCell
import me.minebex.shared.network.MinuteMarker
import me.minebex.shared.network.TrackPoint

/**
 * 경기 후 분석 화면.
 * - 구간 랩(lap) 그리드: 거리/누적시간/시속/편차(이전 구간 대비)
 * - 요약: 구간 수, 평균 페이스, 가장 빠른 구간
 * - 네이버 지도: 하이브리드 위성 기본/일반 전환, 속도별 색상 경로 +
 *   분 단위 마커(탭 시 심박수·HRV·케이던스 등 컨디션 표시), 히트맵 레이어 토글
 */
class ResultActivity : AppCompatActivity() {

    private lateinit var binding: ActivityResultBinding
    /**
     * Stored for reference; the loads below receive the non-null local copy made in onCreate.
     */
    private var matchId: String? = null

    private var naverMap: NaverMap? = null
    /**
     * Overlays currently on the map, kept so that clearOverlays and applyOverlayVisibility can
     * detach or hide them later.
     */
    private var heatOverlays = emptyList<CircleOverlay>()
    private var routeSegments = emptyList<PathOverlay>()
    private var endMarkers = emptyList<Marker>()
    private var minuteMarkerOverlays = emptyList<Marker>()
    /**
     * The latest fetched data waits here until the map exists. It is never cleared, so each
     * drawPending call redraws everything that has arrived so far.
     */
    private var pendingHeatmap: List<HeatCell> = emptyList()
    private var pendingRoutePoints: List<TrackPoint> = emptyList()
    private var pendingMinuteMarkers: List<MinuteMarker> = emptyList()
    /**
     * True starts the map in Hybrid mode; toggleMapType flips it.
     */
    private var satellite = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityResultBinding.inflate(layoutInflater)
        setContentView(binding.root)

        matchId = intent.getStringExtra("matchId")
        // Without a match ID the activity closes, and the return skips setting up the listeners,
        // the map and the loads.
        val id = matchId ?: run { finish(); return }

        binding.btnMapType.setOnClickListener { toggleMapType() }
        // The checkbox listeners only change visibility and never refetch or redraw.
        binding.cbShowRoute.setOnCheckedChangeListener { _, _ -> applyOverlayVisibility() }
        binding.cbShowHeat.setOnCheckedChangeListener { _, _ -> applyOverlayVisibility() }
        binding.cbShowMinutes.setOnCheckedChangeListener { _, _ -> applyOverlayVisibility() }

        // The map is set up before the loads start, but this order is not relied on: drawPending
        // does nothing until the map callback stores naverMap, and that callback calls drawPending
        // itself.
        setupMap()
        loadAnalytics(id)
        loadRoute(id)
        loadSplits(id)
    }

    // ---------- 구간 랩 ----------

    private fun loadSplits(matchId: String) {
        lifecycleScope.launch {
            try {
                val res = ApiClient.get(this@ResultActivity).splits(matchId)
                val splits = res.splits
                // With no splits the function returns before any lap view is made visible or the
                // summary is filled in.
                if (splits.isEmpty()) return@launch

                binding.tvLapTitle.visibility = View.VISIBLE
                binding.tvLapHeader.visibility = View.VISIBLE
                binding.tvLapRows.visibility = View.VISIBLE

                // The header uses the same column widths as each row, so the labels sit over their
                // values.
                binding.tvLapHeader.text = "%-9s %-8s %-7s %s".format("거리", "시간", "시속", "편차")
                val sb = StringBuilder()
                for (s in splits) {
                    // The first split always shows "0". A positive delta gets an explicit plus
                    // sign, and a negative one keeps its own minus from formatting, e.g. 1.234
                    // gives "+1.23" and -0.5 gives "-0.50". A later split with a delta of exactly
                    // 0 shows "0.00".
                    val delta = when {
                        s.splitNo == 1 -> "0"
                        s.deltaKmh > 0 -> "+%.2f".format(s.deltaKmh)
                        else -> "%.2f".format(s.deltaKmh)
                    }
                    // A partial split is marked with an asterisk, e.g. 2.37 km shows as "2.37km*".
                    val distLabel = "%.2fkm".format(s.cumulativeKm) + (if (s.partial) "*" else "")
                    sb.append(
                        "%-9s %-8s %-7s %s".format(
                            distLabel,
                            formatDuration(s.cumulativeSec),
                            "%.2f".format(s.speedKmh),
                            delta
                        )
                    ).append('\n')
                }
                // trimEnd drops the newline appended after the last row.
                binding.tvLapRows.text = sb.toString().trimEnd()

                res.summary?.let { sum ->
                    val parts = mutableListOf<String>()
                    parts.add("구간 ${sum.count}개")
                    // An average pace of zero or less is left out of the summary.
                    if (sum.avgPaceSecPerKm > 0) parts.add("평균 페이스 ${formatPace(sum.avgPaceSecPerKm)}/km")
                    if (sum.fastestSplitNo != null) {
                        parts.add(
                            "가장 빠른 구간 ${sum.fastestSplitNo}번" +
                                "(${formatPace(sum.fastestPaceSecPerKm ?: 0)}/km)"
                        )
                    }
                    parts.add("편차는 직전 구간 시속과의 차이 · *는 부분 구간")
                    binding.tvLapSummary.text = parts.joinToString(" · ")
                    binding.tvLapSummary.visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                // 구간 데이터 미수신: 묵음 처리
            }
        }
    }

    companion object {
        // The run screen shows its times the same way.
        internal fun formatDuration(sec: Int): String {
            val h = sec / 3600
            val m = (sec % 3600) / 60
            val s = sec % 60
            return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
        }
    }

    private fun formatPace(secPerKm: Int): String {
        // A non-positive pace gives the placeholder; otherwise minutes and seconds are shown, e.g.
        // 275 gives 4'35".
        if (secPerKm <= 0) return "--'--\""
        return "%d'%02d\"".format(secPerKm / 60, secPerKm % 60)
    }

    // ---------- 지도 ----------

    private fun setupMap() {
        // Without a client ID the map is never attached, so naverMap stays null and drawPending
        // never draws. The text panels still load.
        if (!NaverMapHost.clientIdReady()) {
            showMapNotice(
                "네이버 지도 Client ID가 설정되지 않았습니다.\n" +
                    "빌드 시 -PNCP_MAP_CLIENT_ID=... 를 지정하세요."
            )
            return
        }
        NaverMapHost.attach(
            this,
            binding.mapResult.id,
            { showMapNotice(it) },
            { map ->
                naverMap = map
                // The current satellite value is applied here because the user may have toggled it
                // before the map was ready.
                map.mapType = if (satellite) NaverMap.MapType.Hybrid
                              else NaverMap.MapType.Basic
                map.uiSettings.isZoomControlEnabled = true
                // Draws whatever data arrived before the map became ready.
                drawPending()
            }
        )
    }

    private fun toggleMapType() {
        satellite = !satellite
        // The button label names the type it will switch to, not the one currently shown.
        binding.btnMapType.text = if (satellite) "일반지도" else "위성지도"
        naverMap?.mapType = if (satellite) NaverMap.MapType.Hybrid
                            else NaverMap.MapType.Basic
    }

    private fun showMapNotice(msg: String) {
        binding.tvMapNotice.text = msg
        binding.tvMapNotice.visibility = View.VISIBLE
    }

    // ---------- 분석 ----------

    private fun loadAnalytics(matchId: String) {
        lifecycleScope.launch {
            try {
                val a = ApiClient.get(this@ResultActivity).analytics(matchId)
                binding.tvDistance.text = "${a.totalDistanceKm} km"
                binding.tvMaxSpeed.text = "${a.maxSpeedKmh} km/h"
                binding.tvAvgSpeed.text = "${a.avgSpeedKmh} km/h"
                binding.tvSprint.text = "${a.sprintCount} 회"
                binding.tvCalories.text = "${a.calories} kcal"

                // Minutes are not wrapped into hours, e.g. 5400 seconds shows as "90:00".
                val durMin = (a.durationSec / 60).toInt()
                val durSec = (a.durationSec % 60).toInt()
                val durStr = "%02d:%02d".format(durMin, durSec)
                binding.tvHsr.text = "${a.hsrCount} 회"

                // 기준 라벨: 표준 임계값 + 선수별 개인 기준을 함께 표시
                val parts = mutableListOf<String>()
                parts.add("활동 $durStr")
                parts.add("스프린트 ${a.sprintDistanceM.toInt()}m")
                parts.add("고속 ${a.hsrDistanceM.toInt()}m")
                // The personal sprint entry appears only when the personal count or the personal
                // max speed is positive.
                if (a.personalSprintCount > 0 || a.personalMaxSpeedKmh > 0) {
                    parts.add("개인스프린트 ${a.personalSprintCount}회 " +
                        "(${a.personalSprintKmhThreshold}km/h)")
                }
                // The second line gives the standard thresholds. The personal-threshold sentence
                // is added only when a personal max speed exists, and its km/h value comes from
                // the response rather than being computed here.
                binding.tvCriteria.text =
                    parts.joinToString(" · ") +
                    "\n" +
                    "FIFA/UEFA: 스프린트 ${a.sprintKmhThreshold.toInt()}km/h · " +
                    "고속달리기 ${a.hsrKmhThreshold.toInt()}km/h (각 ${a.minHoldSec.toInt()}초 이상 연속)" +
                    (if (a.personalMaxSpeedKmh > 0)
                        ". 개인 스프린트: 최고속 ${a.personalMaxSpeedKmh}km/h의 80% = ${a.personalSprintKmhThreshold}km/h"
                    else "")

                // Stores the heatmap and draws it now if the map is ready; otherwise it waits for
                // the map callback.
                pendingHeatmap = a.heatmap
                drawPending()
            } catch (e: Exception) {
                Toast.makeText(
                    this@ResultActivity, "분석 결과 불러오기 실패: ${e.message}", Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    private fun loadRoute(matchId: String) {
        lifecycleScope.launch {
            try {
                val res = ApiClient.get(this@ResultActivity).track(matchId, 2000)
                // Points and minute markers are stored together, and the source summary is shown
                // even if the map is not ready yet.
                pendingRoutePoints = res.points
                pendingMinuteMarkers = res.minuteMarkers
                showSourceSummary(res.points, res.pointCount, res.sampled)
                drawPending()
            } catch (e: Exception) {
                // 경로 미수신: 묵음 처리
            }
        }
    }

    /** 좌표 출처(워치/폰) 구성 요약 및 샘플링 안내 */
    private fun showSourceSummary(points: List<TrackPoint>, total: Int, sampled: Boolean) {
        if (points.isEmpty()) return
        // Only the sources "phone" and "wear" are counted, so watch plus phone can be less than
        // the number of points.
        val phone = points.count { it.src == "phone" }
        val watch = points.count { it.src == "wear" }
        val parts = mutableListOf<String>()
        parts.add("좌표 ${total}개")
        // When sampled, the total count and the number of plotted points can differ.
        if (sampled) parts.add("지도 표시 ${points.size}개(샘플링)")
        if (watch > 0 || phone > 0) {
            parts.add("출처: 워치 $watch · 폰 $phone")
            if (watch > 0) parts.add("워치 좌표 우선 적용")
        }
        binding.tvSource.text = parts.joinToString(" · ")
        binding.tvSource.visibility = View.VISIBLE
    }

    /** 히트맵 + 속도별 색상 경로 + 분 단위 마커 렌더링 (지도 준비된 경우에 한해) */
    private fun drawPending() {
        // With no map yet, the pending data stays stored for the map callback to draw.
        val map = naverMap ?: return
        // This call runs once per load and once more when the map attaches. Clearing first stops
        // repeated calls from stacking duplicate overlays.
        clearOverlays()

        if (pendingHeatmap.isNotEmpty()) {
            heatOverlays = MapVisuals.drawHeatmap(map, pendingHeatmap)
        }

        // A route and its start and end markers need at least two points.
        if (pendingRoutePoints.size >= 2) {
            routeSegments = MapVisuals.drawSpeedRoute(map, pendingRoutePoints)
            val start = LatLng(pendingRoutePoints.first().lat, pendingRoutePoints.first().lng)
            val end = LatLng(pendingRoutePoints.last().lat, pendingRoutePoints.last().lng)
            val s = Marker().apply {
                position = start; captionText = "시작"; this.map = map
            }
            val e = Marker().apply {
                position = end; captionText = "종료"; this.map = map
            }
            endMarkers = listOf(s, e)
        }

        if (pendingMinuteMarkers.isNotEmpty()) {
            // The tap callback opens the condition dialog for the marker's minute.
            minuteMarkerOverlays = MapVisuals.drawMinuteMarkers(
                map, pendingMinuteMarkers, resources.displayMetrics.density
            ) { mm -> showMinuteInfo(mm) }
        }

        // New overlays are created already attached to the map, so they are hidden here at once if
        // their checkbox is off.
        applyOverlayVisibility()

        // 카메라 관심 영역: 경로 우선, 없으면 히트맵에 맞춤
        val routeLatLng = pendingRoutePoints.map { LatLng(it.lat, it.lng) }
        // The camera fits the route when one exists and otherwise the heatmap cells.
        val focus = if (routeLatLng.isNotEmpty()) routeLatLng
                    else MapVisuals.heatCellsToLatLng(pendingHeatmap)
        MapVisuals.fitTo(map, focus)

        if (focus.isEmpty()) {
            showMapNotice("표시할 좌표가 없습니다.")
        } else {
            // Hides any earlier notice, including "no coordinates", once data arrives. This
            // applies only after the map attached, since this function returns early without a
            // map.
            binding.tvMapNotice.visibility = View.GONE
        }
    }

    /** 분 단위 마커 탭: 해당 분의 컨디션 지표 표시 */
    private fun showMinuteInfo(mm: MinuteMarker) {
        val lines = mutableListOf<String>()
        // Each metric that is null is simply omitted, and the dialog falls back to a message when
        // none are present.
        mm.heartRate?.let { lines.add("심박수 $it bpm") }
        mm.hrv?.let { lines.add("HRV $it") }
        mm.cadence?.let { lines.add("케이던스 $it spm") }
        mm.skinTemp?.let { lines.add("체표온도 ${it}℃") }
        val msg = if (lines.isEmpty()) "이 시점의 컨디션 지표가 없습니다." else lines.joinToString("\n")
        AlertDialog.Builder(this)
            .setTitle("⏱ ${mm.minute}분 컨디션")
            .setMessage(msg)
            .setPositiveButton("닫기", null)
            .show()
    }

    /** 토글 상태에 따라 레이어 표시/숨김 */
    private fun applyOverlayVisibility() {
        // The checked state decides whether each overlay group is attached to the map or set to
        // null.
        val map = naverMap
        val showRoute = binding.cbShowRoute.isChecked
        val showHeat = binding.cbShowHeat.isChecked
        val showMinutes = binding.cbShowMinutes.isChecked

        heatOverlays.forEach { it.map = if (showHeat) map else null }
        routeSegments.forEach { it.map = if (showRoute) map else null }
        endMarkers.forEach { it.map = if (showRoute) map else null }
        minuteMarkerOverlays.forEach { it.map = if (showMinutes) map else null }
    }

    /**
     * Detaches every overlay and empties its list, so that later visibility changes do not touch
     * stale overlays.
     */
    private fun clearOverlays() {
        heatOverlays.forEach { it.map = null }; heatOverlays = emptyList()
        routeSegments.forEach { it.map = null }; routeSegments = emptyList()
        endMarkers.forEach { it.map = null }; endMarkers = emptyList()
        minuteMarkerOverlays.forEach { it.map = null }; minuteMarkerOverlays = emptyList()
    }
}
