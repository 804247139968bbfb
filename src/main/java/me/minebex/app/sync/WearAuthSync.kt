package me.minebex.app.sync

import android.content.Context
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable

/**
 * Mirrors the phone's signed-in session to the watch.
 *
 * Pushed as an urgent DataItem at `/footairun/auth` carrying the access, id and refresh
 * tokens, the e-mail and the token lifetime. Missing values are sent as empty strings / 0.
 *
 * Fails silently (e.g. Wearable APIs unavailable on this device / no watch paired yet).
 */
object WearAuthSync {

    fun push(
        context: Context,
        accessToken: String?,
        idToken: String?,
        email: String?,
        refreshToken: String? = null,
        expiresInSec: Int? = null,
    ) {
        // Catches Throwable so nothing reaches the caller. The Task from putDataItem is not
        // awaited, so failures after the call are never seen here.
        try {
            val request = PutDataMapRequest.create("/footairun/auth").apply {
                // Null values become "" and expiresIn becomes 0, so an absent value and an empty
                // one look the same on the item.
                dataMap.putString("accessToken", accessToken ?: "")
                dataMap.putString("idToken", idToken ?: "")
                dataMap.putString("email", email ?: "")
                dataMap.putString("refreshToken", refreshToken ?: "")
                dataMap.putInt("expiresIn", expiresInSec ?: 0)
                // Identical DataItem content raises no change event; the timestamp makes each push
                // distinct, so resending the same tokens still arrives.
                dataMap.putLong("ts", System.currentTimeMillis())
            }.asPutDataRequest().setUrgent()
            Wearable.getDataClient(context.applicationContext).putDataItem(request)
        } catch (_: Throwable) {
            // Wear not available or no paired watch — not fatal.
        }
    }
}
