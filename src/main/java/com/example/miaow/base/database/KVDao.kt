/*
 * Declares kv_table's data access: a suspend lookup by key, an insert that returns the new row id,
 * and an update that returns how many rows changed.
 */
package com.example.miaow.base.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface KVDao {
    @Query("SELECT * FROM kv_table WHERE first = :key LIMIT 1")
    suspend fun getByKey(key: String): KeyValueEntity?

    @Insert
    suspend fun insert(entity: KeyValueEntity): Long

    @Update
    suspend fun update(entity: KeyValueEntity): Int
}
