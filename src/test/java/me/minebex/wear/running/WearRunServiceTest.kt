/*
 * Tests RunController and WearRunService together against a mock backend. In the first test the
 * watch starts a run on its own: the controller creates a RUNNING match, gets id r1 and queues a
 * standalone ACTION_START intent, which the test delivers to a service it builds, then feeds GPS
 * fixes and pause, resume and stop commands and checks the split and track uploads. In the second,
 * a state broadcast from a phone-started run makes the controller report running, and pause and
 * stop go both to the paired phone as messages and to the service as intents.
 */
package me.minebex.wear.running

import android.Manifest
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import me.minebex.shared.data.TokenStore
import me.minebex.shared.data.TrackDatabase
import me.minebex.wear.Backend
import me.minebex.wear.Gps
import me.minebex.wear.PairedPhone
import me.minebex.wear.app
import me.minebex.wear.grant
import me.minebex.wear.resetState
import me.minebex.wear.ui.RunController
import me.minebex.wear.until
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class WearRunServiceTest {
    /**
     * Dispatchers.Main runs on Robolectric's main looper, so controller coroutines advance only
     * while until idles it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var backend: Backend

    @Before fun setUp() {
        resetState()
        backend = Backend()
        TokenStore(app).saveTokens("tok", null, null, null)
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After fun tearDown() { scope.cancel(); backend.close() }

    @Test fun freeRunOnTheWatchPausesStopsAndUploadsItsSplitAndTrack() {
        backend["POST /api/matches"] = """{"matchId":"r1"}"""
        backend["POST /api/matches/r1/splits"] = "{}"
        backend["POST /api/matches/r1/track"] = "{}"
        val run = RunController(app, scope).apply { registerReceiver() }
        run.startRun()
        until { run.state.value.running }
        assertTrue(backend.body("POST /api/matches")!!.contains("\"sport\":\"RUNNING\""))
        val start = shadowOf(app).nextStartedService
        assertEquals(WearRunService.ACTION_START, start.action)
        assertEquals(true, start.getBooleanExtra(WearRunService.EXTRA_STANDALONE, false))

        Gps().use { gps ->
            val service = Robolectric.buildService(WearRunService::class.java, start).create().startCommand(0, 1).get()
            fun send(action: String) = service.onStartCommand(Intent(app, WearRunService::class.java).setAction(action), 0, 2)
            // The service was built from the intent the controller queued, so it runs with what
            // the controller put there; send then delivers each later action with startId 2.
            gps.fix(37.5, 127.0)
            // These two fixes lie 0.0008° of longitude apart at latitude 37.5, about 111,320 ×
            // 0.0008 × cos 37.5° ≈ 71 m.
            gps.fix(37.5, 127.0008)
            send(WearRunService.ACTION_PAUSE)
            gps.fix(37.5, 127.0012) // dropped while paused
            send(WearRunService.ACTION_RESUME)
            gps.fix(37.5, 127.0016)
            // Three rows: the two fixes before the pause and the one after the resume.
            until { runBlocking { TrackDatabase.get(app).trackDao().countFor("r1") } == 3 }
            send(WearRunService.ACTION_STOP)
            until { run.state.value.message == "러닝을 저장했습니다." && backend.count("POST /api/matches/r1/track") == 1 }
        }
        val splits = backend.body("POST /api/matches/r1/splits")!!
        assertTrue(splits, splits.contains("\"splitNo\":1") && splits.contains("\"endedAtMs\""))
        assertEquals(3, Regex("\"lat\"").findAll(backend.body("POST /api/matches/r1/track")!!).count())
    }

    @Test @Config(shadows = [PairedPhone::class], instrumentedPackages = ["com.google.android.gms.wearable"])
    fun pauseAndStopOnTheWatchReachTheRunThePhoneStarted() {
        PairedPhone.sent.clear()
        val run = RunController(app, scope).apply { registerReceiver() }
        // setPackage keeps the broadcast inside this app, where the receiver registered above
        // takes the phone run's state for match p1.
        app.sendBroadcast(Intent(WearRunService.ACTION_STATE).setPackage(app.packageName)
            .putExtra(WearRunService.EXTRA_STATE_JSON, """{"matchId":"p1","elapsedSec":5}"""))
        until { run.state.value.running }
        run.togglePause()
        run.stopRun()
        until { PairedPhone.sent.size == 2 }
        assertEquals(setOf("/footairun/run/command"), PairedPhone.sent.map { it.first }.toSet())
        // The regex pulls the cmd value out of each message's JSON; the order shows pause was sent
        // before stop.
        assertEquals(listOf("PAUSE", "STOP"), PairedPhone.sent.map { Regex("\"cmd\":\"(\\w+)\"").find(it.second)!!.groupValues[1] })
        assertEquals(WearRunService.ACTION_PAUSE, shadowOf(app).nextStartedService.action)
        assertEquals(WearRunService.ACTION_STOP, shadowOf(app).nextStartedService.action)
    }
}
