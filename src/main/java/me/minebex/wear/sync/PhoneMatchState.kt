/*
 * Keeps the phone's last reported match in volatile fields. Each update stamps the current time,
 * and activeMatchId returns the id only while the match is active and recent enough.
 */
package me.minebex.wear.sync

/** Ultima partita attiva segnalata dal telefono. */
object PhoneMatchState {

    @Volatile
    private var active: Boolean = false

    @Volatile
    private var matchId: String? = null

    @Volatile
    private var updatedAt: Long = 0L

    fun update(id: String?, isActive: Boolean) {
        matchId = id
        active = isActive
        updatedAt = System.currentTimeMillis()
    }

    /**
     * The default limit is three hours: 3 × 60 × 60,000 ms.
     */
    fun activeMatchId(maxAgeMs: Long = 3 * 60 * 60_000L): String? {
        val id = matchId ?: return null
        if (!active) return null
        if (System.currentTimeMillis() - updatedAt > maxAgeMs) return null
        return id
    }

    fun clear() {
        matchId = null
        active = false
        updatedAt = 0L
    }
}
