/*
 * Describes one venue by id, name and type; region, address, coordinates, hourly price,
 * reservation link and distance all default to null.
 */
package me.minebex.shared.network

data class Venue(
    val id: String,
    val name: String,
    val region: String? = null,
    val address: String? = null,
    val type: String,
    val lat: Double? = null,
    val lng: Double? = null,
    val pricePerHour: Int? = null,
    val reservationUrl: String? = null,
    val distanceKm: Double? = null,
)
