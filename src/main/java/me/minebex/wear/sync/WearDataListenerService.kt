/*
 * Turns phone-side DataLayer traffic into watch actions. Messages on the run-command path are
 * parsed as JSON `RunCommand`s and forwarded as actions to `WearRunService`. Changed data items
 * either update `PhoneMatchState` or replace the stored auth tokens, after which a local
 * auth-changed broadcast goes out. Every data batch also triggers a background `RetransmitQueue`
 * flush on this service's coroutine scope.
 */
package me.minebex.wear.sync

import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.WearableListenerService
import com.google.gson.Gson

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import me.minebex.shared.data.TokenStore
import me.minebex.shared.sync.RunCommand
import me.minebex.wear.running.WearRunService

/**
 * Receives run commands and state the phone sends over the DataLayer.
 *
 * Two item paths matter:
 *  - /footairun/match/active → PhoneMatchState: phone "match active" banner.
 *  - /footairun/auth → store the phone's auth tokens on the watch.
 */
class WearDataListenerService : WearableListenerService() {

    /**
     * `SupervisorJob` keeps one failed flush from cancelling the scope, so later launches still
     * run; `Dispatchers.IO` keeps the flush work off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onMessageReceived(event: MessageEvent) {
        // Messages on any other path are dropped without parsing.
        if (event.path != "/footairun/run/command") return
        // Malformed JSON and a null parse result both end handling silently through the elvis
        // return.
        val cmd = try {
            Gson().fromJson(String(event.data, Charsets.UTF_8), RunCommand::class.java)
        } catch (e: Exception) {
            null
        } ?: return

        val intent = Intent(this, WearRunService::class.java)
        // Command strings other than the five listed return before any service start.
        when (cmd.cmd) {
            "START" -> {
                // A START without a match id cannot be attributed; ignore it.
                val matchId = cmd.matchId ?: return
                intent.action = WearRunService.ACTION_START
                intent.putExtra("match_id", matchId)
                // A missing plan id is sent as "free", while week and session are forwarded
                // unchanged.
                intent.putExtra("plan_id", cmd.planId ?: "free")
                intent.putExtra("week", cmd.week)
                intent.putExtra("session", cmd.session)
            }
            "PAUSE" -> intent.action = "me.minebex.wear.run.PAUSE"
            "RESUME" -> intent.action = "me.minebex.wear.run.RESUME"
            "STOP" -> intent.action = "me.minebex.wear.run.STOP"
            "SKIP" -> intent.action = "me.minebex.wear.run.SKIP"
            else -> return
        }
        // A foreground-service start can be refused by the platform; the command is then only
        // logged and not retried.
        try {
            ContextCompat.startForegroundService(this, intent)
        } catch (e: Exception) {
            Log.w("WearDataListener", "run command ${cmd.cmd} not started: ${e.message}")
        }
    }

    override fun onDataChanged(dataEvents: DataEventBuffer) {
        for (event in dataEvents) {
            // Deleted items are skipped, so removing the auth item does not clear tokens; only an
            // item with an empty access token does.
            if (event.type != DataEvent.TYPE_CHANGED) continue
            when (event.dataItem.uri.path) {
                "/footairun/match/active" -> handleActiveMatch(event)
                "/footairun/auth" -> handleAuth(event)
            }
        }
        // Drain anything left in the retransmit queue.
        flushPendingUploads()
    }

    /** Fire-and-forget drain of [RetransmitQueue]; failures are ignored. */
    private fun flushPendingUploads() {
        // Returns at once, and any exception in the flush is swallowed, so a failed drain waits
        // for the next data change.
        scope.launch {
            try {
                RetransmitQueue.flush(applicationContext)
            } catch (e: Exception) {
            }
        }
    }

    /** Adopt (or clear) the phone's signed-in identity on the watch. */
    private fun handleAuth(event: DataEvent) {
        val map = DataMapItem.fromDataItem(event.dataItem).dataMap
        val store = TokenStore(applicationContext)
        val access = map.getString("accessToken")
        val id = map.getString("idToken")
        val email = map.getString("email")
        val refreshRaw = map.getString("refreshToken")
        // A missing key yields 0, which is saved as null expiry; for example, 3600 is kept but 0
        // or -5 becomes null.
        val expiresIn = map.getInt("expiresIn", 0)
        // A missing or empty access token is treated as sign-out.
        if (access.isNullOrEmpty()) {
            store.clear()
        } else {
            // An empty refresh token is normalised to null, the same as a missing one.
            val refresh = refreshRaw.orEmpty().ifEmpty { null }
            store.saveTokens(
                access,
                id,
                refresh,
                if (expiresIn > 0) expiresIn else null,
            )
            // The email is written only on sign-in and may be null if the key is absent.
            store.email = email
        }
        // Notify local observers that the auth state changed.
        LocalBroadcastManager.getInstance(applicationContext)
            .sendBroadcast(Intent(ACTION_AUTH_CHANGED))
    }

    private fun handleActiveMatch(event: DataEvent) {
        val map = DataMapItem.fromDataItem(event.dataItem).dataMap
        // A missing "active" key reads as false.
        PhoneMatchState.update(
            map.getString("matchId"),
            map.getBoolean("active", false),
        )
    }

    companion object {
        /**
         * Sent after both a clear and a save, so observers must re-read `TokenStore` to tell them
         * apart.
         */
        const val ACTION_AUTH_CHANGED = "me.minebex.wear.AUTH_CHANGED"
    }
}
