package me.minebex.shared.network

/** 월별 러닝 횟수 ``(year, month, count)``. */
data class RunningMonth(
    val year: Int,
    val month: Int,
    val count: Int = 0,
)
