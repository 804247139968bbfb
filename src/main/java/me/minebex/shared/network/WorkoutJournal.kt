package me.minebex.shared.network

/** 러닝 일지 엔트리 (난이도, 날씨, 기온, 신발, 동반자, 메모). */
data class WorkoutJournal(
    val difficulty: Int? = null,
    val difficultyLabel: String? = null,
    val weather: String? = null,
    val temperature: Double? = null,
    val shoes: String? = null,
    val partners: String? = null,
    val memo: String? = null,
    val updatedAt: String? = null,
)
