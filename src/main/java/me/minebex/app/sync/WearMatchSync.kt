package me.minebex.app.sync

import android.content.Context
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable

/**
 * Pushes the phone's active-match id and whether it is recording to the watch.
 *
 * Written as an urgent DataItem at `/footairun/match/active`. Fails silently when
 * Wearable APIs are unavailable.
 */
object WearMatchSync {

    fun notifyStart(context: Context, matchId: String) {
        push(context, matchId, active = true)
    }

    fun notifyStop(context: Context, matchId: String) {
        push(context, matchId, active = false)
    }

    /**
     * Start and stop write the same path, so the newest call replaces the item, even when it is
     * for a different match id.
     */
    private fun push(context: Context, matchId: String, active: Boolean) {
        try {
            val request = PutDataMapRequest.create("/footairun/match/active").apply {
                dataMap.putString("matchId", matchId)
                dataMap.putBoolean("active", active)
                dataMap.putLong("ts", System.currentTimeMillis()) // force a fresh item each change
            }.asPutDataRequest().setUrgent()
            // Only synchronous throws are caught; delivery failures surface on the unawaited Task.
            Wearable.getDataClient(context.applicationContext).putDataItem(request)
        } catch (_: Throwable) {
            // Wear not available or no paired watch — not fatal.
        }
    }
}
