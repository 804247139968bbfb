/*
 * Checks the phone-side rules for four areas: merging watch and phone track points, completing
 * chunked watch uploads, labelling and ordering matches by time, and wording auth errors. Each
 * test builds small inputs and compares exact results. The buffer test works on shared state kept
 * under one key, so its calls must run in the order shown. The time test switches the default zone
 * to Asia/Seoul and restores it in finally, since the labels use local time.
 */
package me.minebex.app

import java.io.IOException
import java.util.TimeZone
import me.minebex.app.location.TrackMerger
import me.minebex.app.network.MatchSummary
import me.minebex.app.sync.WearTrackBuffer
import me.minebex.app.ui.AuthErrors
import me.minebex.app.ui.MatchTimeFormat
import me.minebex.shared.network.TrackPoint
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response

/** The rules the phone's jobs rest on: merge, chunk completion, list times, error wording. */
class PhoneRulesTest {
    /**
     * Builds a point at a fixed position; only the time and the source vary.
     */
    private fun p(t: Long, src: String) = TrackPoint(37.5, 127.0, t, 5f, src)

    @Test fun trackMergerKeepsEveryWatchPointAndFillsOnlyUncoveredTimesFromThePhone() {
        val phone = listOf(p(20_000, "phone"), p(0, "phone"), p(9_000, "phone"), p(16_000, "phone"))
        // With no watch points, the phone points come back sorted by time, and the counts are 0
        // watch and 4 phone.
        assertEquals(TrackMerger.Result(phone.sortedBy { it.t }, false, 0, 4), TrackMerger.merge(emptyList(), phone))

        // Watch at 6 s and 12 s: the phone's 9 s and 16 s fall within 5 s of one and are dropped.
        val merged = TrackMerger.merge(listOf(p(12_000, "wear"), p(6_000, "wear")), phone)
        // Phone 0 s and 20 s are 6 s and 8 s from the nearest watch point, so they stay, and the
        // result is in time order.
        assertEquals(listOf(0L to "phone", 6_000L to "wear", 12_000L to "wear", 20_000L to "phone"),
            merged.points.map { it.t to it.src })
        assertEquals(Triple(true, 2, 2), Triple(merged.usedWear, merged.wearCount, merged.phoneCount))
    }

    @Test fun wearTrackBufferIsCompleteAtTheExpectedChunkCount() {
        // The first of two chunks reports incomplete.
        assertFalse(WearTrackBuffer.addChunk("b1", total = 2, weightKg = 70, chunk = listOf(p(1, "wear"))))
        assertFalse(WearTrackBuffer.isComplete("b1"))
        // The second chunk completes the batch, and its weight 72 replaces the earlier 70.
        assertTrue(WearTrackBuffer.addChunk("b1", total = 2, weightKg = 72, chunk = listOf(p(2, "wear"))))
        assertEquals(72, WearTrackBuffer.weightFor("b1"))
        assertEquals(2, WearTrackBuffer.take("b1").size)
        // After take, the key is cleared, so both checks read false.
        assertFalse(WearTrackBuffer.isComplete("b1") || WearTrackBuffer.isWearInvolved("b1"))
    }

    @Test fun matchTimeLabelsAndSortKeysFallBackInOrder() {
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"))
        try {
            fun m(start: String? = null, end: String? = null, date: String? = null, ended: String? = null, dur: Double? = null) =
                MatchSummary("m", "SOCCER", null, date, null, null, null, null, null, null, null, start, end, ended, dur)
            // Both ends given: 10:15Z and 10:52Z show as 19:15~19:52 at +9.
            assertEquals("26년 7월 2일 19:15~19:52", MatchTimeFormat.whenLabel(m("2026-07-02T10:15:00Z", "2026-07-02T10:52:00Z")))
            // Start plus 2220 s gives 19:52, so the duration is used instead of ended, which would
            // give 20:00.
            assertEquals("26년 7월 2일 19:15~19:52", MatchTimeFormat.whenLabel(m("2026-07-02T19:15:00+09:00", ended = "2026-07-02T11:00:00Z", dur = 2220.0)))
            // With no start, date stands in as the start and ended as the end.
            assertEquals("26년 7월 2일 19:15~20:00",
                MatchTimeFormat.whenLabel(m(date = "2026-07-02T10:15:00.000Z", ended = "2026-07-02T11:00:00Z")))
            // Equal start and end give the date alone; an unparseable start gives an empty label.
            assertEquals("26년 7월 2일", MatchTimeFormat.whenLabel(m("2026-07-02T10:15:00Z", "2026-07-02T10:15:00Z")))
            assertEquals("", MatchTimeFormat.whenLabel(m(start = "어제")))

            val byStart = m("2026-07-03T00:00:00Z", date = "2026-07-09T00:00:00Z")
            val byDate = m(date = "2026-07-05T00:00:00Z", ended = "2026-07-01T00:00:00Z")
            val byEnd = m(ended = "2026-07-04T00:00:00Z")
            // The sort key uses start before date and date before ended: byStart sorts by 07-03
            // despite a later date, and m() sorts last with key 0.
            assertEquals(listOf(byDate, byEnd, byStart, m()),
                listOf(m(), byEnd, byDate, byStart).sortedByDescending { MatchTimeFormat.sortKey(it) })
            assertEquals(0L, MatchTimeFormat.sortKey(m()))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test fun authErrorsWordTheStatusTheNetworkOrTheFallback() {
        fun http(code: Int) = HttpException(Response.error<Any>(code, "".toResponseBody()))
        assertEquals("이메일 또는 비밀번호가 올바르지 않거나 로그인이 만료되었습니다.", AuthErrors.message(http(401), "x"))
        assertEquals("이미 가입된 이메일입니다.", AuthErrors.message(http(409), "x"))
        // Server errors append the status code to the generic wording.
        assertEquals("서버에 문제가 있습니다. 잠시 후 다시 시도해 주세요. (HTTP 503)", AuthErrors.message(http(503), "x"))
        // An unlisted status uses the fallback text plus the code.
        assertEquals("가입 실패 (HTTP 418)", AuthErrors.message(http(418), "가입 실패"))
        assertEquals("서버에 연결할 수 없습니다. 네트워크 상태를 확인해 주세요.", AuthErrors.message(IOException("down"), "x"))
        // A non-HTTP, non-IO error gives the fallback text alone.
        assertEquals("가입 실패", AuthErrors.message(IllegalStateException(), "가입 실패"))
    }
}
