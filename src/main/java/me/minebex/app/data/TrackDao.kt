/*
 * Room DAO for track points keyed by match id: inserts ignore conflicting rows, counts and deletes
 * act on one match, and pointsFor returns that match's points ordered by measurement time t,
 * oldest first.
 */
package me.minebex.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/** 폰 GPS 트랙 DAO. 경기(matchId)별 저장/조회/정리. */
@Dao
interface TrackDao {

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(point: TrackPointEntity)

    @Query("SELECT COUNT(*) FROM track_point WHERE matchId = :matchId")
    suspend fun countFor(matchId: String): Int

    @Query("SELECT * FROM track_point WHERE matchId = :matchId ORDER BY t ASC")
    suspend fun pointsFor(matchId: String): List<TrackPointEntity>

    @Query("DELETE FROM track_point WHERE matchId = :matchId")
    suspend fun clear(matchId: String)
}
