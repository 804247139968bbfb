/*
 * Room data access for per-match metric rows: inserts replace a conflicting row, reads return one
 * match's rows ordered by t ascending, and clear removes all of them.
 */
package me.minebex.shared.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ConditionDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(metric: ConditionMetricEntity)

    @Query("SELECT * FROM condition_metrics WHERE matchId = :matchId ORDER BY t ASC")
    suspend fun metricsFor(matchId: String): List<ConditionMetricEntity>

    @Query("DELETE FROM condition_metrics WHERE matchId = :matchId")
    suspend fun clear(matchId: String)
}
