/*
 * Athlete details; every field is nullable and defaults to null.
 */
package me.minebex.shared.network

data class AthleteProfile(
    val name: String? = null,
    val position: String? = null,
    val weightKg: Double? = null,
    val age: Int? = null,
)
