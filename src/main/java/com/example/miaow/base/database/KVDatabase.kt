/*
 * Stores string values under string keys in a single Room table, reached through companion
 * functions that lazily open one shared database built with the context from BaseContentProvider.
 * Reads fall back to an empty string, and writes insert a new row or update the existing one.
 * Closing clears the cached instance, so the next call opens a new database.
 */
package com.example.miaow.base.database

import android.content.Context
import android.util.Log
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.example.miaow.base.provider.BaseContentProvider

@Database(entities = [KeyValueEntity::class], version = 1, exportSchema = false)
abstract class KVDatabase : RoomDatabase() {
    abstract fun getDao(): KVDao

    /**
     * A missing key and any thrown exception both return "", so a stored empty value looks the
     * same as a miss.
     */
    suspend fun fetchValue(key: String): String {
        try {
            val found = getDao().getByKey(key)
            return found?.value ?: ""
        } catch (e: Exception) {
            Log.e(this::class.java.name.toString(), e.message.toString())
        }
        return ""
    }

    /**
     * Looks the key up first: a miss inserts a row with id 0L and counts as success when the
     * returned row id is above -1, while a hit changes the value and needs at least one updated
     * row.
     */
    suspend fun storeValue(key: String, value: String): Boolean {
        try {
            val data = getDao().getByKey(key)
            if (data == null) {
                return getDao().insert(KeyValueEntity(0L, key, value)) > -1
            } else {
                data.value = value
                return getDao().update(data) > 0
            }
        } catch (e: Exception) {
            Log.e(this::class.java.name.toString(), e.message.toString())
        }
        return false
    }

    // Drops the cached instance so the next access opens a new database
    override fun close() {
        super.close()
        instance = null
    }

    companion object {
        @Volatile
        private var instance: KVDatabase? = null

        private fun buildDatabase(context: Context = BaseContentProvider.getAppContext()): KVDatabase {
            return Room.databaseBuilder(context, KVDatabase::class.java, "kv_database").build()
        }

        private fun getDatabase(): KVDatabase {
            // The volatile read skips the lock once the database is built, and the second check
            // inside the lock stops two threads from both building it.
            return instance ?: synchronized(KVDatabase::class.java) {
                instance ?: buildDatabase().also { instance = it }
            }
        }

        @JvmStatic
        fun closeDatabase() {
            // If nothing is cached, this first builds a database and then closes it.
            getDatabase().close()
        }

        @JvmStatic
        suspend fun getValue(key: String): String {
            return getDatabase().fetchValue(key)
        }

        @JvmStatic
        suspend fun setValue(key: String, value: String): Boolean {
            return getDatabase().storeValue(key, value)
        }
    }
}
