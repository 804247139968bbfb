/*
 * Records a soccer match from MatchActivity through LocationService, with LocationServices and
 * Wearable both mocked statically. The test captures the location callback and plays three GPS
 * fixes, then puts a watch batch into WearTrackBuffer and stops the match. It checks the creation
 * and track requests, the fixes stored through Room and drawn on the Naver map, and the merged
 * order of watch and phone points. It also checks that the stored rows and ActiveMatch are cleared
 * after the upload.
 */
package me.minebex.app.ui

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.PutDataRequest
import com.google.android.gms.wearable.Wearable
import com.google.gson.JsonParser
import com.naver.maps.map.MapFragment
import com.naver.maps.map.NaverMap
import com.naver.maps.map.overlay.PathOverlay
import kotlinx.coroutines.runBlocking
import me.minebex.app.R
import me.minebex.app.awaitMain
import me.minebex.app.bound
import me.minebex.app.data.AppDatabase
import me.minebex.app.databinding.ActivityMatchBinding
import me.minebex.app.location.LocationService
import me.minebex.app.routes
import me.minebex.app.sync.ActiveMatch
import me.minebex.app.sync.WearTrackBuffer
import me.minebex.shared.json
import me.minebex.shared.network.TrackPoint
import me.minebex.shared.startBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito.atLeastOnce
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.verify
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Record a match on the phone (SCOPE job 4): GPS played by the test, the watch's batch merged. */
@RunWith(RobolectricTestRunner::class)
class MatchActivityTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = startBackend()

    @After fun stop() = server.shutdown()

    @Test fun recordsFixesMergesTheWatchBatchUploadsAndOpensTheResult() {
        // The track route is listed first because "POST /api/matches" is also a prefix of the
        // track path, and routes takes the first prefix that matches.
        server.dispatcher = routes(
            "POST /api/matches/m1/track" to { json("""{"matchId":"m1","analytics":{"totalDistanceKm":0.2}}""") },
            "POST /api/matches" to { json("""{"matchId":"m1","startedAt":null,"status":"RECORDING"}""") },
        )
        // The location permission is granted before the screen is built.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val fused = mock(FusedLocationProviderClient::class.java)
        val dataClient = mock(DataClient::class.java)
        // The nested use blocks close both static mocks when the test ends, even on failure.
        mockStatic(LocationServices::class.java).use { gps ->
            mockStatic(Wearable::class.java).use { wear ->
                gps.`when`<FusedLocationProviderClient> {
                    LocationServices.getFusedLocationProviderClient(any(Context::class.java))
                }.thenReturn(fused)
                wear.`when`<DataClient> { Wearable.getDataClient(any(Context::class.java)) }.thenReturn(dataClient)

                val screen = Robolectric.buildActivity(MatchActivity::class.java).setup().get()
                val b = screen.bound(ActivityMatchBinding::bind)
                // The toggle creates match m1 on the backend and then starts LocationService with
                // match_id m1.
                b.btnToggle.performClick()
                val start = awaitMain { shadowOf(app).nextStartedService }
                assertEquals("m1", start.getStringExtra("match_id"))
                assertTrue(ActiveMatch.isRecording("m1"))
                // The creation request is the first one the backend received.
                assertEquals("""{"title":"경기"}""", server.takeRequest().body.readUtf8())

                // The GPS's part: three fixes about 1 s and 5.6 m apart (the service stamps real time).
                val service = Robolectric.buildService(LocationService::class.java, start).create().startCommand(0, 1).get()
                val callback = ArgumentCaptor.forClass(LocationCallback::class.java)
                verify(fused).requestLocationUpdates(any(LocationRequest::class.java), callback.capture(), any(Looper::class.java))
                // Taken before the first fix, so the watch points stamped t0 − 60 s and t0 − 30 s
                // are older than every phone fix.
                val t0 = System.currentTimeMillis()
                for (i in 0..2) {
                    // The sleeps are real because the service stamps each fix with the wall clock,
                    // not the looper clock.
                    if (i > 0) Thread.sleep(1_000)
                    callback.value.onLocationResult(LocationResult.create(listOf(Location("gps").apply {
                        latitude = 37.5 + i * 0.00005; longitude = 127.0; accuracy = 5f
                    })))
                    shadowOf(Looper.getMainLooper()).idle()
                }
                val dao = AppDatabase.get(app).trackDao()
                // Room writes happen off the main thread, so the test waits until all three rows
                // for m1 are stored.
                awaitMain { runBlocking { dao.countFor("m1") } == 3 }
                // Each 0.00005° step of latitude is about 5.6 m, so two steps give about 11 m,
                // shown as 0.011 km.
                assertEquals("0.011 km", b.tvDistance.text.toString())
                val map = mapOf(screen)
                // A single path overlay holds the three phone fixes.
                assertEquals(3, map.overlays.filterIsInstance<PathOverlay>().single().coords.size)

                // The watch's batch, from before the phone's first fix.
                WearTrackBuffer.addChunk("m1", 1, 70, listOf(
                    TrackPoint(37.49, 127.0, t0 - 60_000, 4f, "wear"),
                    TrackPoint(37.495, 127.0, t0 - 30_000, 4f, "wear"),
                ))
                b.btnToggle.performClick()
                // Robolectric only records the stop request, so the test ends the built service
                // itself.
                service.onDestroy()
                val next = awaitMain { shadowOf(app).nextStartedActivity }
                assertEquals(ResultActivity::class.java.name, next.component?.className)
                assertEquals("m1", next.getStringExtra("matchId"))
                // The second request taken here is the track upload.
                val points = JsonParser.parseString(server.takeRequest().body.readUtf8()).asJsonObject
                    .getAsJsonArray("points").map { it.asJsonObject.get("src").asString }
                // The points are merged by time: the two older watch points come before the three
                // phone fixes.
                assertEquals(listOf("wear", "wear", "phone", "phone", "phone"), points)
                // After the upload, the stored phone fixes are deleted and ActiveMatch no longer
                // holds a match.
                assertEquals(0, runBlocking { dao.countFor("m1") })
                assertEquals(null, ActiveMatch.matchId)

                val told = ArgumentCaptor.forClass(PutDataRequest::class.java)
                verify(dataClient, atLeastOnce()).putDataItem(told.capture())
                // Every data item sent to the watch went to the active-match path.
                assertEquals(listOf("/footairun/match/active"), told.allValues.map { it.uri.path }.distinct())
            }
        }
    }

    /**
     * getMapAsync hands the map to a callback; awaitMain idles the main looper until the callback
     * has run and set map.
     */
    private fun mapOf(screen: MatchActivity): NaverMap {
        var map: NaverMap? = null
        (screen.supportFragmentManager.findFragmentById(R.id.mapMatch) as MapFragment).getMapAsync { map = it }
        return awaitMain { map }
    }
}
