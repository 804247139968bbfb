/*
 * Holds a zone with its label and advice, all three being non-null strings.
 */
package me.minebex.shared.network

data class RiskZone(
    val zone: String,
    val label: String,
    val advice: String
)
