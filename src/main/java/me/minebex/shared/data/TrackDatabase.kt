/*
 * Declares the Room database for track points, pending uploads, condition metrics and run splits,
 * handing out one DAO per entity group from a single lazily built instance.
 */
package me.minebex.shared.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * 경기 트래킹 로컬 DB. 앱 전역 싱글톤.
 */
@Database(
    entities = [TrackPointEntity::class,
        PendingUploadEntity::class, ConditionMetricEntity::class,
        RunSplitEntity::class],
    version = 5, exportSchema = false
)
abstract class TrackDatabase : RoomDatabase() {
    abstract fun trackDao(): TrackDao
    abstract fun pendingUploadDao(): PendingUploadDao
    abstract fun conditionDao(): ConditionDao
    abstract fun runSplitDao(): RunSplitDao

    companion object {
        @Volatile private var instance: TrackDatabase? = null

        /**
         * Double-checked locking: the unlocked read serves the common case, and the re-check
         * inside synchronized keeps two racing first callers from building two databases.
         */
        fun get(context: Context): TrackDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext, TrackDatabase::class.java, "footairun.db"
                )
                    // 스키마 변경 시 DB 재생성(기존 트랙 데이터는 버려짐).
                    .fallbackToDestructiveMigration()
                    .build().also { instance = it }
            }
    }
}
