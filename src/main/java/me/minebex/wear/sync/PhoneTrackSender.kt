package me.minebex.wear.sync

import android.content.Context
import com.google.android.gms.wearable.Wearable
import com.google.gson.Gson
import kotlinx.coroutines.tasks.await
import me.minebex.shared.network.TrackPoint
import kotlin.text.Charsets

/**
 * 把一场比赛的轨迹切块，经 MessageClient 推给所有已连接节点。
 *
 *   路径  /footairun/track          —— 轨迹块 JSON
 *   JSON  {matchId, seq, total, weightKg, points}  —— 由 Gson 按字段名序列化
 *
 * 按 [CHUNK] 点一块、逐块发消息。
 */
object PhoneTrackSender {

    private const val CHUNK = 300   // 每块点数
    private val gson = Gson()

    /**
     * 以 [path] 把 matchId 的 UTF-8 字节发给所有已连接节点。
     *
     * @return 有已连接节点且全部发送成功返回 true；无节点或发送失败返回 false
     */
    suspend fun sendMatchSignal(context: Context, path: String, matchId: String): Boolean {
        val app = context.applicationContext
        val nodes = try { Wearable.getNodeClient(app).connectedNodes.await() } catch (e: Exception) { emptyList() }
        if (nodes.isEmpty()) return false
        val msg = matchId.toByteArray(Charsets.UTF_8)
        return try {
            for (node in nodes) {
                // A failing node stops the loop, and nodes before it have already received
                // matchId.
                Wearable.getMessageClient(app).sendMessage(node.id, path, msg).await()
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 发送体：
     * matchId 这场比赛标识 · seq 块序号(0基) · total 总块数 · weightKg 本场体重 · points 本块轨迹点。
     */
    data class TrackChunk(
        val matchId: String,
        val seq: Int,
        val total: Int,
        val weightKg: Int,
        val points: List<TrackPoint>
    )

    /**
     * 把一场比赛的轨迹 [points] 切块推给所有已连接节点。
     *
     * @param context 取 nodeClient（内部用 applicationContext）
     * @param matchId 这场比赛标识，各块共用
     * @param points  本场轨迹点
     * @param weightKg 本场体重
     * @return 所有块都发给所有节点返回 true；无节点、无轨迹点或任一发送异常返回 false
     */
    suspend fun send(context: Context, matchId: String, points: List<TrackPoint>, weightKg: Int): Boolean {
        val app = context.applicationContext
        /**
         * A failed node lookup counts as no connected nodes, so the method returns false.
         */
        val nodes = try { Wearable.getNodeClient(app).connectedNodes.await() } catch (e: Exception) { emptyList() }
        if (nodes.isEmpty()) return false  // 无已连接节点：无法送达
        if (points.isEmpty()) return false  // 无轨迹点：没有块可发
        val msgClient = Wearable.getMessageClient(app)

        val blocks = points.chunked(CHUNK)
        /**
         * Example: 650 points give blocks of 300, 300 and 50, so total is 3 and seq runs 0..2.
         * Total is never below 1.
         */
        val total = blocks.size.coerceAtLeast(1)
        return try {
            // Each block goes to every node before the next block starts. The first exception
            // stops all remaining sends, and blocks already sent are not withdrawn.
            blocks.forEachIndexed { seq, pts ->
                val json = gson.toJson(TrackChunk(matchId, seq, total, weightKg, pts))
                val payload = json.toByteArray(Charsets.UTF_8)
                for (node in nodes) {
                    msgClient.sendMessage(node.id, "/footairun/track", payload).await()
                }
            }
            true
        } catch (e: Exception) {
            false  // 发送中途失败
        }
    }
}
