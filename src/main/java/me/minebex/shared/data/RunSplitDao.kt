/*
 * Stores a match's run splits in run_splits, reads them back in splitNo order, and removes all of
 * one match's splits in a single delete.
 */
package me.minebex.shared.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface RunSplitDao {
    @Insert
    suspend fun insert(split: RunSplitEntity)

    @Query("SELECT * FROM run_splits WHERE matchId = :matchId ORDER BY splitNo ASC")
    suspend fun splitsFor(matchId: String): List<RunSplitEntity>

    @Query("DELETE FROM run_splits WHERE matchId = :matchId")
    suspend fun clear(matchId: String)
}
