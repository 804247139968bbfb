/*
 * Serializes run metrics or commands to JSON with Gson and delivers them as Wearable messages to
 * connected nodes, using a separate path for each kind. Both public calls go through send, which
 * returns false when no node is found or a send fails.
 */
package me.minebex.wear.running

import android.content.Context
import com.google.android.gms.wearable.Wearable
import com.google.gson.Gson
import kotlinx.coroutines.tasks.await
import me.minebex.shared.sync.RunCommand
import me.minebex.shared.sync.RunLiveMetrics

object RunPhoneBridge {

    private val gson = Gson()

    suspend fun sendMetrics(
        context: Context,
        metrics: RunLiveMetrics,
    ): Boolean = send(context, "/footairun/run/metrics", gson.toJson(metrics))

    suspend fun sendCommand(
        context: Context,
        command: RunCommand,
    ): Boolean = send(context, "/footairun/run/command", gson.toJson(command))

    private suspend fun send(context: Context, path: String, json: String): Boolean {
        val appContext = context.applicationContext
        val nodes = try {
            Wearable.getNodeClient(appContext).connectedNodes.await()
        } catch (_: Exception) {
            emptyList()
        }
        // A node lookup that fails also lands here, so it counts as not delivered.
        if (nodes.isEmpty()) return false
        val payload = json.toByteArray(Charsets.UTF_8)
        return try {
            // Messages go out one node at a time, and the first failure ends the loop, so earlier
            // nodes may already have received the message when false is returned.
            nodes.forEach { node ->
                Wearable.getMessageClient(appContext)
                    .sendMessage(node.id, path, payload)
                    .await()
            }
            true
        } catch (_: Exception) {
            false
        }
    }
}
