/*
 * A Room table row pairing a string key with a nullable string value, under a generated id.
 */
package com.example.miaow.base.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The key and value live in columns "first" and "second", so raw queries must use those names.
 */
@Entity(tableName = "kv_table")
data class KeyValueEntity(
    @PrimaryKey(autoGenerate = true) val id: Long,
    @ColumnInfo(name = "first") val key: String,
    @ColumnInfo(name = "second") var value: String?,
)
