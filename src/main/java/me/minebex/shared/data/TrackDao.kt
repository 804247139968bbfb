/*
 * Records timestamped track points per match in track_points and reads them back in time order,
 * either for the whole match or for one quarter.
 */
package me.minebex.shared.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface TrackDao {
    @Insert
    suspend fun insert(point: TrackPointEntity)

    @Query("SELECT * FROM track_points WHERE matchId = :matchId ORDER BY t ASC")
    suspend fun pointsFor(matchId: String): List<TrackPointEntity>

    /**
     * Rows whose quarterId is null never match this query, because SQL equality with null is never
     * true.
     */
    @Query("SELECT * FROM track_points WHERE matchId = :matchId AND quarterId = :quarterId ORDER BY t ASC")
    suspend fun pointsForQuarter(matchId: String, quarterId: String): List<TrackPointEntity>

    @Query("SELECT COUNT(*) FROM track_points WHERE matchId = :matchId")
    suspend fun countFor(matchId: String): Int

    @Query("DELETE FROM track_points WHERE matchId = :matchId")
    suspend fun clear(matchId: String)
}
