/*
 * One user's position entry; name and match id are optional and default to null.
 */
package me.minebex.shared.network

data class LineupEntry(
    val userId: String,
    val name: String? = null,
    val position: String,
    val matchId: String? = null,
)
