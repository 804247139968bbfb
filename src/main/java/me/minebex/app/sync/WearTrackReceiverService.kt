package me.minebex.app.sync

import android.content.Intent
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.WearableListenerService
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import me.minebex.shared.network.ApiClient
import me.minebex.shared.network.TrackPoint
import me.minebex.shared.network.UploadTrackRequest
import me.minebex.app.running.RunTrackingService
import me.minebex.shared.sync.RunCommand

/**
 * Recibe por la Data Layer los mensajes del reloj: track de partidos, inicio y fin de
 * partido, métricas y comandos de la corrida.
 *
 * Los puntos del track se etiquetan `src: "wear"` y se bufferizan en [WearTrackBuffer]
 * hasta tener el track completo; recién entonces, si el teléfono NO está grabando ese
 * partido localmente, se sube el track al backend.
 */
class WearTrackReceiverService : WearableListenerService() {

    private val gson = Gson()
    /**
     * SupervisorJob keeps one failed upload from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onMessageReceived(event: MessageEvent) {
        when (event.path) {
            "/footairun/track" -> handleTrackChunk(event)
            "/footairun/match/start" -> handleMatchStart(event)
            "/footairun/match/stop" -> handleMatchStop(event)
            "/footairun/run/metrics" -> handleRunMetrics(event)
            "/footairun/run/command" -> handleRunCommand(event)
        }
    }

    /**
     * Republica el JSON de métricas de la corrida que manda el reloj como broadcast
     * restringido al propio paquete. No pasa por el backend.
     */
    private fun handleRunMetrics(event: MessageEvent) {
        val json = String(event.data, Charsets.UTF_8)
        if (json.isBlank()) return
        sendBroadcast(Intent(ACTION_WEAR_RUN_METRICS).apply {
            // Limits delivery to receivers in this app.
            setPackage(packageName)
            putExtra(EXTRA_RUN_METRICS_JSON, json)
        })
    }

    private fun handleRunCommand(event: MessageEvent) {
        val json = String(event.data, Charsets.UTF_8)
        val command = runCatching {
            gson.fromJson(json, RunCommand::class.java)
        }.getOrNull() ?: return
        val action = when (command.cmd) {
            "PAUSE" -> "me.minebex.run.PAUSE"
            "RESUME" -> "me.minebex.run.RESUME"
            "SKIP" -> "me.minebex.run.SKIP"
            "STOP" -> "me.minebex.run.STOP"
            else -> return
        }
        // startService can throw when the app may not start services; the command is then dropped.
        runCatching {
            startService(Intent(this, RunTrackingService::class.java).setAction(action))
        }
    }

    private fun handleMatchStart(event: MessageEvent) {
        val matchId = String(event.data, Charsets.UTF_8).trim()
        if (matchId.isEmpty()) return
        WearTrackBuffer.markWearActive(matchId)
    }

    private fun handleMatchStop(event: MessageEvent) {
        val matchId = String(event.data, Charsets.UTF_8).trim()
        if (matchId.isEmpty()) return
        WearTrackBuffer.markWearStopped(matchId)
    }

    private fun handleTrackChunk(event: MessageEvent) {
        val body = runCatching {
            gson.fromJson(String(event.data, Charsets.UTF_8), TrackChunk::class.java)
        }.getOrNull() ?: return

        val matchId = body.matchId
        if (matchId.isNullOrEmpty()) return

        // The watch's own src is ignored and every point is tagged "wear"; null points become an
        // empty list.
        val points = (body.points ?: emptyList()).map {
            TrackPoint(
                lat = it.lat,
                lng = it.lng,
                t = it.t,
                acc = it.acc,
                src = "wear",
            )
        }

        WearTrackBuffer.markWearActive(matchId)
        // TrackChunk has no no-arg constructor, so Gson skips its Kotlin defaults. A missing total
        // arrives as 0 and is raised to 1 here, and a missing weightKg arrives as 0.
        val complete = WearTrackBuffer.addChunk(
            matchId = matchId,
            total = body.total.coerceAtLeast(1),
            weightKg = body.weightKg,
            chunk = points,
        )
        // Only the chunk that completes the track goes on; earlier chunks just fill the buffer.
        if (!complete) return

        // Si el teléfono está grabando este partido localmente, no se sube desde acá:
        // los puntos quedan en el buffer.
        if (ActiveMatch.isRecording(matchId)) return

        // Read only after the recording check, so a match the phone records locally keeps its
        // points buffered. The buffer is cleared once the upload succeeds.
        val track = WearTrackBuffer.peek(matchId)
        if (track.isEmpty()) return
        // The weight sent is the one on the completing chunk, not on earlier ones.
        val weightKg = body.weightKg
        // The upload coroutine can outlive this callback, so it holds the application context
        // instead of the service.
        val appContext = applicationContext

        scope.launch {
            runCatching {
                ApiClient.get(appContext).uploadTrack(
                    id = matchId,
                    body = UploadTrackRequest(points = track, weightKg = weightKg),
                )
            }.onSuccess {
                // Runs only after a successful upload; after a failure the points stay buffered.
                WearTrackBuffer.clear(matchId)
                runCatching { MatchEvents.notifyUploaded(appContext, matchId) }
            }
        }
    }

    /** Fragmento del track que manda el reloj. */
    private data class TrackChunk(
        val matchId: String?,
        val seq: Int = 0,
        val total: Int = 1,
        val weightKg: Int = 70,
        val points: List<WirePoint>? = null,
    )

    private data class WirePoint(
        val lat: Double = 0.0,
        val lng: Double = 0.0,
        val t: Long = 0L,
        val acc: Float? = null,
        val src: String? = null,
    )

    companion object {
        /** Broadcast in-process con la telemetría de la corrida que mandó el reloj. */
        const val ACTION_WEAR_RUN_METRICS = "me.minebex.app.WEAR_RUN_METRICS"
        /** Extra de [ACTION_WEAR_RUN_METRICS]: el JSON de métricas de la corrida. */
        const val EXTRA_RUN_METRICS_JSON = "run_metrics_json"
    }
}
