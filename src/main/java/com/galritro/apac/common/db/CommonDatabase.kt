/*
 * Stores the server's per-service config in a Room database named commonDb, one row per
 * environment and service code. Callers get the single database through CommonDatabase.get, then
 * use ConfigDao to write rows as config replies arrive and to read them either at once or as
 * LiveData that updates on each change. A later insert for the same environment and service code
 * replaces the earlier row.
 */
package com.galritro.apac.common.db

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * One row per service of an environment, as the server's last config reply gave it.
 */
@Entity(tableName = "serviceConfigTable", primaryKeys = ["environment", "serviceCode"])
data class ServiceConfig(
    val environment: String,
    val serviceCode: String,
    val enabled: Boolean
)

@Dao
interface ConfigDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(config: ServiceConfig)

    /**
     * No row counts as not enabled.
     */
    @Query("SELECT enabled FROM serviceConfigTable WHERE environment = :environment AND serviceCode = :serviceCode")
    fun isServiceEnabledSync(environment: String, serviceCode: String): Boolean

    @Query("SELECT * FROM serviceConfigTable WHERE environment = :environment AND serviceCode = :serviceCode")
    fun observe(environment: String, serviceCode: String): LiveData<ServiceConfig?>
}

@Database(entities = [ServiceConfig::class], version = 1, exportSchema = false)
abstract class CommonDatabase : RoomDatabase() {

    abstract fun configDao(): ConfigDao

    companion object {
        /**
         * Built on the first get and reused after that; the lock in get keeps two threads from
         * each building a database.
         */
        private var INSTANCE: CommonDatabase? = null

        fun get(context: Context): CommonDatabase = synchronized(CommonDatabase::class) {
            INSTANCE ?: Room.databaseBuilder(context.applicationContext, CommonDatabase::class.java, "commonDb")
                .fallbackToDestructiveMigration()
                .build()
                .also { INSTANCE = it }
        }
    }
}
