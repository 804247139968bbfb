/*
 * Groups sessions under a plan, and sessionOf returns the first matching week and session pair, or
 * null.
 */
package me.minebex.shared.running

/**
 * 러닝 플랜.
 */
data class RunPlan(
    val id: String,
    val name: String,
    val description: String = "",
    val sessions: List<RunSession> = emptyList(),
) {
    fun sessionOf(week: Int, session: Int): RunSession? =
        sessions.firstOrNull { it.week == week && it.session == session }
}
