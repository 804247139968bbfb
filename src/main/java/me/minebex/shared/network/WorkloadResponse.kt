/*
 * Reports load, session and distance figures that default to zero, while acwr, risk zone and
 * readiness default to null.
 */
package me.minebex.shared.network

data class WorkloadResponse(
    val acuteLoad: Int = 0,
    val chronicWeeklyLoad: Int = 0,
    val acwr: Double? = null,
    val risk: RiskZone? = null,
    val weeklyDistanceKm: Double = 0.0,
    val sessionsAcute: Int = 0,
    val sessionsChronic: Int = 0,
    val readiness: ReadinessInfo? = null,
)
