/*
 * Pairs one minute's position with an optional biometrics snapshot.
 */
package me.minebex.shared.network

/**
 * Only minute, lat and lng lack defaults; t falls back to 0 and the rest to null.
 */
data class MinuteMarker(
    val minute: Int,
    val lat: Double,
    val lng: Double,
    val t: Long = 0L,
    // Biometrics snapshot (may be null if unavailable)
    val heartRate: Int? = null,
    val hrv: Double? = null,
    val skinTemp: Double? = null,
    val cadence: Double? = null,
    val steps: Int? = null,
    val spo2: Double? = null,
    val speedKmh: Double? = null,
    val altitudeM: Double? = null,
    val caloriesKcal: Double? = null
)
