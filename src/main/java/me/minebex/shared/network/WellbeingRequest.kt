/*
 * Carries three required integer scores: sleep, fatigue and soreness, with no defaults.
 */
package me.minebex.shared.network

data class WellbeingRequest(
    val sleep: Int,
    val fatigue: Int,
    val soreness: Int,
)
