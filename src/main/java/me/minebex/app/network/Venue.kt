package me.minebex.app.network

// Play — terrains proches
data class Venue(
    val id: String,
    val name: String,
    val lat: Double,
    val lng: Double,
    val type: String,
    val pricePerHour: Int?,
    val distanceKm: Double?
)
