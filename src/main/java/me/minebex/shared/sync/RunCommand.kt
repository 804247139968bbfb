package me.minebex.shared.sync

// 러너 sync 명령.
data class RunCommand(
    val cmd: String,
    val matchId: String? = null,
    val planId: String? = null,
    val week: Int = 1,
    val session: Int = 1,
    val ts: Long = System.currentTimeMillis(),
)
