/*
 * Feeds mocked watch messages to WearTrackReceiverService through fromWatch and checks what
 * follows. That covers uploads to the backend from startBackend, points left in WearTrackBuffer,
 * the effect of ActiveMatch and rebroadcast intents. The buffer and ActiveMatch are used without
 * an instance, and each test works on its own match ids.
 */
package me.minebex.app.sync

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.wearable.MessageEvent
import com.google.gson.JsonParser
import me.minebex.app.awaitMain
import me.minebex.shared.json
import me.minebex.shared.startBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.mockito.Mockito.`when`
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Receive from the watch (SCOPE job 7): track chunks, start/stop marks, run metrics. */
@RunWith(RobolectricTestRunner::class)
class WearTrackReceiverServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = startBackend()
    /**
     * JUnit makes a new test instance for each test, so each test gets its own created service.
     */
    private val service = Robolectric.buildService(WearTrackReceiverService::class.java).create().get()

    @After fun stop() = server.shutdown()

    private fun fromWatch(path: String, data: String) = service.onMessageReceived(mock(MessageEvent::class.java).also {
        `when`(it.path).thenReturn(path)
        `when`(it.data).thenReturn(data.toByteArray())
    })

    /**
     * total is 2, so a track is complete after chunks 1 and 2. Each chunk carries one point whose
     * time equals its seq.
     */
    private fun chunk(id: String, seq: Int, lat: Double) =
        """{"matchId":"$id","seq":$seq,"total":2,"weightKg":64,"points":[{"lat":$lat,"lng":127.0,"t":$seq,"acc":3.0,"src":"x"}]}"""

    @Test fun completeTrackIsUploadedOnceUnlessThePhoneRecordsThatMatch() {
        server.enqueue(json("""{"matchId":"w1","analytics":{}}"""))
        fromWatch("/footairun/track", chunk("w1", 1, 37.5))
        // The first chunk alone already marks w1 as involving the watch.
        assertTrue(WearTrackBuffer.isWearInvolved("w1"))
        fromWatch("/footairun/track", chunk("w1", 2, 37.6))
        val upload = server.takeRequest()
        assertEquals("/api/matches/w1/track", upload.path)
        val body = JsonParser.parseString(upload.body.readUtf8()).asJsonObject
        assertEquals(64, body.get("weightKg").asInt)
        assertEquals(listOf(37.5, 37.6), body.getAsJsonArray("points").map { it.asJsonObject.get("lat").asDouble })
        // Every point's src, sent as "x", arrives at the backend as "wear".
        assertTrue(body.getAsJsonArray("points").all { it.asJsonObject.get("src").asString == "wear" })
        awaitMain { shadowOf(app).broadcastIntents.any { it.action == MatchEvents.ACTION_MATCH_UPLOADED } }

        // The phone records w2 itself: the watch's points wait in the buffer for its merge.
        ActiveMatch.start("w2")
        fromWatch("/footairun/track", chunk("w2", 1, 37.5))
        fromWatch("/footairun/track", chunk("w2", 2, 37.6))
        // While the phone records w2, its complete track stays buffered instead of being uploaded;
        // take then removes both points.
        assertTrue(WearTrackBuffer.isComplete("w2"))
        assertEquals(2, WearTrackBuffer.take("w2").size)
        ActiveMatch.clear()
        // Only the w1 upload ever reached the backend.
        assertEquals(1, server.requestCount)
    }

    @Test fun aFailedUploadKeepsTheTrackBuffered() {
        // An empty body with status 500 makes the upload fail.
        server.enqueue(json("", 500))
        fromWatch("/footairun/track", chunk("w4", 1, 37.5))
        fromWatch("/footairun/track", chunk("w4", 2, 37.6))
        assertEquals("/api/matches/w4/track", server.takeRequest().path)
        Thread.sleep(300) // the failed upload ends
        // peek reads without removing, so both points are still there, in chunk order.
        assertEquals(listOf(37.5, 37.6), WearTrackBuffer.peek("w4").map { it.lat })
    }

    @Test fun matchMarksAndRunMetricsFromTheWatch() {
        // The start mark carries a trailing space, while the checks use the bare id.
        fromWatch("/footairun/match/start", "w3 ")
        fromWatch("/footairun/match/stop", "w3")
        assertTrue(WearTrackBuffer.isWearInvolved("w3"))
        WearTrackBuffer.clear("w3")

        fromWatch("/footairun/run/metrics", """{"distanceM":1200}""")
        val metrics = shadowOf(app).broadcastIntents.single { it.action == WearTrackReceiverService.ACTION_WEAR_RUN_METRICS }
        // The metrics are rebroadcast only to the app's own package, with the JSON passed on
        // unchanged.
        assertEquals(app.packageName, metrics.`package`)
        assertEquals("""{"distanceM":1200}""", metrics.getStringExtra(WearTrackReceiverService.EXTRA_RUN_METRICS_JSON))
    }
}
