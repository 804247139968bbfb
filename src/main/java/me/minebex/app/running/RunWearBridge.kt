/*
 * Wraps run-control actions in RunCommand objects, serializes them to JSON and sends the bytes as
 * a Wear message to each connected node. Every public command goes through send, which returns
 * false when no node is connected, the node lookup fails or any send throws.
 */
package me.minebex.app.running

import android.content.Context
import com.google.android.gms.wearable.Wearable
import com.google.gson.Gson
import kotlinx.coroutines.tasks.await
import me.minebex.shared.sync.RunCommand
import kotlin.text.Charsets

/** Pushes live run controls to the watch over the Wear message channel. */
object RunWearBridge {

    private const val PATH = "/footairun/run/command"

    private val gson = Gson()

    suspend fun start(context: Context, matchId: String, planId: String?, week: Int = 1, session: Int = 1) =
        send(context, RunCommand("START", matchId, planId, week, session))

    suspend fun pause(context: Context, matchId: String) = send(context, RunCommand("PAUSE", matchId))
    suspend fun resume(context: Context, matchId: String) = send(context, RunCommand("RESUME", matchId))
    suspend fun stop(context: Context, matchId: String) = send(context, RunCommand("STOP", matchId))
    suspend fun skip(context: Context, matchId: String) = send(context, RunCommand("SKIP", matchId))

    private suspend fun send(context: Context, command: RunCommand): Boolean {
        val app = context.applicationContext
        val nodes = try {
            Wearable.getNodeClient(app).connectedNodes.await()
        } catch (_: Exception) {
            emptyList()
        }
        // A failed node lookup also ends here, because it yields an empty list.
        if (nodes.isEmpty()) return false
        val bytes = gson.toJson(command).toByteArray(Charsets.UTF_8)
        return try {
            // Nodes are sent to one after another, so if the second of two nodes fails, the first
            // has already received the command but false is returned.
            nodes.forEach { node ->
                Wearable.getMessageClient(app).sendMessage(node.id, PATH, bytes).await()
            }
            true
        } catch (_: Exception) {
            false
        }
    }
}
