package me.minebex.shared.network

/** GET /running/records 응답. */
data class RunningRecordsResponse(
    val sport: String = "RUNNING",
    val year: Int = 0,
    val month: Int = 0,
    val total: RunningAggregate? = null,
    val monthSummary: RunningAggregate? = null,
    val stampDays: List<Int> = emptyList(),
    val records: List<RunningRecord> = emptyList(),
    val months: List<RunningMonth> = emptyList(),
)
