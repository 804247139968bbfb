package me.minebex.app.sync

/**
 * Holds the match currently selected for recording on the phone.
 */
object ActiveMatch {
    @Volatile var matchId: String? = null; private set
    @Volatile var recording: Boolean = false; private set

    fun start(id: String) { matchId = id; recording = true }
    /**
     * Keeps matchId so the last match stays known; only clear() drops it.
     */
    fun stop() { recording = false }
    fun clear() { matchId = null; recording = false }

    fun isRecording(id: String) = recording && matchId == id
}
