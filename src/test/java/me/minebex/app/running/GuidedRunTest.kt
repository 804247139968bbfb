/*
 * Drives a free or guided run end to end under Robolectric. RunActivity is clicked, and the
 * service intent it starts is taken from the shadow application and handed to a RunTrackingService
 * that the test builds. Fixes go in through the LocationCallback captured from a mocked fused
 * client, and uploads are read back from the backend started by startBackend. The service's
 * progress is read from its newest ACTION_STATE broadcast, so each state check follows a step that
 * lets it broadcast. Every test shares the application, that backend and a static LocationServices
 * mock. setUp installs the mock before any screen or service exists, and tearDown closes it.
 */
package me.minebex.app.running

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Looper
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.wearable.MessageEvent
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import me.minebex.app.R
import me.minebex.app.sync.MatchEvents
import me.minebex.app.sync.WearTrackReceiverService
import me.minebex.app.ui.RunActivity
import me.minebex.shared.json
import me.minebex.shared.running.BuiltInPlans
import me.minebex.shared.startBackend
import me.minebex.shared.sync.RunCommand
import me.minebex.shared.sync.RunLiveMetrics
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.any
import org.mockito.MockedStatic
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Guided run on the phone (SCOPE job 6): screen → service → GPS played here → backend. */
@RunWith(RobolectricTestRunner::class)
class GuidedRunTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Queued responses answer the app's requests in the order they arrive, so each test enqueues
     * them in the order its flow makes the calls.
     */
    private val server = startBackend()
    /**
     * The static mock returns this client for whatever context asks, so the service's location
     * request lands here and its callback can be captured.
     */
    private val fused = mock(FusedLocationProviderClient::class.java)
    /**
     * A static mock belongs to the thread that opened it and must be closed after each test, so
     * setUp opens a fresh one for every test.
     */
    private lateinit var gps: MockedStatic<LocationServices>

    @Before fun setUp() {
        // The permission is granted before the screen or service starts, so the location
        // permission check passes and the service goes on to request updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        gps = mockStatic(LocationServices::class.java)
        gps.`when`<FusedLocationProviderClient> {
            LocationServices.getFusedLocationProviderClient(any(Context::class.java))
        }.thenReturn(fused)
    }

    @After fun tearDown() {
        // If it is not closed, the next test's mockStatic on this thread fails, because a static
        // mock of the class is still registered.
        gps.close()
        server.shutdown()
    }

    @Test fun freeRunWithFixesPausedAndStoppedUploadsTrackAndSplits() {
        // The three answers go, in order, to the match creation, the track upload and the splits
        // upload checked below; a different upload order would hand each request the wrong body.
        server.enqueue(json("""{"matchId":"r1","sport":"RUNNING"}"""))
        server.enqueue(json("""{"matchId":"r1"}"""))
        server.enqueue(json("""{"matchId":"r1","saved":2}"""))
        val screen = Robolectric.buildActivity(RunActivity::class.java).setup()
        // Returns the service started with the very intent the screen produced, after the creation
        // request has been answered.
        val service = startFromScreen(screen)
        val create = server.takeRequest()
        assertEquals("/api/matches", create.path)
        assertEquals("RUNNING", body(create)["sport"].asString)

        val gpsCallback = ArgumentCaptor.forClass(LocationCallback::class.java)
        // The captured callback stands in for the GPS for the rest of the test.
        verify(fused).requestLocationUpdates(any(LocationRequest::class.java), gpsCallback.capture(), any(Looper::class.java))
        // 30 fixes 40 m apart northwards: about 1.16 km, one full split and a partial one.
        for (i in 0 until 30) {
            // 0.00036° of latitude is about 40 m, so fix i lies about i × 40 m north of the first.
            // idleFor moves the looper clock on one second per fix, so the service's timed
            // main-thread work runs between fixes.
            gpsCallback.value.onLocationResult(fix(37.5 + i * 0.00036))
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        }
        val running = lastState()
        // 29 gaps of about 40 m give roughly 1160 m, so only the first kilometre is a complete
        // split.
        assertTrue(running.distanceM in 1100.0..1200.0)
        assertEquals(1, running.splitCount)
        assertTrue(screen.get().findViewById<TextView>(R.id.tvElapsed)!!.text.isNotEmpty())

        click(screen, R.id.btnPause)
        // Robolectric only records startService, so the pause intent the screen sent has to be
        // passed to the service by hand.
        forward(service)
        assertTrue(lastState().paused)
        assertEquals("다시 시작", screen.get().findViewById<Button>(R.id.btnPause)!!.text.toString())
        // The uploaded track later holds exactly the 30 fixes sent before the pause, which shows
        // this one was not added.
        gpsCallback.value.onLocationResult(fix(37.6)) // dropped while paused
        // The watch's own run metrics, re-broadcast by WearTrackReceiverService, show on the screen.
        app.sendBroadcast(Intent(WearTrackReceiverService.ACTION_WEAR_RUN_METRICS).setPackage(app.packageName)
            .putExtra(WearTrackReceiverService.EXTRA_RUN_METRICS_JSON, """{"matchId":"r1","distanceM":1500,"heartRate":150}"""))
        // Runs the screen's receiver for the broadcast just sent.
        shadowOf(Looper.getMainLooper()).idle()
        // 1500 m should show as 1.50 km, followed somewhere by the heart rate 150; the unescaped
        // dot matches any character.
        assertTrue(screen.get().findViewById<TextView>(R.id.tvMessage)!!.text.contains(Regex("1.50 km.*150")))

        click(screen, R.id.btnToggle)
        forward(service)
        assertTrue(lastState().finished)

        // The timed takeRequest returns null if nothing arrives within 10 s, and the !! turns that
        // into a failure.
        val track = server.takeRequest(10, TimeUnit.SECONDS)!!
        assertEquals("/api/matches/r1/track", track.path)
        assertEquals(30, body(track)["points"].asJsonArray.size())
        val splits = server.takeRequest(10, TimeUnit.SECONDS)!!
        assertEquals("/api/matches/r1/splits", splits.path)
        val sent = body(splits)["splits"].asJsonArray.map { it.asJsonObject }
        assertEquals(listOf(1, 2), sent.map { it["splitNo"].asInt })
        // The first split covers the whole first kilometre; the second covers the remaining ~160
        // m, so it is partial.
        assertEquals(listOf(false, true), sent.map { it["partial"].asBoolean })
        awaitMain { shadowOf(app).broadcastIntents.any { it.action == MatchEvents.ACTION_MATCH_UPLOADED } }
        // The service ends itself after its uploads; waiting covers the network threads that are
        // still finishing.
        awaitMain { shadowOf(service).isStoppedBySelf }
    }

    @Test fun weekAndSessionChoicesFollowThePlanAndReachTheService() {
        val screen = Robolectric.buildActivity(RunActivity::class.java).setup()
        val a = screen.get()
        val week = a.findViewById<Spinner>(R.id.spinnerWeek)!!
        val session = a.findViewById<Spinner>(R.id.spinnerSession)!!
        // With no plan chosen, each spinner holds a single entry.
        assertEquals(1 to 1, week.count to session.count)

        click(screen, R.id.radioRun30)
        // The run30 plan offers 8 weeks of 3 sessions, and choosing it refills both spinners.
        assertEquals(8 to 3, week.count to session.count)

        click(screen, R.id.radioTenK)
        assertEquals(4 to 3, week.count to session.count)
        // Spinner positions start at zero: position 3 is week 4, and position 2 below is session
        // 3, matching sessionOf(4, 3). Idling lets the selection listeners run.
        week.setSelection(3); shadowOf(Looper.getMainLooper()).idle()
        session.setSelection(2); shadowOf(Looper.getMainLooper()).idle()
        val chosen = BuiltInPlans.tenK().sessionOf(4, 3)!!
        assertTrue(a.findViewById<TextView>(R.id.tvPlanSummary)!!.text.contains(chosen.summary()))

        // Answers the match creation that the toggle makes before the service starts; this id must
        // reach the service as EXTRA_MATCH_ID.
        server.enqueue(json("""{"matchId":"r2"}"""))
        click(screen, R.id.btnToggle)
        // The start intent is only sent after the network answer arrives, hence awaitMain.
        val start = awaitMain { shadowOf(app).nextStartedService }
        assertEquals(RunTrackingService.ACTION_START, start.action)
        assertEquals("tenk", start.getStringExtra(RunTrackingService.EXTRA_PLAN_ID))
        assertEquals(4, start.getIntExtra(RunTrackingService.EXTRA_WEEK, 0))
        assertEquals(3, start.getIntExtra(RunTrackingService.EXTRA_SESSION, 0))
        assertEquals("r2", start.getStringExtra(RunTrackingService.EXTRA_MATCH_ID))
    }

    @Test fun watchCommandsDriveTheRunningService() {
        val service = Robolectric.buildService(RunTrackingService::class.java, Intent()
            .setAction(RunTrackingService.ACTION_START)
            .putExtra(RunTrackingService.EXTRA_MATCH_ID, "r3")
            .putExtra(RunTrackingService.EXTRA_PLAN_ID, "run30"))
            .create().startCommand(0, 1).get()
        // The run30 plan opens on phase 1 of 17.
        assertEquals(1 to 17, lastState().let { it.phaseNo to it.phaseTotal })
        val watch = Robolectric.buildService(WearTrackReceiverService::class.java).create().get()
        // Builds a message event the way the watch sends a RunCommand. The receiver turns it into
        // a service intent, and forward passes that intent to the running service.
        fun fromWatch(cmd: String) {
            val e = mock(MessageEvent::class.java)
            `when`(e.path).thenReturn("/footairun/run/command")
            `when`(e.data).thenReturn(Gson().toJson(RunCommand(cmd, "r3")).toByteArray())
            watch.onMessageReceived(e)
            forward(service)
        }
        fromWatch("PAUSE"); assertTrue(lastState().paused)
        fromWatch("RESUME"); assertTrue(!lastState().paused)
        // SKIP moves the phase from 1 to 2.
        fromWatch("SKIP"); assertEquals(2, lastState().phaseNo)
        fromWatch("STOP"); assertTrue(lastState().finished)
        awaitMain { shadowOf(service).isStoppedBySelf }

        // A command with no run behind it ends a fresh service at once.
        val idle = Robolectric.buildService(RunTrackingService::class.java,
            Intent().setAction(RunTrackingService.ACTION_PAUSE)).create().startCommand(0, 1).get()
        // No wait is needed here: the service stops itself within the start command.
        assertTrue(shadowOf(idle).isStoppedBySelf)
    }

    private fun startFromScreen(screen: ActivityController<RunActivity>): RunTrackingService {
        // The click sends the match creation request off the main thread, and the service intent
        // follows its answer, hence awaitMain.
        click(screen, R.id.btnToggle)
        val start = awaitMain { shadowOf(app).nextStartedService }
        return Robolectric.buildService(RunTrackingService::class.java, start).create().startCommand(0, 1).get()
    }

    /** Hands the service the next intent that the screen or the watch receiver started. */
    private fun forward(service: RunTrackingService) {
        // nextStartedService pops one recorded intent, so each call must follow exactly one action
        // that starts the service.
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun click(screen: ActivityController<RunActivity>, id: Int) {
        screen.get().findViewById<android.view.View>(id)!!.performClick()
        // Idling runs whatever the click posted to the main looper before the caller checks its
        // effects.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Robolectric keeps every broadcast in order, so the last ACTION_STATE is the newest state;
     * last throws if the service has broadcast none yet.
     */
    private fun lastState(): RunLiveMetrics = Gson().fromJson(
        shadowOf(app).broadcastIntents.last { it.action == RunTrackingService.ACTION_STATE }
            .getStringExtra(RunTrackingService.EXTRA_STATE_JSON), RunLiveMetrics::class.java)

    /**
     * Only latitude changes between fixes, so every distance is purely north–south; each fix
     * reports the same 5 m accuracy.
     */
    private fun fix(lat: Double) = LocationResult.create(listOf(Location("gps").apply {
        latitude = lat; longitude = 127.0; accuracy = 5f
    }))

    /**
     * Reading the recorded body drains it, so call this once per request.
     */
    private fun body(r: RecordedRequest) = JsonParser.parseString(r.body.readUtf8()).asJsonObject

    /** Lets the main looper and the network threads run until [get] gives a value. */
    private fun <T : Any> awaitMain(get: () -> T?): T {
        // Up to 500 rounds with 20 ms sleeps, about 10 s, before it times out.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.takeIf { it != false }?.let { return it }
            // The sleep gives background threads, such as network calls, time to progress between
            // idles.
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }
}
