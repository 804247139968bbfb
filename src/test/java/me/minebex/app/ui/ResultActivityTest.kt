/*
 * Checks the match result screen for match m1 against a MockWebServer that answers three GET
 * routes: analytics, track and splits. The routes are set before the activity is built, because
 * its setup starts the loads. awaitMain waits until the views filled from all three responses show
 * up. The test then checks the text, the overlays on the map fragment, the heat and map type
 * controls, and the dialog opened from the minute marker.
 */
package me.minebex.app.ui

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.naver.maps.map.MapFragment
import com.naver.maps.map.NaverMap
import com.naver.maps.map.overlay.CircleOverlay
import com.naver.maps.map.overlay.Marker
import com.naver.maps.map.overlay.PathOverlay
import me.minebex.app.R
import me.minebex.app.awaitMain
import me.minebex.app.bound
import me.minebex.app.databinding.ActivityResultBinding
import me.minebex.app.routes
import me.minebex.shared.json
import me.minebex.shared.startBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Match result (SCOPE job 5): numbers, laps, sources, and what is drawn on the map. */
@RunWith(RobolectricTestRunner::class)
class ResultActivityTest {
    /**
     * Created with each test instance. startBackend also clears ApiClient's cached instance, so
     * the activity builds a client for this test's application.
     */
    private val server = startBackend()

    /**
     * Frees the fixed port from test.backendPort, so the next test can bind the same port.
     */
    @After fun stop() = server.shutdown()

    @Test fun showsAnalyticsLapsSourcesAndDrawsTheLayers() {
        // The dispatcher must be in place before setup(), or the activity's first requests get no
        // matching route. The track key includes the max=2000 query.
        server.dispatcher = routes(
            "GET /api/matches/m1/analytics" to { json("""{"totalDistanceKm":1.2,"durationSec":125,"avgSpeedKmh":9.5,
                "maxSpeedKmh":26.1,"sprintCount":2,"hsrCount":3,"calories":88.0,"sprintDistanceM":40,"hsrDistanceM":90,
                "personalSprintCount":1,"personalMaxSpeedKmh":26.1,"personalSprintKmhThreshold":20.9,
                "heatmap":[{"lat":37.5,"lng":127.0,"weight":1},{"lat":37.501,"lng":127.0,"weight":4}]}""") },
            "GET /api/matches/m1/track?max=2000" to { json("""{"matchId":"m1","pointCount":3,"points":[
                {"lat":37.5,"lng":127.0,"t":0,"acc":4,"src":"wear"},{"lat":37.5005,"lng":127.0,"t":30000,"acc":4,"src":"wear"},
                {"lat":37.501,"lng":127.0,"t":70000,"acc":5,"src":"phone"}],
                "minuteMarkers":[{"minute":1,"lat":37.5005,"lng":127.0,"heartRate":172}]}""") },
            "GET /api/matches/m1/splits" to { json("""{"matchId":"m1","splits":[
                {"splitNo":1,"cumulativeKm":1.0,"cumulativeSec":330,"speedKmh":10.91},
                {"splitNo":2,"cumulativeKm":1.2,"cumulativeSec":395,"speedKmh":11.08,"deltaKmh":0.17,"partial":true}],
                "summary":{"count":2,"avgPaceSecPerKm":329,"fastestSplitNo":2,"fastestPaceSecPerKm":325}}""") },
        )
        // The matchId extra "m1" is the id used in all three route paths.
        val screen = Robolectric.buildActivity(ResultActivity::class.java,
            Intent(ApplicationProvider.getApplicationContext(), ResultActivity::class.java).putExtra("matchId", "m1"))
            .setup().get()
        val b = screen.bound(ActivityResultBinding::bind)
        // Each condition depends on a different response: lap rows on splits, the source line on
        // track, and the criteria text on analytics. The test waits for all three, whatever order
        // they arrive in.
        awaitMain { b.tvLapRows.isShown && b.tvSource.isShown && b.tvCriteria.text.isNotEmpty() }
        // These are taken straight from analytics: totalDistanceKm 1.2, maxSpeedKmh 26.1,
        // sprintCount 2 and hsrCount 3.
        assertEquals(listOf("1.2 km", "26.1 km/h", "2 회", "3 회"),
            listOf(b.tvDistance, b.tvMaxSpeed, b.tvSprint, b.tvHsr).map { it.text.toString() })
        // durationSec 125 is shown as 02:05. It is followed by sprintDistanceM 40, hsrDistanceM
        // 90, personalSprintCount 1 and the 20.9 threshold.
        assertTrue(b.tvCriteria.text.startsWith("활동 02:05 · 스프린트 40m · 고속 90m · 개인스프린트 1회 (20.9km/h)\nFIFA/UEFA"))
        // Line index 1 is split 2. cumulativeKm 1.2 shows as 1.20km, with * because partial is
        // true. cumulativeSec 395 shows as 6:35, then speedKmh 11.08 and deltaKmh as +0.17.
        assertEquals("1.20km*   6:35     11.08   +0.17", b.tvLapRows.text.lines()[1])
        // From the summary block: count 2, avgPaceSecPerKm 329 shown as 5'29", and fastestSplitNo
        // 2 at 325 shown as 5'25".
        assertEquals("구간 2개 · 평균 페이스 5'29\"/km · 가장 빠른 구간 2번(5'25\"/km) · 편차는 직전 구간 시속과의 차이 · *는 부분 구간",
            b.tvLapSummary.text.toString())
        // Three points in all: two have src "wear" and one has "phone".
        assertEquals("좌표 3개 · 출처: 워치 2 · 폰 1 · 워치 좌표 우선 적용", b.tvSource.text.toString())

        // getMapAsync hands the map over in a callback, so it is captured here and polled below.
        var map: NaverMap? = null
        (screen.supportFragmentManager.findFragmentById(R.id.mapResult) as MapFragment).getMapAsync { map = it }
        // Returns the map only once heat circles exist. Waiting for circles means the overlay
        // counts below are read after the map has been drawn.
        val m = awaitMain { map?.takeIf { it.overlays.any { o -> o is CircleOverlay } } }
        // Two minutes of track give two speed-coloured segments; start/end and one minute pin.
        assertEquals(2, m.overlays.count { it is PathOverlay })
        // Marker order is start, end, then the single entry from minuteMarkers, which has an empty
        // caption.
        val markers = m.overlays.filterIsInstance<Marker>()
        assertEquals(listOf("시작", "종료", ""), markers.map { it.captionText })
        // One circle for each of the two heatmap entries.
        assertEquals(2, m.overlays.count { it is CircleOverlay })

        // The count is read straight away without waiting, so unchecking has to remove the circles
        // synchronously.
        b.cbShowHeat.isChecked = false
        assertEquals(0, m.overlays.count { it is CircleOverlay })
        // One click changes the map type to Basic and also changes the button label.
        b.btnMapType.performClick()
        assertEquals(NaverMap.MapType.Basic, m.mapType)
        assertEquals("위성지도", b.btnMapType.text.toString())

        // Calls the minute marker's listener directly. The dialog shows that marker's heartRate of
        // 172.
        markers[2].onClickListener.onClick(markers[2])
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("심박수 172 bpm", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }
}
