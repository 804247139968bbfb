/*
 * Wraps a list of venues; regions default to an empty list and the note to null.
 */
package me.minebex.shared.network

data class VenueListResponse(
    val venues: List<Venue>,
    val regions: List<String> = emptyList(),
    val note: String? = null,
)
