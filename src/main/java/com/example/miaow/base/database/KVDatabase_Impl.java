/*
 * Builds and opens a single-table Room key/value database at schema version 1. createOpenHelper
 * wires a RoomOpenHelper delegate that creates, drops, validates and opens kv_table, and forwards
 * lifecycle events to any registered callbacks. createInvalidationTracker tells Room that kv_table
 * is the only observed table. getDao lazily creates one shared KVDaoImpl. clearAllTables empties
 * the table and then compacts the file.
 */
package com.example.miaow.base.database;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class KVDatabase_Impl extends KVDatabase {
  /**
   * Marked volatile so the unlocked read in getDao sees a fully constructed instance.
   */
  private volatile KVDao _KVDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull DatabaseConfiguration config) {
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `kv_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `first` TEXT NOT NULL, `second` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Room compares this identity hash in the fixed row 42 against its expected schema on
        // later opens to detect schema changes.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f7440a26c479abf0b3d5dd9a4084a914')");
      }

      @Override
      public void dropAllTables(@NonNull SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `kv_table`");
        // Listeners learn of a destructive migration only after kv_table is gone. A null callback
        // list skips notification.
        if (KVDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = KVDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            KVDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull SupportSQLiteDatabase _db) {
        if (KVDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = KVDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            KVDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull SupportSQLiteDatabase _db) {
        // The database reference is stored before the invalidation tracker is initialised, so the
        // tracker and any onOpen listener work against the opened database.
        KVDatabase_Impl.this.mDatabase = _db;
        KVDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (KVDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = KVDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            KVDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(@NonNull SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(@NonNull SupportSQLiteDatabase _db) {
        // Runs before any migration step.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull SupportSQLiteDatabase _db) {
        // Describes the expected columns, foreign keys and indices, reads the actual table with
        // TableInfo.read, and compares the two. A mismatch returns false with an
        // expected-versus-found message instead of opening.
        final HashMap<String, TableInfo.Column> _columnsKv_table = new HashMap<String, TableInfo.Column>(3);
        _columnsKv_table.put("", new TableInfo.Column("", "INTEGER", true, 1, null, 1));
        _columnsKv_table.put("first", new TableInfo.Column("first", "TEXT", true, 0, null, 1));
        _columnsKv_table.put("second", new TableInfo.Column("second", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysKv_table = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesKv_table = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoKv_table = new TableInfo("kv_table", _columnsKv_table, _foreignKeysKv_table, _indicesKv_table);
        final TableInfo _existingKv_table = TableInfo.read(_db, "kv_table");
        if (!_infoKv_table.equals(_existingKv_table)) {
          return new RoomOpenHelper.ValidationResult(false, "kv_table(com.example.miaow.base.database.KV).\n"
                  + " Expected:\n" + _infoKv_table + "\n"
                  + " Found:\n" + _existingKv_table);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "", "");
    // The file name comes from the Room configuration, and the callback above drives creation,
    // migration and validation when the helper first opens the database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Empty maps mean there are no shadow tables and no views, so only changes to kv_table trigger
    // invalidation.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "kv_table");
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread, because the delete, checkpoint and vacuum are blocking
    // disk work.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `kv_table`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs in finally even when the delete fails. The checkpoint flushes the WAL into the main
      // file first.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so it runs only when no outer transaction is
      // still open on this connection.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Lets Room check that any type converters KVDaoImpl needs have been supplied.
    _typeConvertersMap.put(KVDao.class, KVDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends androidx.room.migration.AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Empty because this database declares no auto-migrations.
    final HashSet<Class<? extends androidx.room.migration.AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends androidx.room.migration.AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<androidx.room.migration.Migration> getAutoMigrations(
      @NonNull Map<Class<? extends androidx.room.migration.AutoMigrationSpec>, androidx.room.migration.AutoMigrationSpec> autoMigrationSpecs) {
    final List<androidx.room.migration.Migration> _autoMigrations = new ArrayList<androidx.room.migration.Migration>();
    return _autoMigrations;
  }

  @Override
  public KVDao getDao() {
    // Double-checked locking: the fast path skips the lock once created, and the second null check
    // inside the lock stops two threads from each building a DAO.
    if (_KVDao != null) {
      return _KVDao;
    } else {
      synchronized(this) {
        if(_KVDao == null) {
          _KVDao = new KVDaoImpl(this);
        }
        return _KVDao;
      }
    }
  }
}
