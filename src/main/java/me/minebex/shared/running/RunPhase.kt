/*
 * Models one step of a session and renders it as Korean text: shortDesc prefers the duration over
 * the distance, announceText appends the repeat count when both repeat fields are set, and the
 * companion formatters turn seconds and meters into display strings.
 */
package me.minebex.shared.running

/**
 * 러닝 phase — 워밍업/회복/본 인터벌/쿨다운 등 1단계.
 * time-based (durationSec) 이 우선이고, 아니면 distance-based (distanceM).
 */
data class RunPhase(
    val index: Int,
    val kind: PhaseKind,
    val label: String,
    val durationSec: Int? = null,  // time-based 일 때
    val distanceM: Int? = null,    // distance-based 일 때
    val repeatIndex: Int? = null,  // 반복 중 i/N
    val repeatTotal: Int? = null,
) {
    /**
     * A zero or negative duration counts as not time-based, so that phase falls through to
     * distance or to its bare label.
     */
    val isTimeBased: Boolean get() = durationSec != null && durationSec > 0
    fun shortDesc(): String = when {
        isTimeBased -> "$label ${formatMinSec(durationSec!!)}"
        distanceM != null -> "$label ${formatDistance(distanceM)}"
        else -> label
    }
    fun announceText(): String {
        val base = shortDesc()
        return if (repeatIndex != null && repeatTotal != null) "$base, ${repeatIndex}/${repeatTotal}회" else base
    }

    companion object {
        /**
         * For example, 90 gives 1분 30초, 60 gives 1분, and 45 gives 45초.
         */
        fun formatMinSec(sec: Int): String {
            val m = sec / 60
            val s = sec % 60
            return when {
                m > 0 && s > 0 -> "${m}분 ${s}초"
                m > 0 -> "${m}분"
                else -> "${s}초"
            }
        }
        fun formatDistance(m: Int): String =
            if (m >= 1000) {
                val km = m / 1000.0
                // Whole kilometres drop the decimal, so 2000 gives 2km and 1500 gives 1.5km.
                if (km % 1.0 == 0.0) "${km.toInt()}km" else "%.1fkm".format(km)
            } else "${m}m"
    }
}
