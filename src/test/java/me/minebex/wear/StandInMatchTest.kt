/*
 * Runs the watch end to end against a local backend started by startServer on the test port. Plain
 * API calls create and confirm a coach account, log in, and create and start a quarter.
 * MatchController then polls until it is assigned that quarter and starts recording. The location
 * service stores three GPS fixes in TrackDatabase. After the quarter is stopped, polling again
 * makes the controller upload the track itself and fetch an analysis summary, which must agree
 * with the backend's analytics.
 */
package me.minebex.wear

import android.Manifest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import me.minebex.shared.data.TokenStore
import me.minebex.shared.data.TrackDatabase
import me.minebex.shared.network.ApiClient
import me.minebex.shared.network.ConfirmRequest
import me.minebex.shared.network.CreateMatchRequest
import me.minebex.shared.network.CreateQuarterRequest
import me.minebex.shared.network.LoginRequest
import me.minebex.shared.network.SignupRequest
import me.minebex.stub.backend.Auth
import me.minebex.stub.backend.startServer
import me.minebex.wear.location.WearLocationService
import me.minebex.wear.ui.MatchController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The watch against the backend stand-in: the coach's quarter, GPS, no phone, direct upload, analysis. */
@RunWith(RobolectricTestRunner::class)
class StandInMatchTest {
    @Test fun coachsQuarterIsRecordedUploadedDirectlyAndAnalysed() = runBlocking {
        resetState()
        // Clears the cached ApiClient, as startBackend does, so the client binds to this test's
        // application.
        ApiClient::class.java.getDeclaredField("api").apply { isAccessible = true }.set(ApiClient, null)
        val server = startServer(System.getProperty("test.backendPort").toInt())
        // Uses the main dispatcher with a SupervisorJob, so a failing child does not cancel the
        // controller's other jobs. The scope is cancelled in the finally block.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        try {
            val api = ApiClient.get(app)
            api.signup(SignupRequest("coach@x.y", "passw0rd", "Coach"))
            // Reads the confirmation code from the server's user table.
            api.confirm(ConfirmRequest("coach@x.y", Auth.users.getValue("coach@x.y").code))
            val login = api.login(LoginRequest("coach@x.y", "passw0rd"))
            // The tokens are stored so that later authenticated calls have a session.
            TokenStore(app).saveTokens(login.accessToken, null, login.refreshToken, login.expiresIn)
            val match = api.createMatch(CreateMatchRequest("연습", null)).matchId
            val quarter = api.createQuarter(match, CreateQuarterRequest("1쿼터", 10)).quarterId
            // The quarter must be running before polling so that the controller picks it up as
            // assigned.
            api.startQuarter(quarter)

            // Granted before recording starts.
            grant(Manifest.permission.ACCESS_FINE_LOCATION)
            val c = MatchController(app, scope)
            c.startQuarterPolling()
            until { c.state.value.assignedQuarter?.quarterId == quarter }
            // Recording can begin only after the quarter is assigned.
            c.startMatch()
            until { c.state.value.recording }
            Gps().use { gps ->
                val service = Robolectric.buildService(WearLocationService::class.java, shadowOf(app).nextStartedService)
                    .create().startCommand(0, 1)
                // About 4.4 m a second (the service stamps fixes with the real clock): a jog.
                for (i in 0..2) {
                    if (i > 0) Thread.sleep(1_000)
                    gps.fix(37.5, 127.0 + i * 0.00005)
                }
                // Waits until all three fixes are stored for this match.
                until { runBlocking { TrackDatabase.get(app).trackDao().countFor(match) } == 3 }
                service.destroy()
            }

            // After the backend ends the quarter, a new round of polling makes the controller stop
            // and upload.
            api.stopQuarter(quarter)
            c.startQuarterPolling()
            until { c.state.value.analysisSummary != null }
            assertEquals(false, c.state.value.recording)
            // With no phone connected, the upload went straight from the watch.
            assertEquals("폰 미연결 → 워치에서 직접 업로드 완료!", c.state.value.message)
            val analysis = api.analytics(match, quarter)
            assertEquals(3, analysis.pointCount)
            assertTrue("$analysis", analysis.totalDistanceKm > 0.0)
            // The summary starts with the backend's distance as Kotlin prints the Double, followed
            // by km.
            assertTrue(c.state.value.analysisSummary!!, c.state.value.analysisSummary!!.startsWith("${analysis.totalDistanceKm}km"))
        } finally {
            // Runs even when an assertion fails, so the port and the main-thread jobs are
            // released.
            scope.cancel()
            server.stop(0)
        }
    }
}
