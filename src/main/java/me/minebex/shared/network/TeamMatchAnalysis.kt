package me.minebex.shared.network

/** 팀 경기 분석 (선수 순위와 팀 조언 포함). */
data class TeamMatchAnalysis(
    val teamMatchId: String,
    val teamName: String?,
    val opponentName: String?,
    val teamScore: Int?,
    val opponentScore: Int?,
    val matchMinutes: Int = 90,
    val result: String?,
    val teamAvgRating: Double,
    val ranking: List<PlayerRating> = emptyList(),
    val teamAdvice: List<String> = emptyList()
)
