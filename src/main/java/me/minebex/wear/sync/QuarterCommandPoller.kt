package me.minebex.wear.sync

import android.content.Context

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.minebex.shared.data.TokenStore
import me.minebex.shared.network.ActiveQuarterResponse
import me.minebex.shared.network.ApiClient

/**
 * Polls the active-quarter endpoint and reports each new command
 * (identified by its command sequence number) to [onCommand].
 *
 * Polling always continues, even during recording, with a longer interval
 * while recording. [pollNow] forces an immediate check.
 */
class QuarterCommandPoller(
    private val appContext: Context,
    private val scope: CoroutineScope,
) {
    var onCommand: ((ActiveQuarterResponse) -> Unit)? = null

    /** Dynamic recording-state check, updated by the owner */
    var isRecording: () -> Boolean = { false }

    private var lastSeq: Long = -1L
    private var job: Job? = null

    fun start() {
        if (job?.isActive == true) return
        job = scope.launch {
            while (isActive) {
                pollOnce()
                // Re-read every cycle: 15 s idle, 30 s while recording.
                val interval = if (isRecording()) RECORDING_INTERVAL_MS else IDLE_INTERVAL_MS
                delay(interval)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    /** Fire an immediate poll */
    fun pollNow() {
        // Launched outside job, so stop() does not cancel it.
        scope.launch { pollOnce() }
    }

    private suspend fun pollOnce() {
        if (!TokenStore(appContext).isLoggedIn) return

        val active = try {
            withContext(Dispatchers.IO) {
                ApiClient.get(appContext).activeQuarter()
            }
        } catch (e: Exception) {
            // Network or parse failures are dropped without touching lastSeq, so the same command
            // is retried next cycle.
            return
        }

        if (active.status == null) return
        // Any change in commandSeq fires, a lower one included; lastSeq starts at -1, so the first
        // status-bearing response fires unless its sequence is -1.
        if (active.commandSeq == lastSeq) return

        lastSeq = active.commandSeq
        onCommand?.invoke(active)
    }

    companion object {
        private const val IDLE_INTERVAL_MS      = 15_000L
        private const val RECORDING_INTERVAL_MS = 30_000L
    }
}
