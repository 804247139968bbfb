/*
 * Tests WearDataListenerService by calling its data and message callbacks directly with Mockito
 * mocks of the Wearable types. One test hands it auth data from the phone: the tokens land in
 * TokenStore, a track upload queued earlier in RetransmitQueue is sent, an empty token clears the
 * store, and each change sends one local ACTION_AUTH_CHANGED broadcast. The other checks that the
 * phone's active-match item sets and clears PhoneMatchState and that run commands on the command
 * path start WearRunService with the matching action and extras, while a START without a match id,
 * an unknown command or another path starts nothing.
 */
package me.minebex.wear.sync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.MessageEvent
import kotlinx.coroutines.runBlocking
import me.minebex.shared.data.TokenStore
import me.minebex.shared.network.TrackPoint
import me.minebex.wear.Backend
import me.minebex.wear.app
import me.minebex.wear.resetState
import me.minebex.wear.running.WearRunService
import me.minebex.wear.until
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.mockito.Mockito.`when`
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WearDataListenerServiceTest {
    private lateinit var backend: Backend
    private lateinit var service: WearDataListenerService

    @Before fun setUp() {
        resetState()
        backend = Backend()
        // Only create() runs; no start command is needed, since each test calls the listener
        // callbacks itself.
        service = Robolectric.buildService(WearDataListenerService::class.java).create().get()
    }

    @After fun tearDown() = backend.close()

    /** What the phone's data layer hands over: one changed item at [path]. */
    private fun changed(path: String, fill: DataMap.() -> Unit): DataEventBuffer {
        val item = mock(DataItem::class.java)
        `when`(item.uri).thenReturn(Uri.parse("wear://phone$path"))
        // Data and assets are stubbed so that a DataMap rebuilt from the item's bytes holds what
        // fill put in.
        `when`(item.data).thenReturn(DataMap().apply(fill).toByteArray())
        `when`(item.assets).thenReturn(emptyMap())
        `when`(item.freeze()).thenReturn(item)
        val event = mock(DataEvent::class.java)
        `when`(event.type).thenReturn(DataEvent.TYPE_CHANGED)
        `when`(event.dataItem).thenReturn(item)
        // The buffer hands out one and the same iterator object, so it can be walked only once.
        return mock(DataEventBuffer::class.java).also { `when`(it.iterator()).thenReturn(mutableListOf(event).iterator()) }
    }

    private fun command(json: String, path: String = "/footairun/run/command") = service.onMessageReceived(
        mock(MessageEvent::class.java).also {
            `when`(it.path).thenReturn(path)
            `when`(it.data).thenReturn(json.toByteArray())
        }
    )

    @Test fun phoneTokensAreAdoptedThenClearedAndTheQueueIsFlushed() {
        var notices = 0
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context?, i: Intent?) { notices++ }
        }, IntentFilter(WearDataListenerService.ACTION_AUTH_CHANGED))
        // A pending upload for match m9 is queued before the auth change; the wait below expects
        // it sent afterward.
        runBlocking { RetransmitQueue.enqueue(app, "m9", null, listOf(TrackPoint(37.5, 127.0, 1L, 5f, "wear")), 70, null) }
        backend["POST /api/matches/m9/track"] = "{}"
        val store = TokenStore(app)

        service.onDataChanged(changed("/footairun/auth") {
            putString("accessToken", "a1"); putString("refreshToken", "r1"); putString("email", "e@x.y"); putInt("expiresIn", 3600)
        })
        assertEquals(listOf("a1", "r1", "e@x.y"), listOf(store.accessToken, store.refreshToken, store.email))
        until { runBlocking { RetransmitQueue.pendingCount(app) } == 0 }
        assertEquals(1, backend.count("POST /api/matches/m9/track"))

        service.onDataChanged(changed("/footairun/auth") { putString("accessToken", "") })
        assertNull(store.accessToken)
        assertNull(store.refreshToken)
        // LocalBroadcastManager delivers sendBroadcast calls through a main-looper handler, so the
        // notices are counted only after idling.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(2, notices)
    }

    @Test fun phonesActiveMatchAndRunCommandsReachTheWatch() {
        service.onDataChanged(changed("/footairun/match/active") { putString("matchId", "pm"); putBoolean("active", true) })
        assertEquals("pm", PhoneMatchState.activeMatchId())
        service.onDataChanged(changed("/footairun/match/active") { putString("matchId", "pm"); putBoolean("active", false) })
        assertNull(PhoneMatchState.activeMatchId())

        command("""{"cmd":"START","matchId":"p1","planId":"tenk","week":2,"session":3}""")
        val start = shadowOf(app).nextStartedService
        assertEquals(WearRunService.ACTION_START, start.action)
        // The START command's matchId, planId, week and session travel as the match_id, plan_id,
        // week and session extras.
        assertEquals(listOf<Any?>("p1", "tenk", 2, 3), listOf(start.getStringExtra("match_id"), start.getStringExtra("plan_id"),
            start.getIntExtra("week", 0), start.getIntExtra("session", 0)))
        command("""{"cmd":"SKIP"}""")
        assertEquals(WearRunService.ACTION_SKIP, shadowOf(app).nextStartedService.action)
        // Each of these three must be ignored: the earlier intents were already taken off the
        // queue, so any new start would show at the null check.
        command("""{"cmd":"START"}""") // no match id
        command("""{"cmd":"DANCE"}""")
        command("""{"cmd":"STOP"}""", path = "/footairun/other")
        assertNull(shadowOf(app).nextStartedService)
    }
}
