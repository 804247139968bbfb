/*
 * Checks MainActivity's records list against answers served by routes. It covers the newest-first
 * order and the limit of ten, reloading on an uploaded-match broadcast, polling, the sport tabs,
 * and the start and logout buttons. The soccer answer is rebuilt from the soccer field on every
 * request, so changing that field changes what later reloads receive.
 */
package me.minebex.app.ui

import android.app.Application
import android.os.Looper
import android.view.View
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.util.concurrent.CountDownLatch
import me.minebex.app.awaitMain
import me.minebex.app.bound
import me.minebex.app.data.TokenStore
import me.minebex.app.databinding.ActivityMainBinding
import me.minebex.app.routes
import me.minebex.app.sync.MatchEvents
import me.minebex.shared.json
import me.minebex.shared.startBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Records list (SCOPE job 3): newest ten, new-record notice, polling, tabs, start, logout. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = startBackend()
    /**
     * Shuffled so the server's order is random; the newest-first order on screen then comes from
     * the screen's own sort.
     */
    private var soccer = (1..12).shuffled()

    @After fun stop() = server.shutdown()

    /**
     * day sets the id, the title and the day in trackStartAt; %02d keeps it at two digits, so day
     * 3 becomes 03.
     */
    private fun match(day: Int) =
        """{"matchId":"m$day","title":"경기 $day","date":null,"distanceKm":1.5,"maxSpeedKmh":20.0,""" +
            """"avgSpeedKmh":8.0,"sprintCount":2,"calories":100.0,"trackStartAt":"2026-07-${"%02d".format(day)}T10:00:00Z"}"""

    @Test fun newestTenThenNoticeOnUploadAndPollingThenTabsStartAndLogout() {
        // The soccer route answers only when the query asks for limit=10; any other soccer request
        // falls through to 404.
        server.dispatcher = routes(
            "GET /api/matches?sport=SOCCER&limit=10" to { json("""{"matches":[${soccer.joinToString(",") { match(it) }}]}""") },
            "GET /api/matches?sport=RUNNING" to { json("""{"matches":[]}""") },
        )
        // The user is signed in before the screen is built.
        TokenStore(app).accessToken = "a1"
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val b = screen.bound(ActivityMainBinding::bind)
        val adapter = b.recycler.adapter!!
        awaitMain { adapter.itemCount == 10 }
        fun title(i: Int) = title(b, i)
        // Of days 1 to 12, the newest ten by start time are 12 down to 3, so position 0 is day 12
        // and position 9 is day 3.
        assertEquals(listOf("경기 12", "경기 3"), listOf(title(0), title(9)))
        // The first load fills the list without calling its records new.
        assertEquals(View.GONE, b.tvRefreshInfo.visibility)

        // Day 13 is now the newest record the server returns.
        soccer = soccer + 13
        MatchEvents.notifyUploaded(app, "m13")
        awaitMain { b.tvRefreshInfo.visibility == View.VISIBLE }
        // The notice counts exactly one new record.
        assertEquals("새 경기 기록 1건을 불러왔습니다.", b.tvRefreshInfo.text.toString())
        assertEquals("경기 13", title(0))

        val before = server.requestCount
        // Moving the looper clock on by 20 s must trigger at least one more request through
        // polling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        awaitMain { server.requestCount > before }

        b.sportTabs.getTabAt(1)!!.select()
        awaitMain { b.tvEmpty.visibility == View.VISIBLE }
        // The running route returns no matches, so the empty state shows.
        assertTrue(b.tvEmpty.text.startsWith("아직 러닝 기록이 없습니다."))
        b.btnStart.performClick()
        // On the running tab, start opens RunActivity; on the soccer tab, it opens MatchActivity.
        assertEquals(RunActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        b.sportTabs.getTabAt(0)!!.select()
        b.btnStart.performClick()
        assertEquals(MatchActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        b.btnLogout.performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        // Logout finishes the screen and clears the sign-in.
        assertTrue(screen.isFinishing && !TokenStore(app).isLoggedIn)
    }

    @Test fun aTabSwitchDuringALoadShowsTheNewTabsRecords() {
        // Holds back the soccer answer until after the tab switch, so it arrives late.
        val answer = CountDownLatch(1)
        server.dispatcher = routes(
            "GET /api/matches?sport=SOCCER" to { answer.await(); json("""{"matches":[${match(1)}]}""") },
            "GET /api/matches?sport=RUNNING" to { json("""{"matches":[${match(2)}]}""") },
        )
        TokenStore(app).accessToken = "a1"
        val b = Robolectric.buildActivity(MainActivity::class.java).setup().get().bound(ActivityMainBinding::bind)
        // Waits until the soccer request is in flight before switching tabs.
        awaitMain { server.requestCount == 1 }
        b.sportTabs.getTabAt(1)!!.select()
        answer.countDown()
        val adapter = b.recycler.adapter!!
        // Two requests in all, and the late soccer answer for day 1 must not replace the running
        // list of one record.
        awaitMain { server.requestCount == 2 && adapter.itemCount == 1 }
        assertEquals("경기 2", title(b, 0))
    }

    private fun title(b: ActivityMainBinding, i: Int): String {
        val adapter = b.recycler.adapter!!
        // A fresh holder bound at position i gives the title without depending on the RecyclerView
        // having laid out rows.
        return (adapter.createViewHolder(b.recycler, 0) as MatchAdapter.VH)
            .also { adapter.onBindViewHolder(it, i) }.title.text.toString()
    }
}
