/*
 * Queues payloads waiting to be uploaded and lets a caller drain them oldest first by createdAt,
 * deleting each by its id once handled.
 */
package me.minebex.shared.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface PendingUploadDao {
    @Insert
    suspend fun insert(item: PendingUploadEntity): Long

    @Query("SELECT * FROM pending_uploads ORDER BY createdAt ASC")
    suspend fun all(): List<PendingUploadEntity>

    /**
     * Deleting an id that is already gone changes no rows.
     */
    @Query("DELETE FROM pending_uploads WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("SELECT COUNT(*) FROM pending_uploads")
    suspend fun count(): Int
}
