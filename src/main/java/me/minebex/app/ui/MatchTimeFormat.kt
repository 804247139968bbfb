/*
 * Turns MatchSummary's ISO-8601 strings into a Korean date/time label and a numeric sort key.
 * parseIso tries each of four patterns and gives null for blank or unparsable text. whenLabel and
 * sortKey then fall back through other fields in the order their comments give. Formatters are
 * built per call, never shared.
 */
package me.minebex.app.ui

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import me.minebex.app.network.MatchSummary

/**
 * 경기 목록/서버 필드에서 실제 트래킹 시작~종료 시간을 만든다.
 * 시작: trackStartAt → date, 종료: trackEndAt → 시작 + durationSec → endedAt.
 */
object MatchTimeFormat {

    /** e.g. "26년 7월 2일 19:15~19:52" */
    fun whenLabel(m: MatchSummary): String {
        // No parseable start gives an empty label, which the adapter treats as "hide".
        val start = parseIso(m.trackStartAt) ?: parseIso(m.date) ?: return ""
        // Example: start 19:15 with durationSec 2220 and no trackEndAt gives an end of 19:52.
        val end = parseIso(m.trackEndAt)
            ?: m.durationSec?.takeIf { it > 0 }?.let { Date(start.time + (it * 1000).toLong()) }
            ?: parseIso(m.endedAt)
        val datePart = dateFmt().format(start)
        // A missing end, or one not after the start, leaves only the date.
        if (end == null || end.time <= start.time) return datePart
        return "$datePart ${timeFmt().format(start)}~${timeFmt().format(end)}"
    }

    /** 정렬용 시각 (ms): trackStartAt → date → endedAt */
    fun sortKey(m: MatchSummary): Long {
        // If nothing parses, the key is 0, so the match orders before every dated one.
        val d = parseIso(m.trackStartAt) ?: parseIso(m.date) ?: parseIso(m.endedAt)
        return d?.time ?: 0L
    }

    /**
     * Output uses the default time zone, so UTC inputs are shown as local times.
     */
    private fun dateFmt(): SimpleDateFormat = SimpleDateFormat("yy년 M월 d일", Locale.KOREA)
    private fun timeFmt(): SimpleDateFormat = SimpleDateFormat("HH:mm", Locale.KOREA)

    private fun parseIso(s: String?): Date? {
        if (s.isNullOrBlank()) return null
        val patterns = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
        )
        for (p in patterns) {
            try {
                val f = SimpleDateFormat(p, Locale.US).apply {
                    // The quoted 'Z' is only literal text, so UTC must be set or the time would be
                    // read as local.
                    if (p.endsWith("'Z'")) timeZone = TimeZone.getTimeZone("UTC")
                }
                // The first pattern that parses wins.
                return f.parse(s)
            } catch (_: Exception) {
            }
        }
        return null
    }
}
