package me.minebex.shared.network

/** Result of a splits upload: the match and the number of splits saved. */
data class UploadSplitsResponse(
    val matchId: String,
    val saved: Int = 0,
)
