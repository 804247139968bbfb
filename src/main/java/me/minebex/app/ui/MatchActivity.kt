/*
 * Runs one match on the phone. The button either creates a match on the server and starts the
 * foreground location service, or stops that service and uploads the track. While recording,
 * location broadcasts are appended to livePoints, and that list drives both the live stats and the
 * route drawn on the map. On stop, phone points from the local database are merged with any watch
 * batch, waiting a bounded time for that batch, before upload and a move to the result screen.
 * matchId, recording and followCamera are set in startMatch and read by the stop path and the
 * watch status check.
 */
package me.minebex.app.ui

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.naver.maps.geometry.LatLng
import com.naver.maps.map.CameraUpdate
import com.naver.maps.map.NaverMap
import com.naver.maps.map.overlay.PathOverlay
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.minebex.app.data.AppDatabase
import me.minebex.app.databinding.ActivityMatchBinding
import me.minebex.app.location.LocationService
import me.minebex.app.location.TrackMerger
import me.minebex.shared.network.ApiClient
import me.minebex.shared.network.CreateMatchRequest
import me.minebex.shared.network.TrackPoint
import me.minebex.shared.network.UploadTrackRequest
import me.minebex.app.sync.ActiveMatch
import me.minebex.app.sync.MatchEvents
import me.minebex.app.sync.WearMatchSync
import me.minebex.app.sync.WearTrackBuffer
import me.minebex.shared.location.LiveMetrics

/**
 * 경기 중: 네이버 지도 위 실시간 경로 + 누적 스탯(LIVE).
 *  - 워치 연동 경기면 배지/대기 표시, 종료 시 워치 배치를 합쳐 워치 좌표 우선 적용.
 */
class MatchActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMatchBinding
    /**
     * Stays set after stopMatch until the activity finishes. stopMatch returns early when it is
     * null.
     */
    private var matchId: String? = null
    private var naverMap: NaverMap? = null
    /**
     * Decides what the toggle button does. It becomes true only after the server has returned a
     * match id.
     */
    private var recording = false

    /**
     * Created on the first fix that leaves at least two points, and reused after that by replacing
     * its coords.
     */
    private var trail: PathOverlay? = null
    private val livePoints = mutableListOf<LiveMetrics.Point>()
    /**
     * Reset to true on each start. A user gesture on the map clears it, after which new fixes no
     * longer scroll the camera.
     */
    private var followCamera = true

    /**
     * Each broadcast appends one point and redraws the stats and the map. If an extra is missing,
     * it defaults to 0.0 for the coordinates, 0 for the time or 999f for the accuracy, and the
     * point is still appended.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            intent ?: return
            val lat = intent.getDoubleExtra("lat", 0.0)
            val lng = intent.getDoubleExtra("lng", 0.0)
            val t = intent.getLongExtra("t", 0L)
            val acc = intent.getFloatExtra("acc", 999f)
            livePoints.add(LiveMetrics.Point(lat, lng, t, acc))
            updateMetrics()
            updateMap(LatLng(lat, lng))
        }
    }

    /**
     * Only the fine location result decides whether the match starts. The notification permission
     * result is ignored.
     */
    private val permLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { res ->
        if (res[Manifest.permission.ACCESS_FINE_LOCATION] == true) startMatch()
        else Toast.makeText(this, "위치 권한이 필요합니다.", Toast.LENGTH_LONG).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMatchBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.btnToggle.setOnClickListener { if (!recording) requestAndStart() else stopMatch() }
        setupMap()
    }

    private fun setupMap() {
        // Without a client id the map is never attached. naverMap then stays null, so updateMap
        // returns early while the stats still update.
        if (!NaverMapHost.clientIdReady()) {
            binding.tvMapNotice.text = "네이버 지도 Client ID 미설정\n(-PNCP_MAP_CLIENT_ID=...)"
            binding.tvMapNotice.visibility = View.VISIBLE
            return
        }
        // onReady stores the map and hides the location overlay until the first fix. Only
        // gesture-driven camera moves turn off following, so the activity's own moveCamera calls
        // keep it on.
        NaverMapHost.attach(
            this, binding.mapMatch.id,
            onAuthFailed = { msg ->
                binding.tvMapNotice.text = msg
                binding.tvMapNotice.visibility = View.VISIBLE
            },
            onReady = { map ->
                naverMap = map
                map.mapType = NaverMap.MapType.Hybrid
                map.uiSettings.isZoomControlEnabled = false
                map.addOnCameraChangeListener { reason, _ ->
                    if (reason == CameraUpdate.REASON_GESTURE) followCamera = false
                }
                map.locationOverlay.isVisible = false
            }
        )
    }

    override fun onResume() {
        super.onResume()
        // The receiver is registered here and unregistered in onPause, so fixes broadcast while
        // the activity is not in the foreground are not added to livePoints.
        val filter = IntentFilter("me.minebex.app.LOCATION")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and above, this flag limits delivery to broadcasts from this app.
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag") registerReceiver(receiver, filter)
        }
        refreshWearStatus()
    }

    override fun onPause() {
        super.onPause()
        // Swallows the error raised when the receiver is not currently registered.
        try { unregisterReceiver(receiver) } catch (_: Exception) {}
    }

    private fun requestAndStart() {
        val perms = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        // 위치 권한만 확인하고, 요청은 알림 권한까지 함께 한다.
        val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
        if (granted) startMatch() else permLauncher.launch(perms.toTypedArray())
    }

    private fun startMatch() {
        // The match is created on the server first. If that call throws, recording stays false and
        // neither the service nor the watch sync is started.
        lifecycleScope.launch {
            try {
                val api = ApiClient.get(this@MatchActivity)
                val res = api.createMatch(CreateMatchRequest("경기", null))
                matchId = res.matchId
                // Drops the points and route left over from any earlier match in this activity.
                livePoints.clear(); clearTrail()
                recording = true; followCamera = true
                binding.btnToggle.text = "경기 종료"
                ActiveMatch.start(res.matchId)
                WearMatchSync.notifyStart(this@MatchActivity, res.matchId)
                val i = Intent(this@MatchActivity, LocationService::class.java)
                    .putExtra("match_id", res.matchId)
                ContextCompat.startForegroundService(this@MatchActivity, i)
                refreshWearStatus()
            } catch (e: Exception) {
                Toast.makeText(this@MatchActivity, "경기 시작 실패: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun stopMatch() {
        // The UI is reset before the id check. The button stays disabled until the upload finishes
        // or fails, which blocks a second stop.
        recording = false
        binding.btnToggle.text = "경기 시작"
        binding.btnToggle.isEnabled = false
        stopService(Intent(this, LocationService::class.java))

        val id = matchId ?: run { binding.btnToggle.isEnabled = true; return }
        ActiveMatch.stop()
        WearMatchSync.notifyStop(this, id)

        lifecycleScope.launch {
            try {
                val phonePoints = AppDatabase.get(this@MatchActivity).trackDao().pointsFor(id).map {
                    TrackPoint(it.lat, it.lng, it.t, it.acc, "phone")
                }
                // 워치 배치 대기. 미도달과 무관하게 진행.
                if (WearTrackBuffer.isWearInvolved(id)) {
                    binding.tvWearStatus.text = "워치 데이터 수신 대기 중…"
                    binding.tvWearStatus.visibility = View.VISIBLE
                    var waited = 0L
                    // Polls every 200 ms for at most 4000 ms, which is up to 20 polls. It then
                    // proceeds with whatever the buffer holds, even if the batch is incomplete.
                    while (waited < WEAR_WAIT_MS && !WearTrackBuffer.isComplete(id)) {
                        delay(WEAR_POLL_MS); waited += WEAR_POLL_MS
                    }
                }
                val merged = TrackMerger.merge(WearTrackBuffer.take(id), phonePoints)
                // Re-enables the button and keeps the local rows. Because recording is already
                // false, the next tap starts a new match rather than retrying this one.
                if (merged.points.isEmpty()) {
                    Toast.makeText(this@MatchActivity, "수집된 위치가 없습니다.", Toast.LENGTH_LONG).show()
                    binding.btnToggle.isEnabled = true
                    return@launch
                }
                val api = ApiClient.get(this@MatchActivity)
                api.uploadTrack(id, UploadTrackRequest(merged.points, 70))
                // Local rows are deleted only after uploadTrack returns. If it throws, the catch
                // below leaves them stored.
                AppDatabase.get(this@MatchActivity).trackDao().clear(id)
                ActiveMatch.clear()
                MatchEvents.notifyUploaded(this@MatchActivity, id)
                if (merged.usedWear) {
                    Toast.makeText(this@MatchActivity,
                        "워치 좌표 우선 적용 (워치 ${merged.wearCount} · 폰 ${merged.phoneCount})",
                        Toast.LENGTH_LONG).show()
                }
                startActivity(Intent(this@MatchActivity, ResultActivity::class.java)
                    .putExtra("matchId", id))
                finish()
            } catch (e: Exception) {
                // ActiveMatch was already stopped and the watch notified before the failure, so
                // only the button and the local rows remain to recover with.
                binding.btnToggle.isEnabled = true
                Toast.makeText(this@MatchActivity, "업로드 실패(로컬 보관됨): ${e.message}",
                    Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun refreshWearStatus() {
        val id = matchId
        if (id != null && WearTrackBuffer.isWearInvolved(id)) {
            binding.tvWearStatus.text = "⌚ 워치 연동 중 — 워치 좌표 우선"
            binding.tvWearStatus.visibility = View.VISIBLE
        } else {
            binding.tvWearStatus.visibility = View.GONE
        }
    }

    /**
     * The stats are recomputed over the whole list on every fix. A durationSec of 125 gives min 2
     * and sec 5, which displays as 02:05.
     */
    private fun updateMetrics() {
        val r = LiveMetrics.compute(livePoints)
        binding.tvDistance.text = "${r.distanceKm} km"
        binding.tvMaxSpeed.text = "${r.maxSpeedKmh} km/h"
        binding.tvSprint.text = "${r.sprintCount} 회"
        binding.tvHsr.text = "${r.hsrCount} 회"
        binding.tvHsrDist.text = "${r.hsrDistanceM.toInt()} m"
        binding.tvPersonalSprint.text = "${r.personalSprintCount} 회"
        val min = r.durationSec / 60
        val sec = r.durationSec % 60
        binding.tvTime.text = "%02d:%02d".format(min, sec)
        refreshWearStatus()
    }

    private fun updateMap(current: LatLng) {
        val map = naverMap ?: return
        map.locationOverlay.apply {
            position = current
            isVisible = true
        }
        // The full coordinate list is rebuilt on each fix and assigned to the existing overlay.
        val coords = livePoints.map { LatLng(it.lat, it.lng) }
        if (coords.size >= 2) {
            val t = trail
            if (t == null) trail = MapVisuals.drawRoute(map, coords) else t.coords = coords
        }
        if (followCamera) map.moveCamera(CameraUpdate.scrollTo(current))
    }

    private fun clearTrail() {
        // Setting map to null detaches the overlay from the map before the reference is dropped.
        trail?.map = null
        trail = null
    }

    private companion object {
        /**
         * Poll interval and total wait for the watch batch in stopMatch.
         */
        const val WEAR_POLL_MS = 200L
        const val WEAR_WAIT_MS = 4000L
    }
}
