/*
 * Implements KVDao's three suspend methods against kv_table through CoroutinesRoom.execute on the
 * given RoomDatabase. Insert and update reuse adapters built once in the constructor and each runs
 * inside its own transaction. getByKey reads at most one row into a KeyValueEntity. The entity's
 * key and value properties live in the columns first and second.
 */
package com.example.miaow.base.database;

import android.database.Cursor;
import android.os.CancellationSignal;
import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import java.lang.Class;
import java.lang.Exception;
import java.lang.Integer;
import java.lang.Long;
import java.lang.Object;
import java.lang.Override;
import java.lang.String;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import kotlin.coroutines.Continuation;

public final class KVDaoImpl implements KVDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<KeyValueEntity> __insertionAdapterOfKeyValueEntity;

  private final EntityDeletionOrUpdateAdapter<KeyValueEntity> __updateAdapterOfKeyValueEntity;

  public KVDaoImpl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfKeyValueEntity = new EntityInsertionAdapter<KeyValueEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) binds an id of 0 as NULL, so SQLite assigns the next rowid; e.g.
        // KeyValueEntity(0, "k", "v") gets a fresh id. OR ABORT makes a constraint conflict throw,
        // and the exception leaves insert's transaction unmarked.
        return "INSERT OR ABORT INTO `kv_table` (`id`,`first`,`second`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final KeyValueEntity entity) {
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getKey());
        // value is nullable, so a null value is bound as SQL NULL through bindNull instead of
        // going through bindString; key is non-null and is bound directly.
        if (entity.getValue() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getValue());
        }
      }
    };
    this.__updateAdapterOfKeyValueEntity = new EntityDeletionOrUpdateAdapter<KeyValueEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The row is matched by id and all three columns are rewritten, so an id with no row
        // changes nothing.
        return "UPDATE OR ABORT `kv_table` SET `id` = ?,`first` = ?,`second` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final KeyValueEntity entity) {
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getKey());
        if (entity.getValue() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getValue());
        }
        // The fourth placeholder is the WHERE id, bound to the same id as the first.
        statement.bindLong(4, entity.getId());
      }
    };
  }

  @Override
  public Object insert(final KeyValueEntity entity, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // insertAndReturnId answers the rowid of the inserted row.
          final Long _result = __insertionAdapterOfKeyValueEntity.insertAndReturnId(entity);
          // Only after this mark does endTransaction commit; if the insert throws, the finally
          // block ends the transaction unmarked and it rolls back.
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object update(final KeyValueEntity entity,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        int _total = 0;
        __db.beginTransaction();
        try {
          // handle answers the number of rows changed, which is 0 when no row has the entity's id.
          _total += __updateAdapterOfKeyValueEntity.handle(entity);
          __db.setTransactionSuccessful();
          return _total;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object getByKey(final String key,
      final Continuation<? super KeyValueEntity> $completion) {
    // There is no ORDER BY, so when several rows share a key, SQLite chooses which one comes back.
    final String _sql = "SELECT * FROM kv_table WHERE first = ? LIMIT 1";
    // The statement comes from a pool sized for one argument; the finally block in call releases
    // it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, key);
    // The signal lets cancelling the calling coroutine cancel the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<KeyValueEntity>() {
      @Override
      public KeyValueEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are found by name, and a missing column throws instead of reading the wrong
          // index.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "first");
          final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "second");
          final KeyValueEntity _result;
          if (_cursor.moveToFirst()) {
            final long _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpKey = _cursor.getString(_cursorIndexOfKey);
            final String _tmpValue;
            // A NULL in second becomes a null value rather than an empty string.
            if (_cursor.isNull(_cursorIndexOfValue)) {
              _tmpValue = null;
            } else {
              _tmpValue = _cursor.getString(_cursorIndexOfValue);
            }
            _result = new KeyValueEntity(_tmpId, _tmpKey, _tmpValue);
          } else {
            // No matching row gives null, which is getByKey's nullable result.
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed and the statement released even when reading throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed, because every column maps to a Long or a String.
    return Collections.emptyList();
  }
}
