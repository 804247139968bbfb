/*
 * Tests MatchController against a mock backend, with GPS and the Wearable phone link mocked or
 * shadowed. The tests cover a new match recorded by WearLocationService and uploaded straight to
 * the server, a start cancelled while a silent phone holds it, QuarterCommandPoller firing each
 * command sequence once, a phone-owned match whose stop and points go to the phone, a failed
 * upload kept in RetransmitQueue and sent once the screen registers, and the metric sample mode
 * cycle. setUp resets the database and phone match, stores a token and grants fine location before
 * making the controller.
 */
package me.minebex.wear.ui

import android.Manifest
import android.app.Service
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import me.minebex.shared.data.AppSettings
import me.minebex.shared.data.TokenStore
import me.minebex.shared.data.TrackDatabase
import me.minebex.shared.data.TrackPointEntity
import me.minebex.wear.Backend
import me.minebex.wear.Gps
import me.minebex.wear.app
import me.minebex.wear.grant
import me.minebex.wear.location.WearLocationService
import me.minebex.wear.PairedPhone
import me.minebex.wear.resetState
import me.minebex.wear.SilentPhone
import me.minebex.wear.sync.PhoneMatchState
import me.minebex.wear.sync.QuarterCommandPoller
import me.minebex.wear.sync.RetransmitQueue
import me.minebex.wear.until
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MatchControllerTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var backend: Backend
    private lateinit var c: MatchController
    /**
     * Read through a getter each time, since resetState closes and drops the database instance
     * between tests.
     */
    private val db get() = TrackDatabase.get(app)

    @Before fun setUp() {
        resetState()
        backend = Backend()
        TokenStore(app).saveTokens("tok", null, null, null)
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        c = MatchController(app, scope)
    }

    @After fun tearDown() { scope.cancel(); backend.close() }

    private fun startAndWait(): Intent {
        c.startMatch()
        until { c.state.value.recording }
        // nextStartedService takes the intent off Robolectric's queue, so each call sees the next
        // service start.
        return shadowOf(app).nextStartedService
    }

    private fun stopAndWait(message: String) {
        c.stopMatch()
        until { c.state.value.message?.startsWith(message) == true }
    }

    private fun storePoints(matchId: String, n: Int) = runBlocking {
        // Point i sits at longitude 127.0 + i × 0.0001 and time i × 1000 ms; for n = 2 that is
        // 127.0 at 0 ms and 127.0001 at 1000 ms.
        repeat(n) { db.trackDao().insert(TrackPointEntity(matchId = matchId, lat = 37.5, lng = 127.0 + it * 1e-4, t = it * 1000L, acc = 5f)) }
    }

    @Test fun newMatchRecordsGpsAndIsUploadedDirectlyWithoutPhone() {
        backend["POST /api/matches"] = """{"matchId":"m1"}"""
        backend["POST /api/matches/m1/track"] = "{}"
        c.registerReceiver()
        val intent = startAndWait()
        assertEquals(WearLocationService::class.java.name, intent.component!!.className)
        assertEquals("m1", intent.getStringExtra("match_id"))
        Gps().use { gps ->
            val service = Robolectric.buildService(WearLocationService::class.java, intent).create()
            // A service the system kills comes back with this intent: its points keep the match.
            assertEquals(Service.START_REDELIVER_INTENT, service.get().onStartCommand(intent, 0, 1))
            gps.fix(37.5, 127.0)
            gps.fix(37.5, 127.0002)
            // A fix with 50 m accuracy is still stored: the wait below expects all three rows.
            gps.fix(37.5, 127.0004, accuracy = 50f)
            until { runBlocking { db.trackDao().countFor("m1") } == 3 }
            service.destroy()
        }
        stopAndWait("폰 미연결 → 워치에서 직접 업로드 완료!")
        val body = backend.body("POST /api/matches/m1/track")!!
        // The uploaded body carries all three points tagged as from the watch, and the local rows
        // are gone after it.
        assertEquals(3, Regex("\"src\":\"wear\"").findAll(body).count())
        assertEquals(0, runBlocking { db.trackDao().countFor("m1") })
    }

    @Test @Config(shadows = [SilentPhone::class], instrumentedPackages = ["com.google.android.gms.wearable"])
    fun aStartCutShortStopsTheLocationService() {
        PhoneMatchState.update("pm", true)
        c.startMatch()
        // peek leaves the start on the queue; here it only shows that the controller has got as
        // far as starting the service.
        until { shadowOf(app).peekNextStartedService() != null }
        scope.cancel() // the screen goes away while the phone is being told
        // Cancelling the scope while the silent phone's node lookup never completes must still
        // stop the location service.
        until { shadowOf(app).nextStoppedService?.component?.className == WearLocationService::class.java.name }
        assertFalse(c.state.value.recording)
    }

    @Test fun pollerFiresEachNewCommandOnce() {
        val seen = mutableListOf<String>()
        val poller = QuarterCommandPoller(app, scope).apply { onCommand = { seen += "${it.status}${it.commandSeq}" } }
        fun poll(body: String, fired: Int) {
            // Counting calls first makes each wait need a fresh request, not just the earlier
            // count of fired commands.
            val before = backend.calls.size
            backend["GET /api/me/active-quarter"] = body
            poller.pollNow()
            until { backend.calls.size > before && seen.size == fired }
        }
        poll("""{"status":"RECORDING","quarterId":"q1","matchId":"tm","commandSeq":1}""", 1)
        // The same commandSeq again fires nothing, an inactive answer fires nothing, and seq 2
        // fires once with its new status.
        poll("""{"status":"RECORDING","quarterId":"q1","matchId":"tm","commandSeq":1}""", 1)
        poll("""{"active":false}""", 1)
        poll("""{"status":"DONE","quarterId":"q1","matchId":"tm","commandSeq":2}""", 2)
        assertEquals(listOf("RECORDING1", "DONE2"), seen)
    }

    @Test @Config(shadows = [PairedPhone::class], instrumentedPackages = ["com.google.android.gms.wearable"])
    fun phonesMatchIsJoinedAndStopGoesToThePhoneFirst() {
        PhoneMatchState.update("pm", true)
        PairedPhone.sent.clear()
        assertEquals("pm", startAndWait().getStringExtra("match_id"))
        storePoints("pm", 2)
        stopAndWait("폰으로 전송 완료!")
        // No POST reaches the server: the match id comes from the phone, and the stop and the
        // points go to it.
        assertEquals(0, backend.calls.count { it.first.startsWith("POST") })
        val sent = PairedPhone.sent.map { it.first }
        assertEquals(listOf("/footairun/match/start", "/footairun/match/stop", "/footairun/track"), sent)
        assertEquals(0, runBlocking { db.trackDao().countFor("pm") })
    }

    @Test fun withNoPhoneAndNoServerTheMatchIsQueuedAndSentWhenTheScreenRegisters() {
        PhoneMatchState.update("pm", true)
        // A 500 answer makes the upload fail, so the stop falls back to the offline queue.
        backend["POST /api/matches/pm/track"] = 500
        startAndWait()
        storePoints("pm", 2)
        stopAndWait("오프라인 저장됨")
        assertEquals(1, runBlocking { RetransmitQueue.pendingCount(app) })

        backend["POST /api/matches/pm/track"] = "{}"
        c.registerReceiver()
        until { c.state.value.message == "미전송 경기 1건을 전송했습니다." }
        assertEquals(0, runBlocking { RetransmitQueue.pendingCount(app) })
        // Two calls: the failed one at stop and the retry that registerReceiver set off.
        assertEquals(2, backend.count("POST /api/matches/pm/track"))
    }

    @Test fun metricModeCyclesWrapsAndStaysFixedWhileRecording() {
        c.cycleMetricSampleMode()
        assertEquals(AppSettings.METRIC_10S, AppSettings(app).metricSampleMode)
        assertEquals(AppSettings.metricModeHint(AppSettings.METRIC_10S), c.state.value.message)
        AppSettings(app).metricSampleMode = AppSettings.METRIC_60S
        // METRIC_60S cycles round to METRIC_1S, the first mode.
        c.cycleMetricSampleMode()
        assertEquals(AppSettings.METRIC_1S, c.state.value.metricSampleMode)

        PhoneMatchState.update("pm", true)
        startAndWait()
        // While recording the cycle is refused: the stored mode stays METRIC_1S and a refusal
        // message is shown instead.
        c.cycleMetricSampleMode()
        assertEquals(AppSettings.METRIC_1S, AppSettings(app).metricSampleMode)
        assertTrue(c.state.value.message!!.startsWith("기록 중에는"))
    }
}
