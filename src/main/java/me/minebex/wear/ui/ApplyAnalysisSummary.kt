/*
 * Waits delayMs, fetches analytics for the match and optional quarter once on the IO dispatcher,
 * and writes the joined summary into _state; if the fetch throws, it returns without changing the
 * summary.
 */
package me.minebex.wear.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import me.minebex.shared.network.ApiClient

/**
 * delayMs만큼 대기 후 분석 결과 1회 조회해 요약 갱신. 실패하면 요약 갱신 안 함.
 */
internal suspend fun MatchController.applyAnalysisSummary(delayMs: Long, matchId: String, quarterId: String?) {
    // A zero or negative delay fetches at once.
    if (delayMs > 0) delay(delayMs)
    val analytics = withContext(Dispatchers.IO) {
        try {
            ApiClient.get(appContext).analytics(matchId, quarterId)
        } catch (e: Exception) {
            null
        }
    } ?: return
    val parts = mutableListOf<String>()
    parts += "${analytics.totalDistanceKm}km"
    parts += "최고 ${analytics.maxSpeedKmh}km/h"
    parts += "스프린트 ${analytics.sprintCount}"
    // Heart-rate parts appear only when conditionSummary and that value are non-null; e.g. values
    // 5.2, 28.1 and 4 with no heart data give "5.2km · 최고 28.1km/h · 스프린트 4".
    analytics.conditionSummary?.avgHeartRate?.let { parts += "♥평균 $it" }
    analytics.conditionSummary?.maxHeartRate?.let { parts += "최대 $it" }
    _state.value = _state.value.copy(analysisSummary = parts.joinToString(" · "))
}
