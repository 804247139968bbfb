/*
 * Wraps a required list of Venue entries with a nullable note.
 */
package me.minebex.app.network

data class VenueListResponse(
    val venues: List<Venue>,
    val note: String?
)
