/*
 * Persists the GPS tracking mode and the metric sampling mode as strings in a private
 * SharedPreferences file and maps them to millisecond intervals. The interval functions re-read
 * the stored string on each call, so a value set through a setter applies on the next call.
 * Unrecognized strings fall back to the same defaults the getters use: 2 s for GPS and the 5 s
 * metric mode.
 */
package me.minebex.shared.data

import android.content.Context
import android.content.SharedPreferences

/**
 * 앱 설정 저장소 (SharedPreferences).
 * GPS 추적 주기 모드, metric 샘플링 주기 사용자 선택.
 */
class AppSettings(context: Context) {

    /**
     * Uses the application context so this object does not keep a reference to whichever context
     * was passed in.
     */
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("footairun_settings", Context.MODE_PRIVATE)

    /** GPS 추적 모드: ACCURACY / BALANCED / SAVER */
    var trackingMode: String
        get() = prefs.getString("trackingMode", MODE_BALANCED) ?: MODE_BALANCED
        set(v) = prefs.edit().putString("trackingMode", v).apply()

    /**
     * BALANCED and any unknown string reach else; for example, a stored "SAVER" gives 5000 ms.
     */
    fun gpsIntervalMs(): Long = when (trackingMode) {
        MODE_ACCURACY -> 1_000L   // 1초
        MODE_SAVER -> 5_000L      // 5초
        else -> 2_000L            // BALANCED: 2초
    }

    /** metric 측정/전송 주기: 1/3/5/10/30/60초 */
    var metricSampleMode: String
        get() = prefs.getString("metricSampleMode", METRIC_5S) ?: METRIC_5S
        set(v) = prefs.edit().putString("metricSampleMode", v).apply()

    fun metricIntervalMs(): Long = metricIntervalMsOf(metricSampleMode)

    companion object {
        const val MODE_ACCURACY = "ACCURACY"
        const val MODE_BALANCED = "BALANCED"
        const val MODE_SAVER = "SAVER"

        const val METRIC_1S = "S1"
        const val METRIC_3S = "S3"
        const val METRIC_5S = "S5"
        const val METRIC_10S = "S10"
        const val METRIC_30S = "S30"
        const val METRIC_60S = "S60"

        /** 선택 가능한 metric 주기 목록. */
        val METRIC_MODES = listOf(METRIC_1S, METRIC_3S, METRIC_5S, METRIC_10S, METRIC_30S, METRIC_60S)

        // S5 has no branch of its own and shares else with unknown strings, so "S5" and "X" both
        // give 5000 ms.
        fun metricIntervalMsOf(mode: String): Long = when (mode) {
            METRIC_1S -> 1_000L
            METRIC_3S -> 3_000L
            METRIC_10S -> 10_000L
            METRIC_30S -> 30_000L
            METRIC_60S -> 60_000L
            else -> 5_000L
        }

        // Falls back the same way as metricIntervalMsOf, so an unknown mode is labeled as the 5 s
        // choice.
        fun metricModeLabel(mode: String): String = when (mode) {
            METRIC_1S -> "1초 (최대 해상도)"
            METRIC_3S -> "3초 (고해상도)"
            METRIC_10S -> "10초 (절약)"
            METRIC_30S -> "30초 (장시간)"
            METRIC_60S -> "1분 (최대 절약)"
            else -> "5초 (균형·권장)"
        }

        /** 선택한 metric 주기에 대한 용도 설명. */
        fun metricModeHint(mode: String): String = when (mode) {
            METRIC_1S -> "초당 1건 저장. 심박·케이던스 변화를 가장 촘촘히 기록하지만 배터리 소모가 큽니다."
            METRIC_3S -> "3초당 1건. 인터벌 러닝처럼 변화가 빠른 운동에 적합합니다."
            METRIC_10S -> "10초당 1건. 배터리를 아끼면서 추이를 확인할 수 있습니다."
            METRIC_30S -> "30초당 1건. 90분 이상 장시간 경기에 적합합니다."
            METRIC_60S -> "1분당 1건. 배터리 최우선(이전 버전과 동일한 주기)."
            else -> "5초당 1건. 대부분의 러닝·축구 경기에 충분한 해상도입니다."
        }
    }
}
