/*
 * Room database holding documents, folders and their link table, reached through a singleton in
 * getDatabase. A callback registered on the builder starts a thread that clears every table
 * whenever the database is opened. Stored data therefore lasts only for one open of the database.
 */
package com.galritro.apac.easydocs.db

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

import com.galritro.apac.easydocs.db.model.DatabaseDataHolder
import com.galritro.apac.easydocs.db.model.DocumentRecord
import com.galritro.apac.easydocs.db.model.Folder

import kotlin.concurrent.thread

@Database(entities = [DocumentRecord::class, Folder::class, DatabaseDataHolder.FoldersDocs::class], version = 1, exportSchema = false)
abstract class DocsDb: RoomDatabase() {

    abstract fun docDao(): DocsDao
    abstract fun folderDao(): FolderDao

    companion object {

        private var INSTANCE: DocsDb? = null

        private val maintainDb =
            object : RoomDatabase.Callback() {
                override fun onOpen(db: SupportSQLiteDatabase) {
                    super.onOpen(db)
                    // clearAllTables may not run on the main thread, hence the new thread; the
                    // callback reaches the database only through INSTANCE, which is null-checked.
                    thread(start = true) {
                        INSTANCE?.clearAllTables()
                    }
                }
            }

        /**
         * Builds on first call with the application context so no activity is retained; a schema
         * version change drops and recreates tables instead of migrating.
         */
        fun getDatabase(context: Context): DocsDb? {
            if (INSTANCE == null) {
                synchronized(DocsDb::class) {
                    INSTANCE =
                        Room.databaseBuilder(
                            context.applicationContext,
                            DocsDb::class.java,
                            "docsDb"
                        )
                            .fallbackToDestructiveMigration()
                            .addCallback(maintainDb)
                            .build()
                }
            }
            return INSTANCE
        }
    }
}
