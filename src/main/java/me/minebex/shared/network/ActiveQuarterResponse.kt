package me.minebex.shared.network

/**
 * Estado del quarter activo devuelto por el servidor.
 */
data class ActiveQuarterResponse(
    val active: Boolean = false,
    val status: String? = null,
    val quarterId: String? = null,
    val matchId: String? = null,
    val teamId: String? = null,
    val label: String? = null,
    val durationMin: Int? = null,
    val matchTitle: String? = null,
    val venueName: String? = null,
    val startedAt: String? = null,
    val endedAt: String? = null,
    val commandSeq: Long = 0L,
)
