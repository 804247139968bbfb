/*
 * Venue fields to send; only name, region and type are required, while the address, coordinates,
 * hourly price and reservation link default to null.
 */
package me.minebex.shared.network

data class CreateVenueRequest(
    val name: String,
    val region: String,
    val type: String,
    val address: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val pricePerHour: Int? = null,
    val reservationUrl: String? = null,
)
