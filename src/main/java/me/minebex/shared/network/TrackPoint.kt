package me.minebex.shared.network

/**
 * A single GPS fix of a track.
 *
 * `src` tags which capture lane this point came from ("phone" or "wear").
 */
data class TrackPoint(
    val lat: Double,
    val lng: Double,
    val t: Long,
    val acc: Float?,
    /** Capture-lane tag; see [SRC_PHONE] / [SRC_WEAR]. Null when the point carries no tag. */
    val src: String? = null,
) {
    /**
     * Shared tag values for `src`; comparing against these constants keeps the phone and watch
     * lanes from drifting apart.
     */
    companion object {
        /** GPS recorded by the phone. */
        const val SRC_PHONE = "phone"

        /** GPS streamed from the watch. */
        const val SRC_WEAR = "wear"
    }
}
