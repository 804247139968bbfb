/*
 * Pairs a match id with a saved count, which defaults to zero.
 */
package me.minebex.app.network

data class UploadSplitsResponse(
    val matchId: String,
    val saved: Int = 0
)
