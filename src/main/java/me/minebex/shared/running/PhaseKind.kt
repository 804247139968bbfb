/*
 * Defines the kinds of workout phase, each with a default label for unlabeled steps, and lenient
 * parsing of kind strings.
 */
package me.minebex.shared.running

enum class PhaseKind {
    WARMUP,
    RUN,
    WALK,
    COOLDOWN,
    REST,
    ;

    fun defaultLabel(): String = when (this) {
        WARMUP -> "워밍업"
        RUN -> "달리기"
        WALK -> "걷기"
        COOLDOWN -> "쿨다운"
        REST -> "휴식"
    }

    companion object {
        /**
         * Case and surrounding spaces are ignored. Null, blank or unknown input falls back to RUN.
         */
        fun from(raw: String?): PhaseKind = when (raw?.trim()?.uppercase()) {
            "WARMUP", "WARM-UP", "WARM_UP" -> WARMUP
            "COOLDOWN", "COOL-DOWN", "COOL_DOWN" -> COOLDOWN
            "WALK" -> WALK
            "REST" -> REST
            else -> RUN
        }
    }
}
