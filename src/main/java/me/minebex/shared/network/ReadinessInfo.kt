/*
 * Pairs an integer readiness value with a label string; neither field is nullable.
 */
package me.minebex.shared.network

data class ReadinessInfo(
    val readiness: Int,
    val label: String
)
